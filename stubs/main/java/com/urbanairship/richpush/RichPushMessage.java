/*
 * Stand-in for the Urban Airship rich-push SDK's RichPushMessage (no registry here serves it).
 * A message is unread until markRead().
 */
package com.urbanairship.richpush;

public class RichPushMessage {

	private final String mTitle;
	private final String mBodyUrl;
	private boolean mRead;

	public RichPushMessage(String title, String bodyUrl) {
		mTitle = title;
		mBodyUrl = bodyUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessageBodyUrl() {
		return mBodyUrl;
	}

	public synchronized boolean isRead() {
		return mRead;
	}

	public synchronized void markRead() {
		mRead = true;
	}
}
