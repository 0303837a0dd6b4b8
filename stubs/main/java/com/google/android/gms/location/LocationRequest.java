/*
 * Stand-in for Google Play Services' LocationRequest (no registry here serves Play Services).
 * Keeps the priority and the number of updates; LocationClient honours the number of updates.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int mPriority;
	int mNumUpdates = Integer.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		mNumUpdates = numUpdates;
		return this;
	}
}
