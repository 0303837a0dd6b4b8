/*
 * Stand-in for Google Play Services' location listener (no registry here serves Play Services).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
