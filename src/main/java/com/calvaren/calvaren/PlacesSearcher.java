/*
 * Queries the Places Nearby Search web service for places near a location, ranked by distance, and
 * keeps the filtered results in one Places object for the list to read. City or zip text is first
 * geocoded on a background thread and then passed to nearbySearch. Each request runs in a
 * RequestTask whose onPostExecute, on the main thread, either replaces mPlaces or, after loadMore,
 * appends the next page to it. The listener is called without a null check, so
 * setPlaceSearchListener must come before any search finishes. stopSearch only mutes that
 * callback; the request itself still completes and updates mPlaces.
 */
package com.calvaren.calvaren;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesSearcher {
	
	/**
	 * Static and shared; the first constructor call appends the API key for photo URLs.
	 */
	public static String PLACE_PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?" +
			"sensor=true";
	
	/**
	 * This URL is per instance. The constructor appends the name keyword and the key, and each
	 * request then adds the location and any page token.
	 */
	private String NEARBY_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
			"sensor=true" + 
			"&rankby=distance";
	
	private Places mPlaces;
	
	private Location mSearchLocation;
	
	private Context mContext;
	
	/**
	 * Read only when a request finishes; nearbySearch and loadMore clear it.
	 */
	private boolean mSearchStopped;
	
	/*Whether or not it searching more Places */
	private boolean mSearchingMore = false;
	
	private Gson mGSON;
	
	/*This class can abstract Places Nearby Search Google API*/
	
	public PlacesSearcher(Context context, String apiKey) {
		
		mContext = context;
		
		/*TO EDIT KEYWORD*/
		NEARBY_SEARCH_URL += "&name=" + mContext.getResources().getString(R.string.places_search_keyword);
		
		NEARBY_SEARCH_URL += "&key=" + apiKey;
		// The contains check stops later instances from appending a second key to the shared
		// static URL.
		if(!PLACE_PHOTO_URL.contains("&key="))
			PLACE_PHOTO_URL += "&key=" + apiKey;
		
		mGSON = new Gson();
		
		mPlaces = new Places();
	}
	
	public void setPlaceSearchListener(PlaceSearchListener listener) {
		mSearchListener = listener;
	}
	
	public void nearbySearch(Location location) {
		
		mSearchStopped = false;
		// A fresh search replaces the stored results rather than appending to them.
		mSearchingMore = false;
		
		// A null location, as from a failed geocode, yields an empty list and an immediate
		// callback without any request, and the last search location is kept.
		if(location != null) {
			mSearchLocation = location;
			new RequestTask().execute(new SearchToken(location, null));
		} else {
			if(mPlaces == null) {
				mPlaces = new Places();
			}
			mPlaces.results = new ArrayList<Places.PlaceItem>();
			mSearchListener.onSearchFinish();
		}
	}
	
	public Location getSearchLocation() {
		return mSearchLocation;
	}
	
	public void cityOrZipSearch(String searchText) {
		
		new GeocodingTask().execute(searchText);
	}
	
	public boolean canLoadMore() {
		if(mPlaces != null && mPlaces.next_page_token != null) { 
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Pages are requested from mSearchLocation, the location of the last non-null search, so each
	 * next page matches the first.
	 */
	public void loadMore() {
		mSearchStopped = false;
		if(mPlaces.next_page_token != null) {
			mSearchingMore = true;
			new RequestTask().execute(new SearchToken(mSearchLocation, mPlaces.next_page_token));
		}
	}
	
	public void stopSearch() {
		mSearchStopped = true;
	}
	
	public Places getPlaces() {
		return mPlaces;
	}
	
	public int getItemsCount() {
		if(mPlaces != null && mPlaces.results != null) {
			return mPlaces.results.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Field names match the JSON keys, so Gson fills them directly.
	 */
	public class Places {
		
		public String next_page_token;
		
		public ArrayList<PlaceItem> results;
		
		public Places() {
			results = new ArrayList<PlacesSearcher.Places.PlaceItem>();
		}
		
		public class PlaceItem {
		
			public Geometry geometry;
			public String icon;
			public String id;
			public String name;
			public String reference;
			public String vicinity;
			public String formatted_address;
			public ArrayList<Photo> photos;
			public float rating;
			
			public String formattedDistance(Location from) {
				
				// Receives the distance in meters.
				float[] results = new float[1];
				String returnString = null;
			
				try {
	
					Location.distanceBetween(from.getLatitude(), from.getLongitude(),
							geometry.location.lat, geometry.location.lng, results);
					if(results != null && results[0] >= 0) {
						
						// Uses 1609.3 meters to the mile. 2414 m gives 1.5 and so "1.5 miles",
						// while 1609 m rounds to "1" and gives "1 mile". A distance of a few
						// meters formats as "0 miles".
						double resultInMiles = results[0] / 1609.3;
						
						DecimalFormat df = new DecimalFormat("#.#");
						String format = df.format(resultInMiles);
						
						if(format.equals("1")) {
							returnString = "1 mile";
						} else {
							returnString = format + " miles";
						}
					} else {
						returnString = null;
					}
					
				} catch (IllegalArgumentException e) {
					//Do nothing
				}
			
				return returnString;
			}
			
			public String firstPhotoUrl(int maxWidth, int maxHeight) {
				
				String returnString = null;
				
				// Only the first photo is used. Missing photos or an empty reference yield null,
				// which the list shows as the placeholder image.
				if(photos == null || photos.get(0) == null || photos.get(0).photo_reference == null 
						|| photos.get(0).photo_reference.isEmpty()) {
					
					return returnString;
				}
				
				
				returnString = PLACE_PHOTO_URL;
					
				returnString += "&photoreference=" + photos.get(0).photo_reference;
					
				// The larger requested side is sent; equal sides send maxheight.
				if(maxWidth > maxHeight) {
					returnString += "&maxwidth=" + maxWidth; 
				} else {
					returnString += "&maxheight=" + maxHeight;
				}	
				return returnString;
			}
		}
		
		public class Photo {
			
			public String photo_reference;
		}
		
		public class Geometry {
		
			public Location location;
			
			public class Location {
			
				public float lat;
				public float lng;
				
			}
		}
		
		/**
		 * Returns the token as a query parameter, or null once the last page has been reached.
		 */
		public String getNextPageToken() {
			
			if(next_page_token != null) {
				return "pagetoken=" + next_page_token;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * nextPage is null for the first page of a search.
	 */
	class SearchToken {
		
		public Location location;
		public String nextPage;
		
		public SearchToken(Location from, String next) {
			location = from;
			nextPage = next;
		}
	}
	
	class GeocodingTask extends AsyncTask<String, Void, Location> {
		
		@Override
		protected Location doInBackground(String... searchText) {

			Geocoder coder = new Geocoder(mContext, Locale.getDefault());

			Location location = null;

			List<Address> addresses = null;
		
			try {
			
				// Only the top match is requested. An I/O or argument failure leaves addresses
				// null, so the result is a null location.
				addresses = coder.getFromLocationName(searchText[0], 1);
			} catch (IOException e) {
			
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
			
				e.printStackTrace();
			}
		
			if(addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
			
				location = new Location("");
				location.setLongitude(address.getLongitude());
				location.setLatitude(address.getLatitude());
			}
			
			return location;
		}
			
		@Override
		protected void onPostExecute(Location result) {
			super.onPostExecute(result);
				
			// Runs on the main thread; a null location takes the empty-result path in
			// nearbySearch.
			nearbySearch(result);
		}
	}
	
	class RequestTask extends AsyncTask<SearchToken, Void, Places> {
		
		@Override
		protected Places doInBackground(SearchToken... token) {
			
			Places response = null;
			
			try {
				
				String requestUrl = NEARBY_SEARCH_URL;
				
				// Coordinates go in as "lat,lng".
				requestUrl += "&location=" + String.valueOf(token[0].location.getLatitude());
				requestUrl += "," + String.valueOf(token[0].location.getLongitude());
				
				if(token[0].nextPage != null) {
					requestUrl += "&pagetoken=" + token[0].nextPage;
				}
				
				URL url = new URL(requestUrl);
		    		    
			    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		    
			    Reader streamReader = new InputStreamReader(in);
			    // Any failure in building the URL, connecting or parsing lands in the catch and
			    // returns null.
			    response = mGSON.fromJson(streamReader, Places.class);
			    urlConnection.disconnect();
			} catch (Exception e) {
			//Do nothing
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(Places result) {
			super.onPostExecute(result);
			
			/* A failed request yields no places */
			if(result == null) {
				result = new Places();
			}
			
			// Names are lowercased before matching, so the keyword resources match only if they
			// are lowercase. An appended page drops names containing the corporate keyword, but
			// unlike the first page it does not also require the other keyword.
			if(mSearchingMore) {

				for(int i = 0; i < result.results.size(); i++) {

					String placeName = result.results.get(i).name;

					if( !placeName.toLowerCase().contains(
							mContext.getResources().getString(R.string.corporate_keyword) ) ) {

						mPlaces.results.add(result.results.get(i));
				
					}
				}
			} else {
				
				// A new object, so the identity check in the list fragment builds a new adapter.
				mPlaces = new Places();
				
				for(int i = 0; i < result.results.size(); i++) {
				
					String placeName = result.results.get(i).name;
			
					if( !placeName.toLowerCase().contains(
							mContext.getResources().getString(R.string.corporate_keyword)) ) {
						
						if( placeName.toLowerCase().contains(
								mContext.getResources().getString(R.string.red_roof_keyword)) ) {
					
							mPlaces.results.add(result.results.get(i));
						}
					}
				}
			}
			
			// Each page's token is kept, the first page's too; a null token ends paging for
			// canLoadMore.
			mPlaces.next_page_token = result.next_page_token;
			
			// After stopSearch the results are stored, but the listener is not told.
			if(!mSearchStopped) {
				mSearchListener.onSearchFinish();
			}
		}
		
	}
	
	private PlaceSearchListener mSearchListener;
	
	public interface PlaceSearchListener {
		public void onSearchFinish();
	}
}
