/*
 * Stand-in for the Urban Airship rich-push SDK's RichPushInbox (no registry here serves it).
 * Messages are held in memory, newest first. The push service that delivers them is not rebuilt:
 * a message enters only through deliver(), which a test or a run calls in its place.
 */
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.List;

public class RichPushInbox {

	private final List<RichPushMessage> mMessages = new ArrayList<RichPushMessage>();

	public synchronized void deliver(RichPushMessage message) {
		mMessages.add(0, message);
	}

	public synchronized List<RichPushMessage> getMessages() {
		return new ArrayList<RichPushMessage>(mMessages);
	}

	public synchronized int getUnreadCount() {
		int unread = 0;
		for (RichPushMessage message : mMessages) {
			if (!message.isRead()) {
				unread++;
			}
		}
		return unread;
	}
}
