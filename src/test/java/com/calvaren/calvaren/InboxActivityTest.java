/*
 * An end-to-end Robolectric test of the inbox. A delivered message raises the home badge to 1.
 * Opening the message from the list marks it read and loads its body URL in the embedded web view.
 * Back restores the list with the plain title, and a later delivery appears after a restart. The
 * home badge then counts only the new unread message.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvaren.calvaren.inbox.InboxActivity;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

	@Test
	public void openingAMessageMarksItReadAndHomeBadgeDrops() {
		RichPushMessage message = new RichPushMessage("Summer rates", "https://www.calvaren.com/summer");
		RichPushManager.shared().getRichPushUser().getInbox().deliver(message);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		TextView badge = home.get().findViewById(R.id.txtUnreadMessages);
		assertEquals("1", badge.getText().toString());

		home.get().findViewById(R.id.btNotifications).performClick();
		Intent started = shadowOf(home.get()).getNextStartedActivity();
		// Home is stopped here so it can be restarted at the end to read the badge again.
		home.pause().stop();
		ActivityController<InboxActivity> inboxController = Robolectric.buildActivity(InboxActivity.class, started).setup();
		InboxActivity inbox = inboxController.get();
		ListView list = (ListView) inbox.findViewById(R.id.inboxList);
		shadowOf(list).populateItems();
		// The unread format puts a marker and a space before the title; after reading, the same
		// row shows the bare title.
		assertEquals("● Summer rates", ((TextView) list.getChildAt(0)).getText().toString());

		shadowOf(list).performItemClick(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(message.isRead());
		assertEquals(View.GONE, list.getVisibility());
		WebView web = (WebView) inbox.findViewById(R.id.webview);
		assertEquals("https://www.calvaren.com/summer", shadowOf(web).getLastLoadedUrl());

		inbox.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		shadowOf(list).populateItems();
		assertEquals("Summer rates", ((TextView) list.getChildAt(0)).getText().toString());

		inboxController.pause().stop();
		RichPushManager.shared().getRichPushUser().getInbox().deliver(new RichPushMessage("Pet policy", "https://www.calvaren.com/pets"));
		inboxController.restart().start().resume();
		// The restart runs onResume with no message open, so the list is rebuilt from the inbox
		// and includes the new delivery.
		assertEquals(RichPushManager.shared().getRichPushUser().getInbox().getMessages().size(), list.getAdapter().getCount());

		home.restart().start().resume();
		// Back to 1 because Summer rates is now read and only Pet policy is unread.
		assertEquals("1", badge.getText().toString());
	}
}
