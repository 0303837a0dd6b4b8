/*
 * Stand-in for the Urban Airship rich-push SDK's RichPushManager (no registry here serves it).
 * One shared manager with one user and its in-memory inbox.
 */
package com.urbanairship.richpush;

public class RichPushManager {

	private static final RichPushManager sShared = new RichPushManager();

	private final RichPushUser mUser = new RichPushUser();

	public static RichPushManager shared() {
		return sShared;
	}

	public RichPushUser getRichPushUser() {
		return mUser;
	}
}
