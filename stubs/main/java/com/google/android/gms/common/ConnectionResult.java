/*
 * Stand-in for Google Play Services' ConnectionResult (no registry here serves Play Services).
 * Holds only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
