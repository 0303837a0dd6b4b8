/*
 * Stand-in for Google Play Services' LocationClient (no registry here serves Play Services). It
 * hands the work on to the platform's android.location.LocationManager: connect() reports
 * onConnected on the main thread, getLastLocation() is the newest last known location of the
 * enabled providers, and location updates are registered with every enabled provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final android.location.LocationManager mPlatform;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * failedListener is ignored in this stub, so onConnectionFailed is never called; the Play
	 * Services client reports failed connections to that listener.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mPlatform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener listener : mListeners.values()) {
			mPlatform.removeUpdates(listener);
		}
		mListeners.clear();
		mCallbacks.onDisconnected();
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : mPlatform.getProviders(true)) {
			Location location = mPlatform.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			int mUpdates;

			@Override
			public void onLocationChanged(Location location) {
				if (mUpdates++ < request.mNumUpdates) {
					listener.onLocationChanged(location);
				}
				if (mUpdates >= request.mNumUpdates) {
					removeLocationUpdates(listener);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, platformListener);
		// The request's priority is ignored here: updates come from every enabled platform
		// provider, whereas the Play Services client uses the priority to choose its sources.
		for (String provider : mPlatform.getProviders(true)) {
			mPlatform.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = mListeners.remove(listener);
		if (platformListener != null) {
			mPlatform.removeUpdates(platformListener);
		}
	}
}
