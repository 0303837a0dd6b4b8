/*
 * Checks where Up from InnerBrowserActivity leads: to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP by
 * default, or to the class last passed to RedRoofActivity.setPreviousActivity.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpNavigationTest {

	@After
	public void clearPreviousActivity() {
		// The previous activity is set through a static method and outlives a test, so it is reset
		// after each one; otherwise GamesActivity would leak into upGoesHomeWithClearTop.
		RedRoofActivity.setPreviousActivity(null);
	}

	private Intent pressUp() {
		InnerBrowserActivity activity = Robolectric.buildActivity(InnerBrowserActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void upGoesHomeWithClearTop() {
		Intent up = pressUp();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void upGoesToThePreviousActivityWhenSet() {
		RedRoofActivity.setPreviousActivity(GamesActivity.class);
		assertEquals(GamesActivity.class.getName(), pressUp().getComponent().getClassName());
	}
}
