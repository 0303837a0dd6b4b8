/*
 * Gets the device's current location once through the Play services location client and passes it,
 * or null, to the caller's listener. findCurrentLocation connects the client. onConnected requests
 * one high-accuracy update and starts a background task that polls the last known location. When
 * that task finishes it disconnects the client and reports the result. Failed connections are
 * retried in onConnectionFailed, and when Play services is unavailable the listener gets null at
 * once.
 */
package com.calvaren.calvaren;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

public class LocationManager implements
	GooglePlayServicesClient.ConnectionCallbacks, 
	GooglePlayServicesClient.OnConnectionFailedListener,
	com.google.android.gms.location.LocationListener{

	public interface LocationListener{
		public void onLocationFound(Location location);
	}
	
	public LocationManager(Context context){
		mContext = context;
		mLocationClient = new LocationClient(mContext, this, this);
		
		mLocationRequest = LocationRequest.create();
		// setNumUpdates(1) makes the request deliver a single fix.
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setNumUpdates(1);
	}
	
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private Location mCurrentLocation;
	/**
	 * Counts failed connections over this instance's lifetime and caps the retries in
	 * onConnectionFailed.
	 */
	private int mAttempts = 0;
	
	private LocationListener mLocationListener;
	
	private Context mContext;
	
	public void findCurrentLocation(LocationListener listener){
        // Stored before connecting because every later outcome is reported to it.
        mLocationListener = listener;
        
		if(servicesConnected())
			mLocationClient.connect();
		else{
			listener.onLocationFound(null);
		}
    }
	
	public void disconnect(){
		mLocationClient.disconnect();
	}
	
	private boolean servicesConnected() {
		
        int resultCode =   GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// At most five reconnects, 500 ms apart, then no location is reported. The sleep runs on
		// the thread that delivers this callback.
		if(mAttempts < 5){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mAttempts++;
			mLocationClient.connect();
		}
		else
			mLocationListener.onLocationFound(null);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The update request and the polling task run side by side, and both write
		// mCurrentLocation.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		
		new SearchLocationTask().execute();
	}

	@Override
	public void onDisconnected() {
		
	}
	
	@Override
	public void onLocationChanged(Location currentLocation) {
		mCurrentLocation = currentLocation;
		
		// One fix is enough, so updates are removed as soon as it arrives.
		mLocationClient.removeLocationUpdates(this);
		
	}
	
	class SearchLocationTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			mCurrentLocation = mLocationClient.getLastLocation();
			// Polls up to 20 more times, 500 ms apart, so a missing fix is waited on for about 10
			// seconds before null is reported.
			for(int i = 0; i < 20; i++){
				if(mCurrentLocation != null)
					break;
				else{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					mCurrentLocation = mLocationClient.getLastLocation();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the main thread, so the listener is called there. Updates are removed only
			// when a fix was found, and the client is disconnected either way.
			if(mCurrentLocation != null){
				mLocationClient.removeLocationUpdates(LocationManager.this);
			}
			disconnect();
			
			mLocationListener.onLocationFound(mCurrentLocation);
		}
	}
	
}
