/*
 * The field holding the message fragment acts as the screen's mode: null means the list is
 * showing, and non-null means a message body is showing. Opening a message sets it. Closing clears
 * it and rebuilds the list, so Back and the Up item both go through one closing step that reports
 * whether it acted.
 */
package com.calvaren.calvaren.inbox;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.calvaren.calvaren.InnerBrowserFragment;
import com.calvaren.calvaren.R;
import com.calvaren.calvaren.RedRoofActivity;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rich-push inbox's messages by title, unread ones marked. A tap marks the message read
 * and shows its body in an InnerBrowserFragment in place; Back or Up returns to the list.
 */
public class InboxActivity extends RedRoofActivity {

	private RichPushInbox mInbox;
	/**
	 * A snapshot taken by showList. Click positions index into it, so it must be replaced together
	 * with the adapter or a tap could open the wrong message.
	 */
	private List<RichPushMessage> mMessages;
	private ListView mList;
	private InnerBrowserFragment mMessageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inbox);
		super.onCreate(savedInstanceState);
		setCustomTitle(R.string.title_activity_inbox);

		mInbox = RichPushManager.shared().getRichPushUser().getInbox();
		mList = (ListView) findViewById(R.id.inboxList);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMessage(mMessages.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while a message is open, so returning to the activity keeps that message on
		// screen instead of rebuilding the list.
		if (mMessageFragment == null) {
			showList();
		}
	}

	private void showList() {
		mMessages = mInbox.getMessages();
		List<String> titles = new ArrayList<String>();
		for (RichPushMessage message : mMessages) {
			// Unread titles pass through a format string that takes the title as its argument;
			// read titles are shown unchanged.
			titles.add(message.isRead() ? message.getTitle()
					: getString(R.string.inbox_unread_title, message.getTitle()));
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		mList.setVisibility(View.VISIBLE);
	}

	private void openMessage(RichPushMessage message) {
		// Marked read first, so the list rebuilt on closing shows this title in its read form.
		message.markRead();
		mList.setVisibility(View.GONE);
		mMessageFragment = new InnerBrowserFragment();
		mMessageFragment.setUrl(message.getMessageBodyUrl());
		getSupportFragmentManager().beginTransaction().replace(R.id.inboxMessage, mMessageFragment).commit();
	}

	/**
	 * Returns false when no message is open, so callers fall through to the default Back or Up
	 * handling. Otherwise it removes the fragment and shows a freshly read list.
	 */
	private boolean closeMessage() {
		if (mMessageFragment == null) {
			return false;
		}
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().remove(mMessageFragment).commit();
		mMessageFragment = null;
		showList();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home || item.getItemId() == R.id.abs__home) && closeMessage()) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (!closeMessage()) {
			super.onBackPressed();
		}
	}
}
