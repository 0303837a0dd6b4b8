package com.calvaren.calvaren;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads Places details JSON in the background, parses it with Gson and tells the listener when
 * done.
 */
public class PlaceDetailsFinder {

	public interface PlaceDetailsListener{
		public void onDetailsFound();
	}
	
	//URL for finding details about the place
	private String PLACE_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?sensor=true";
	private PlaceDetailsListener mDetailsListener;
	
	//Json processor
	private Gson mGSON;
	
	//default class for parsing google responce
	class PlaceResponse{
		class PlaceDetail{
			public String formatted_address;
			public ArrayList<PlacesSearcher.Places.Photo> photos;
			public String formatted_phone_number;
			public String name;
			public String website;
			
			/**
			 * Returns null, not an empty list, when the place has no photos. Each URL is limited
			 * by the larger side only. For example, 800 by 600 gives "&maxwidth=800", while equal
			 * sides use maxheight.
			 */
			public ArrayList<String> getPhotos(int maxWidth, int maxHeight){
			    ArrayList<String> photosUrl = null;
			    if(photos == null || photos.isEmpty())
			        return photosUrl;
			    photosUrl = new ArrayList<String>();
			    
			    for(int i = 0; i < photos.size(); i++){
			        String pUrl = PlacesSearcher.PLACE_PHOTO_URL + "&photoreference=" + photos.get(i).photo_reference;
	                
		            if(maxWidth > maxHeight)
		                pUrl += "&maxwidth=" + maxWidth;
		            else
		                pUrl += "&maxheight=" + maxHeight;
		            
		            photosUrl.add(pUrl);
			    }
			    return photosUrl;
			}
		}

		public PlaceDetail result;
	}

	private PlaceResponse mPlaceResponse;
	private boolean mLoadStopped;
	private RequestTask mCurrentTask;
	
	//Background task that loads place details
	class RequestTask extends AsyncTask<String, Void, PlaceResponse>{		
		@Override
		protected PlaceResponse doInBackground(String... token) {
			PlaceResponse details = new PlaceResponse();
			InputStream source;
			try {
				//getting responce from google server
				URL searchUrl = new URL(token[0]);
				HttpURLConnection urlConnection = (HttpURLConnection)searchUrl.openConnection();
				source = new BufferedInputStream(urlConnection.getInputStream());
				Reader reader = new InputStreamReader(source);
				//Parse it
				details = mGSON.fromJson(reader, PlaceResponse.class);
				urlConnection.disconnect();
			} catch (Exception e) {
				// Any network or parsing failure gives a null response, so getPlaceDetails then
				// returns null.
				details = null;
			} 
			return details;
		}

		@Override
		protected void onPostExecute(PlaceResponse result) {

			super.onPostExecute(result);
			// An older request that finishes after a newer one was made is dropped.
			if(this != mCurrentTask)
				return;
			// The result is stored even after stopDetailsLoad; only the listener call is skipped.
			mPlaceResponse = result;
			//Notify the listener unless loading was stopped
			if(!mLoadStopped)
				mDetailsListener.onDetailsFound();
		}
	}
	
	//public constructor
	public PlaceDetailsFinder(String ApiKey){
		// The key is appended once per instance, and every request URL is built on top of it.
		PLACE_DETAILS_URL += "&key="+ApiKey;
		mPlaceResponse = new PlaceResponse();
		mGSON = new Gson();
	}
	
	//Request to find details for place
	public void findPlaceDetails(String Reference){
		// A new request clears the stop flag, which all tasks of this finder share.
		mLoadStopped = false;
		String detailsUrl = PLACE_DETAILS_URL + "&reference=" + Reference;
		RequestTask rt = new RequestTask();
		mCurrentTask = rt;
		rt.execute(detailsUrl);		
	}
	
	//Assign the listener to service. We will notify it on details found
	public void setPlaceDetailsListener(PlaceDetailsListener listener){
		mDetailsListener = listener;
	}
	
	//If you need to stop processing 
	public void stopDetailsLoad(){
		mLoadStopped = true;
	}
	
	//Getting details. If no details found than this method will return null
	public PlaceResponse.PlaceDetail getPlaceDetails(){
		return mPlaceResponse == null ? null : mPlaceResponse.result;
	}
}
