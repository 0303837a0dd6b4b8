/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (no registry here serves Play
 * Services). The stand-in location client is always present, so it reports SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
