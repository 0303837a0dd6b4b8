/*
 * Robolectric tests of the home screen. Each section button must start its expected activity. The
 * unread badge must follow the rich-push inbox's unread count across stop/restart cycles. The
 * reservations button dials when the device reports telephony and otherwise shows a dialog that
 * its OK button closes.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvaren.calvaren.inbox.InboxActivity;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void sectionButtonsStartTheirActivities() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup sky = (ViewGroup) home.findViewById(R.id.frameBackgroundSky);
		assertTrue(sky.getChildAt(0) instanceof HomeActivity.SkyView);
		// The two arrays are parallel: buttons[i] must start targets[i]. Two different buttons
		// both lead to InnerBrowserActivity.
		int[] buttons = { R.id.btOurCompany, R.id.btRedicard, R.id.btSocialFeed, R.id.btLocationSearch,
				R.id.btMobileSite, R.id.btNotifications, R.id.btTravelGames };
		Class<?>[] targets = { OurCompanyActivity.class, InnerBrowserActivity.class, SocialFeedActivity.class,
				LocationsActivity.class, InnerBrowserActivity.class, InboxActivity.class, GamesActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
			// intent from its own click.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(targets[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void badgeShowsUnreadCountAndHidesAtZero() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		TextView badge = controller.get().findViewById(R.id.txtUnreadMessages);
		assertEquals(View.GONE, badge.getVisibility());

		RichPushMessage message = new RichPushMessage("Welcome", "https://www.calvaren.com/welcome");
		RichPushManager.shared().getRichPushUser().getInbox().deliver(message);
		// The activity is cycled through stop and resume so the badge is read again after the
		// delivery. The same badge view stays valid because the activity is not recreated.
		controller.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// Marking the only message read brings the unread count to zero, which must hide the badge
		// rather than show 0.
		message.markRead();
		controller.pause().stop().restart().start().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void reservationsDialsWithTelephonyElseShowsDialog() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Telephony is toggled on the shadow package manager between clicks, so the same button
		// takes both branches within one activity.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		home.findViewById(R.id.btReservations).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + home.getString(R.string.reservation_phone_number), dial.getDataString());

		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		home.findViewById(R.id.btReservations).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btReservationCallOk).performClick();
		assertTrue(!dialog.isShowing());
	}
}
