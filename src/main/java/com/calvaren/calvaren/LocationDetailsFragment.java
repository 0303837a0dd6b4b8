/*
 * Shows one place's details: once the fragment's activity exists it asks a PlaceDetailsFinder for
 * the place given through setPlaceReference, and the onDetailsFound callback fills in the name,
 * address, phone and website rows and builds a photo pager. The inner ImageAdapter pairs each page
 * with a radio button whose id equals the page index, so swiping checks a radio and checking a
 * radio turns the page. A static optionTapped flag lets only one of the map, dial or website
 * actions fire until the next onResume. mLoadStopped and the adapter's per-page loading flags
 * together decide when the image progress spinner is hidden.
 */
package com.calvaren.calvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class LocationDetailsFragment extends SherlockFragment implements
		PlaceDetailsFinder.PlaceDetailsListener{

	/**
	 * Must be set through setPlaceReference before onActivityCreated, which passes it to the
	 * details lookup.
	 */
	private String mPlaceReference;
	/**
	 * Null until onDetailsFound; the click listeners read it from then on.
	 */
	private PlaceDetailsFinder.PlaceResponse.PlaceDetail mPlace;
	
	private PlaceDetailsFinder mDetailsFinder;
	
	private ViewPager mViewPager;
	private ImageAdapter mAdapter;
	/**
	 * Photo URLs for the pager; replaced by an empty list when the place has none, so the adapter
	 * shows one placeholder page.
	 */
	private ArrayList<String> mLocationPhotos;
	private RadioGroup mRadioGroup;
	
	private View mbtMakeReservation;
	
	/**
	 * Static, so one tap in any instance blocks the map, dial and website actions of every
	 * instance until some onResume clears it.
	 */
	private static boolean optionTapped = false;
	/**
	 * Set on pause so a late image callback does not hide the spinner; cleared again whenever a
	 * photo page starts loading.
	 */
	private boolean mLoadStopped = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((RedRoofActivity)getActivity()).setCustomTitle(R.string.title_location_details);
		
		// The listener is registered before the lookup starts.
		mDetailsFinder = new PlaceDetailsFinder(getActivity().getResources().getString(R.string.google_api_key));
		mDetailsFinder.setPlaceDetailsListener(this);
		mDetailsFinder.findPlaceDetails(mPlaceReference);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Hides the host activity's search bar while details are shown; nothing in this class
		// shows it again.
		getActivity().findViewById(R.id.layoutSearchBar).setVisibility(View.GONE);
		View v = inflater.inflate(R.layout.place_details_fragment, container, false);
		
		mRadioGroup = (RadioGroup)v.findViewById(R.id.radioGroup);
		mViewPager = (ViewPager)v.findViewById(R.id.imageViewPager);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio markers and the spinner in step with the page the user swiped
				// to.
				mAdapter.updateSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// createRadios gives each radio its page index as id, so the checked id is used
				// directly as the pager position.
				mViewPager.setCurrentItem(checkedId, true);
			}
		});
		
		mbtMakeReservation = v.findViewById(R.id.btMakeReservation);
		mbtMakeReservation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without telephony the dial intent is skipped and the reservation dialog is shown
				// instead.
				if(!getActivity().getPackageManager().hasSystemFeature(
	    		        PackageManager.FEATURE_TELEPHONY)){
					showReservationCallDialog();
					return;
				}
				
				try{
					// ACTION_DIAL only fills in the dialer; any exception, such as no app handling
					// the intent, is printed and ignored.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
			        callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.reservation_phone_number)));
			        
			        startActivity(callIntent);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		
		return v;
	}
	
	private void showReservationCallDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.reservation_call_dialog, null);

        final AlertDialog dialog = builder.create();
        // Zero spacing on every side lets the custom layout fill the dialog.
        dialog.setView(dialogLayout, 0, 0, 0, 0);
        
        View btOk = dialogLayout.findViewById(R.id.btReservationCallOk);
        btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
        dialog.show();
	}
	
	public void setPlaceReference(String placeReference){
		mPlaceReference = placeReference;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-arms the one-shot actions when the user comes back, e.g. from the map, dialer or
		// browser.
		optionTapped = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Also resets the adapter to page 0, so the selected page and the spinner are recomputed
		// from the first photo.
		mLoadStopped = true;
		if(mDetailsFinder != null)
			mDetailsFinder.stopDetailsLoad();
		
		if(mAdapter != null)
			mAdapter.updateSelected(0);
	}
	
	@Override
	public void onDetailsFound() {
		mPlace = mDetailsFinder.getPlaceDetails();
		
		updateLocationInfo();
		
		// Scrolls the details view to its bottom once the text is filled in.
		ScrollView sv = ((ScrollView)getActivity().findViewById(R.id.locationDetailsView));
		sv.fullScroll(View.FOCUS_DOWN);
		
		// With 3 photos the offscreen limit becomes 2, so all three pages stay instantiated and
		// none is reloaded on swipe.
		mLocationPhotos = mPlace.getPhotos(mViewPager.getWidth(), mViewPager.getHeight());
		if(mLocationPhotos != null && mLocationPhotos.size() > 1)
			mViewPager.setOffscreenPageLimit(mLocationPhotos.size() - 1);
		
		// With no photos the spinner is hidden here, because the only page is a placeholder that
		// starts no load and so gets no load callback.
		if(mLocationPhotos == null){
			mLocationPhotos = new ArrayList<String>();
			getActivity().findViewById(R.id.progressImageLoading).setVisibility(View.GONE);
		}
		// The adapter reads mLocationPhotos through the outer instance, so the list must be set
		// before this line.
		mAdapter = new ImageAdapter(getActivity(), mRadioGroup);
		mViewPager.setAdapter(mAdapter);
		
	}
	
	private void updateLocationInfo(){
		Activity act = getActivity();
		
		((TextView)act.findViewById(R.id.txtLocationName)).setText(mPlace.name);
		((TextView)act.findViewById(R.id.txtLocationAddress)).setText(mPlace.formatted_address);
		
		
		View.OnClickListener addressClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!optionTapped){
					// URLEncoder turns spaces into plus signs, so address "1 Main St" and name "A
					// B" give geo:0,0?q=1+Main+St(A+B).
					String addressEncoded = null, nameEncoded = null;
					try {
						addressEncoded = URLEncoder.encode(mPlace.formatted_address, "UTF-8");
						nameEncoded = URLEncoder.encode(mPlace.name, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					
					i.setData(Uri.parse("geo:0,0?q=" + addressEncoded + "(" + nameEncoded + ")"));
					// optionTapped is set only when some app can handle the geo URI, so without a
					// map app the other actions stay available.
					if (i.resolveActivity(getActivity().getPackageManager()) != null) {
						optionTapped = true;
					    startActivity(i);
					}
				}
			}
			
		};
		act.findViewById(R.id.locationData).setOnClickListener(addressClickListener);
		
		// Captured as final for the dial listener; a null number shows the not-available text and
		// leaves the phone row without a click listener.
		final String phoneNumber = mPlace.formatted_phone_number;
		if(phoneNumber != null){
			((TextView)act.findViewById(R.id.txtLocationPhone)).setText(mPlace.formatted_phone_number);
			if(getActivity().getPackageManager().hasSystemFeature(
		    		        PackageManager.FEATURE_TELEPHONY)){
			
				View.OnClickListener phoneClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!optionTapped){
							try{
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
						        callIntent.setData(Uri.parse("tel:" + phoneNumber));
						        
						        // Set before startActivity and cleared in the catch, so a failed
						        // launch does not lock out the other actions.
						        optionTapped=true;
						        startActivity(callIntent);
							}
							catch(Exception e){
								optionTapped=false;
								e.printStackTrace();
							}
						}
					}
				};
				act.findViewById(R.id.phoneData).setOnClickListener(phoneClickListener);
			}
		}
		else
			((TextView)act.findViewById(R.id.txtLocationPhone)).setText(R.string.non_available);
		
		View.OnClickListener websiteClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A place without a website opens nothing.
				if(!optionTapped && mPlace.website != null){
					// Opens the site inside the app by replacing the content of fragmentLocations;
					// the back stack entry brings this screen back on Back.
					InnerBrowserFragment browserFragment = new InnerBrowserFragment();
					browserFragment.setUrl(mPlace.website);
					
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		    		transaction.replace(R.id.fragmentLocations, browserFragment);
		    		transaction.addToBackStack(null);
		    		transaction.commit();
					
					optionTapped = true;
				}
			}
		};
		act.findViewById(R.id.websiteData).setOnClickListener(websiteClickListener);
	}
	
	/**
	 * Page i shows photo i, or one placeholder page when there are no photos. mLoadingArray[i] is
	 * true while photo i is being fetched and mCurrentShown tracks the selected page, so the
	 * spinner is hidden only once the shown page has finished.
	 */
	public class ImageAdapter extends PagerAdapter{
		
		boolean[] mLoadingArray;
		
		Context mContext;
		RadioGroup mMarkerGroup;
		int mCurrentShown = 0;
		
		ImageAdapter(Context c){
			mContext = c;
		}
		
		ImageAdapter(Context c, RadioGroup markerGroup){
			mContext = c;
			mMarkerGroup = markerGroup;
			
			// Page 0 is marked as loading up front so the spinner shows for the first photo before
			// the pager instantiates it.
			mLoadingArray = new boolean[getCount()];
			mLoadingArray[0] = true;
			for(int i = 1; i < getCount(); i++)
				mLoadingArray[i] = false;
			
			createRadios();
			// With only one page, createRadios and updateSelected both do nothing.
			updateSelected(0);
		}
		
		@Override
		public int getCount() {
			// Never returns 0: a null or empty list still yields one placeholder page.
			return (mLocationPhotos != null && mLocationPhotos.size() != 0) ? mLocationPhotos.size() : 1;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            if(mLocationPhotos == null || mLocationPhotos.size() == 0){
            	imageView.setImageResource(R.drawable.placeholder_image);
            }
            else{
            	// Starting a load re-enables spinner hiding after a pause.
            	mLoadStopped = false;
            	mLoadingArray[position] = true;
            	UrlImageViewHelper.setUrlDrawable(imageView, mLocationPhotos.get(position), null, new UrlImageViewCallback() {
					
					@Override
					public void onLoaded(ImageView loadedView, Bitmap loadedBitmap, String url,
							boolean loadedFromCache) {
						// Runs when a download finishes; if page 2 finishes while page 0 is shown
						// and still loading, the spinner stays visible.
						mLoadingArray[position] = false;
						if(!mLoadStopped && !mLoadingArray[mCurrentShown])
							getActivity().findViewById(R.id.progressImageLoading).setVisibility(View.GONE);
					}
				});
            }
            
            // Inserted at child index 0; the pager tracks pages by the returned object, not by
            // child order.
            container.addView(imageView, 0);
            return imageView;
			
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}
		
		public void updateSelected(int position){
			if(getCount() > 1){
				getActivity().findViewById(R.id.progressImageLoading).setVisibility(View.VISIBLE);
				mCurrentShown = position;
				if(mLoadingArray[position])
					getActivity().findViewById(R.id.progressImageLoading).setVisibility(View.VISIBLE);
				else
					getActivity().findViewById(R.id.progressImageLoading).setVisibility(View.GONE);
				// Checking the radio fires onCheckedChanged, which moves the pager to this same
				// page.
				mMarkerGroup.check(position);
			}
			
		}
		
		/**
		 * Radios are built only when there is more than one page, with ids 0 to n-1 matching the
		 * page positions.
		 */
		private void createRadios(){
			if(getCount() > 1){
				mMarkerGroup.removeAllViews();
				
				for(int i = 0; i < getCount(); i++){
					RadioButton rdoButton = new RadioButton(mContext);
					
					rdoButton.setId(i);
					
					mMarkerGroup.addView(rdoButton, i);
				}
			}
		}
		
	}


}
