/*
 * Stand-in for the Urban Airship rich-push SDK's RichPushUser (no registry here serves it).
 */
package com.urbanairship.richpush;

public class RichPushUser {

	private final RichPushInbox mInbox = new RichPushInbox();

	public RichPushInbox getInbox() {
		return mInbox;
	}
}
