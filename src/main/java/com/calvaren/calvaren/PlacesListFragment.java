/*
 * Shows place search results as a list with a non-selectable header row, and opens a details
 * fragment for a tapped place. The host passes in the scroll listener, loading footer and user
 * location through setters. The scroll listener is read only in onActivityCreated, so it must be
 * set before then. Each updatePlaces call either builds a new adapter over the given results or
 * refreshes the existing one when the same Places object has grown by another page. The adapter
 * reads rows from the fragment's mPlaces and mSearchLocation, not from copies of its own.
 */
package com.calvaren.calvaren;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class PlacesListFragment extends SherlockListFragment {
	
	private PlacesSearchAdapter mPlacesAdapter;
	
	private LocationDetailsFragment mLocationFragment;
	
	Context mContext;
	
	private Location mSearchLocation;
	
	private PlacesSearcher.Places mPlaces;
	
	private AbsListView.OnScrollListener mScrollListener;

	private View mFooter;
	
	private View mHeaderView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((RedRoofActivity) getActivity()).setCustomTitle(R.string.title_activity_locations);
		
		View searchBar = getActivity().findViewById(R.id.layoutSearchBar);
		searchBar.setVisibility(View.VISIBLE);
		
		getListView().setOnScrollListener(mScrollListener);
		getListView().setOverscrollFooter(null);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated again on each activity creation, so a view recreated from the
		// back stack gets a fresh one. The false argument makes the header row unselectable.
		mHeaderView = inflater.inflate(R.layout.locations_header, null);
			
		// A kept adapter, as on returning from the details fragment, is detached first so that the
		// header is added while no adapter is set, and then reattached.
		if(mPlacesAdapter != null) {
			setListAdapter(null);
			getListView().addHeaderView(mHeaderView, null, false);
			setListAdapter(mPlacesAdapter);
		} else {
			getListView().addHeaderView(mHeaderView, null, false);
		}
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		
		((LocationsActivity) getActivity()).hideSoftKeyboard();
		
		// One details fragment is reused for every tap; only its place reference changes.
		if(mLocationFragment == null) {
			mLocationFragment = new LocationDetailsFragment();
		}
		
		// List positions count the header as row 0, so tapping position 3 opens results index 2.
		mLocationFragment.setPlaceReference(mPlaces.results.get(position - 1).reference);	
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
		fragmentTransaction.replace(R.id.fragmentLocations, mLocationFragment);
		// Back returns to this list instead of leaving the activity.
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
		mScrollListener = scrollListener;
	}
	
	public void setFooterView(View view) {
		mFooter = view;
	}
	
	public void setUserLocation(Location location) {
		mSearchLocation = location;
	}
	
	/**
	 * A null places object still creates an adapter over an empty list, so the empty text shows.
	 * A places object other than the last one gets a new adapter over its own results.
	 */
	public void updatePlaces(PlacesSearcher.Places places, boolean showDistance) {
		
		// This compares identity, not equality. A searcher that appends a page into the same
		// Places object keeps the adapter, while a new search produces a new object and so a new
		// adapter.
		if(places != mPlaces) {
			mPlacesAdapter = null;
		}
		mPlaces = places;
		
		if(mPlacesAdapter == null) {
			// The adapter wraps the results list itself, so later appends to that list show after
			// notifyDataSetChanged.
			mPlacesAdapter = new PlacesSearchAdapter(getActivity(), R.layout.places_list_item, mPlaces == null? 
					new ArrayList<PlacesSearcher.Places.PlaceItem>() : mPlaces.results);
			mPlacesAdapter.showDistance(showDistance);
			// A header removed for an earlier empty result comes back, added while no adapter is
			// set as older platforms require.
			if(getListView().getHeaderViewsCount() == 0) {
				setListAdapter(null);
				getListView().addHeaderView(mHeaderView, null, false);
			}
			// Adding the footer before setListAdapter and removing it afterwards makes the list
			// wrap the adapter with footer support, so showLoadingFooter can add a footer later
			// while an adapter is set.
			getListView().addFooterView(mFooter, null, false);
			setListAdapter(mPlacesAdapter);
			getListView().removeFooterView(mFooter);
		} else {
			// The next page has arrived, so the loading footer goes.
			getListView().removeFooterView(mFooter);
			mPlacesAdapter.showDistance(showDistance);
			mPlacesAdapter.notifyDataSetChanged();
		}
		
		// With nothing to show, the header is removed so that only the empty text remains.
		if(mPlaces == null || mPlaces.results == null
				|| mPlaces.results.size() == 0) {
			getListView().removeHeaderView(mHeaderView);
		}
	}
	
	/**
	 * This is called while a further page loads; the refresh branch of updatePlaces removes the
	 * footer again.
	 */
	public void showLoadingFooter() {
		getListView().addFooterView(mFooter, null, false);
	}
	
	public class PlacesSearchAdapter extends ArrayAdapter<PlacesSearcher.Places.PlaceItem> {

		private LayoutInflater mInflater;
		private boolean mShowDistance;

		public PlacesSearchAdapter(Context context, int textViewResourceId, List<PlacesSearcher.Places.PlaceItem> objects) {
		
			super(context, textViewResourceId, objects);
		
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// This sets the fragment's empty text, not the adapter's, and pads the empty view by
			// 50 pixels on each side.
			setEmptyText(getResources().getString(R.string.none_location_found));
			getListView().getEmptyView().setPadding(50, 0, 50, 0);
			mShowDistance = false;
		}
		
		public void showDistance(boolean show) {
			mShowDistance = show;
		}

		public class ViewHolder {
			public ImageView placePicture;
			public TextView placeName;
			public TextView placeAddress;
			public TextView placeDistance;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ViewHolder holder = null;
		
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null) {
	
				convertView = mInflater.inflate(R.layout.places_list_item, null);
		
				holder = new ViewHolder();	
				holder.placeName = (TextView) convertView.findViewById(R.id.txtPlaceListName);
				holder.placePicture = (ImageView) convertView.findViewById(R.id.imgPlaceList);
				holder.placeAddress = (TextView) convertView.findViewById(R.id.txtPlaceListAddress);
				holder.placeDistance = (TextView) convertView.findViewById(R.id.txtPlaceListDistance);
		
				convertView.setTag(holder);
			} else {
		
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Position here excludes the header. Rows read mPlaces.results directly, which is the
			// same list the adapter was built on. With 300 by 300 the tie sends a maxheight of
			// 300.
			String urlImg = mPlaces.results.get(position).firstPhotoUrl(300, 300);
			if(urlImg != null) {
				holder.placePicture.setVisibility(View.VISIBLE);
				
				UrlImageViewHelper.setUrlDrawable(holder.placePicture, 
						urlImg, R.drawable.placeholder_image);	
			} else {
				holder.placePicture.setImageResource(R.drawable.placeholder_image);
			}
			
		
			holder.placeName.setText(mPlaces.results.get(position).name);
		
			String placeAddress = mPlaces.results.get(position).vicinity;
			// Falls back to formatted_address when vicinity is missing or empty.
			if(placeAddress == null || placeAddress.isEmpty()) {
				placeAddress = mPlaces.results.get(position).formatted_address;
			}
		
			holder.placeAddress.setText(placeAddress);
			
			if(mShowDistance) {
				holder.placeDistance.setVisibility(View.VISIBLE);
				// The distance is measured from the location set through setUserLocation; a null
				// from formattedDistance shows the unknown-distance text instead.
				String placeDistance = mPlaces.results.get(position).formattedDistance(mSearchLocation);
				if(placeDistance != null) {
					holder.placeDistance.setText(placeDistance);
				} else {
					holder.placeDistance.setText(getResources().getString(R.string.unknown_distance));
				}
			} else {
				holder.placeDistance.setVisibility(View.GONE);
			}
		
			return convertView;
		}
	}
}
