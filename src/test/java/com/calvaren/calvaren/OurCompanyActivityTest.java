/*
 * Drives the company screen as a user would: it opens the screen through the home screen's button,
 * then walks its three action-bar tabs and checks which asset page, picture and menu each one
 * shows. A page's web view must stay hidden until the test calls the web client's onPageFinished,
 * and must be visible afterwards. The second test checks that Up on a reservation sub-page returns
 * to the menu without starting an activity, that Up at the menu starts HomeActivity, and that Back
 * finishes the activity.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OurCompanyActivityTest {

	/**
	 * Builds the activity from the intent that HomeActivity actually fires, so a wrong target or
	 * missing extras in that intent fail here instead of being bypassed.
	 */
	private OurCompanyActivity openFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btOurCompany).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(OurCompanyActivity.class, intent).setup().get();
	}

	/** Plays the host's part: the page finishes loading. Returns the asset that was loaded. */
	private String finishLoading(OurCompanyActivity activity, int webViewId) throws Exception {
		WebView web = (WebView) activity.findViewById(webViewId);
		String url = shadowOf(web).getLastLoadedUrl();
		// Opening and closing the asset proves that the loaded URL names a file under assets; a
		// missing file throws before the visibility checks run.
		activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		return url;
	}

	private int shownImage(OurCompanyActivity activity) {
		// Gives the drawable resource id the ImageView was created from, so pictures can be
		// compared as R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(R.id.imgOurCompanyImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsShowPagesAndReservationMenu() throws Exception {
		OurCompanyActivity activity = openFromHome();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());

		assertTrue(finishLoading(activity, R.id.txtPetPolicyText).endsWith("our_company_pet_policy.html"));
		assertEquals(R.drawable.rri_pet_policy, shownImage(activity));

		bar.selectTab(bar.getTabAt(1));
		assertTrue(finishLoading(activity, R.id.txtAboutUsText).endsWith("our_company_about_us.html"));
		assertEquals(R.drawable.rri_hotel, shownImage(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.txtPetPolicyText).getVisibility());

		bar.selectTab(bar.getTabAt(2));
		View menu = activity.findViewById(R.id.reservationPolicyLayout);
		assertEquals(View.VISIBLE, menu.getVisibility());

		int[] entries = { R.id.txtGroupPolicy, R.id.txtCancellationPolicy, R.id.btAdvancedPolicy };
		int[] pages = { R.id.txtReservationGroupText, R.id.txtReservationCancellationText, R.id.txtAdvancedPurchaseText };
		int[] images = { R.drawable.rri_patio, R.drawable.rri_cancellation_policy, R.drawable.rri_hotel_room_1 };
		// Each reservation entry must hide the menu and show its own page and picture, and Back
		// must undo both, leaving the menu visible and the page hidden, so the next entry starts
		// from the menu again.
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(entries[i]).performClick();
			assertEquals(View.GONE, menu.getVisibility());
			finishLoading(activity, pages[i]);
			assertEquals(images[i], shownImage(activity));
			activity.onBackPressed();
			assertEquals(View.VISIBLE, menu.getVisibility());
			assertEquals(View.GONE, activity.findViewById(pages[i]).getVisibility());
		}
	}

	@Test
	public void upOnAPageReturnsToMenuAndUpOrBackAtTopLeaves() {
		OurCompanyActivity activity = openFromHome();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(2));
		activity.findViewById(R.id.txtGroupPolicy).performClick();

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reservationPolicyLayout).getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
