/*
 * Lists places around the device's current location or for a typed city or postal code,
 * remembering in shared preferences whether the user agreed to location use. Start-up and the
 * Locations button read that answer to start a location lookup or show the consent dialog; the
 * search button and the keyboard search action start a text search. Each search swaps in a new
 * PlacesListFragment wired to this activity's scroll listener and the shared footer, and
 * PlacesSearcher reports back through onSearchFinish, which hands the places to the fragment.
 * Scrolling near the end loads more results, guarded by mFlagLoading.
 */
package com.calvaren.calvaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

public class LocationsActivity extends RedRoofActivity implements LocationManager.LocationListener, PlacesSearcher.PlaceSearchListener, AbsListView.OnScrollListener{
	/**
	 * Preferences file that holds the location answer; a missing USE_LOCATION key means the user
	 * was never asked, which onCreate treats differently from a stored false.
	 */
	static final String USER_PREFERENCES = "use_user_location_preferences";
	static final String USE_LOCATION = "use_user_location";
	
	private EditText mSearchText;
	private Button mSearchButton;
	private Button mLocationSearch;
	private boolean mUseUserLocation;
	private PlacesListFragment mPlacesFragment;
	private PlacesSearcher mPlacesFinder;
	/**
	 * True while a search or page request is in flight; onScroll asks for more only when it is
	 * false, and onSearchFinish clears it.
	 */
	private boolean mFlagLoading = false;
	private View mFooter;
	/**
	 * Set by a text search and cleared by the Locations button; while it is true, onLocationFound
	 * ignores arriving fixes, so a late location cannot replace typed-query results.
	 */
	private boolean mTextSearchStarted = false;
	/**
	 * Passed to the fragment with each result set, to tell nearby results from text-query results.
	 */
	private boolean isSearchingNearby = false;
	public static final String INNER_BROWSER_URL = "inner_browser_url";
	public static final String INNER_BROWSER_TITLE = "inner_browser_title";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_locations);
		super.onCreate(savedInstanceState);
		setCustomTitle(R.string.title_activity_locations);
		mTextSearchStarted = false;
		
		//Создаем footer
		mFooter = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_loading, null);
		
		//инициализация полей для поиска
		mPlacesFinder = new PlacesSearcher(this, getResources().getString(R.string.google_api_key));
		mSearchText = (EditText)findViewById(R.id.tbLocation);
		mSearchButton = (Button)findViewById(R.id.btSearch);
		mLocationSearch = (Button)findViewById(R.id.btLocation);
		
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				makeCityOrZipSearch();
			}
		});
	
		
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					makeCityOrZipSearch();
					handled = true;
				}
				return handled;
			}
		});
		
		//при нажатии на кнопку Locations
		mLocationSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//очищаем поле поиска
				mSearchText.setText("");
				mTextSearchStarted = false;
				
				//убираем клавиатуру с экрана
				hideSoftKeyboard();
				
				//получаем настройки
				SharedPreferences settings = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
				
				//и проверяем проверял ли использует ли пользователь определения своего местоположения
				mUseUserLocation = settings.getBoolean(USE_LOCATION, false);
					
				// The dialog appears when the answer is missing or stored as false, so unlike
				// onCreate this button asks again after an earlier refusal.
				if(settings.contains(USE_LOCATION)&&mUseUserLocation){
					findUserLocation();
				}
				else
					showConfirmationDialog();
			}
		});
		
		//Проверяем, использует ли пользователь определения своего местоположения
		SharedPreferences settings = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		// On start-up a stored false does nothing at all; only a missing key brings up the dialog,
		// and a stored true starts location lookup straight away.
		if(settings.contains(USE_LOCATION)){
			mUseUserLocation = settings.getBoolean(USE_LOCATION, false);
			if(mUseUserLocation){
				hideSoftKeyboard();
				findUserLocation();
			}
			
		}
		else
			showConfirmationDialog();
	
	}
	
	public void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
			 
		  // The window token comes from the search field; the hide request is sent once with
		  // HIDE_NOT_ALWAYS and again with no flags.
		  imm.hideSoftInputFromWindow(mSearchText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		  imm.hideSoftInputFromWindow(mSearchText.getWindowToken(),0);
	}
	
	//При нежатии на кнопку "Домой"
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch(item.getItemId()){
		case android.R.id.home:
		case R.id.abs__home:
			// Home pops one back-stack entry when there is one and otherwise defers to the base
			// class; either way handled is then overwritten with true.
			FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount()>0){
				fm.popBackStack();
			}
			else {
				handled = super.onOptionsItemSelected(item);	
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	public void onResume(){
		super.onResume();

	}
	
	public void onPause(){
		super.onPause();
		// Any running place search is told to stop on pause, and onResume does not restart it.
		if(mPlacesFinder!=null)
			mPlacesFinder.stopSearch();
	}
	//Вызываем метод посика по городу или по почтовому кодув в строке поиска
	private void makeCityOrZipSearch(){
		//Если строка поиска не пуста		
		if(mSearchText.getText().length()>0){
			// Empty text starts no search; otherwise the list container is shown and the not-found
			// panel hidden before a fresh fragment replaces the old list.
			findViewById(R.id.fragmentLocations).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutLocationNotFound).setVisibility(View.GONE);
			mTextSearchStarted = true;
			hideSoftKeyboard();
			mFlagLoading = true;
			mPlacesFragment = new PlacesListFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragmentLocations, mPlacesFragment);
			transaction.commit();
			
			// commit only schedules the replace, so the scroll listener and footer are set on the
			// fragment object before its view is created.
			mPlacesFragment.setOnScrollListener(this);
			mPlacesFragment.setFooterView(mFooter);
			mPlacesFinder.setPlaceSearchListener(this);
			mPlacesFinder.cityOrZipSearch(mSearchText.getText().toString());
			isSearchingNearby = false;
		}
		// Connectivity is checked after the search has been started, and even for empty text, so
		// being offline only adds a toast.
		if(!isNetworkAvailable())
			Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_LONG).show();
	}
	
	//Диалог получения разрешения пользователя на определение его местоположения 
	private void showConfirmationDialog(){
		final SharedPreferences UserSettings = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);	
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.use_location_dialog, null);
        final AlertDialog dialog =builder.create();
        // The inflated layout is set with zero spacing on all four sides; each button handler
        // dismisses the dialog itself.
        dialog.setView(dialogLayout, 0, 0, 0, 0);    
        dialogLayout.findViewById(R.id.btUseLocationYes).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor prefEditor = UserSettings.edit();						
				// Yes persists true with commit, so the next start-up and the next Locations press
				// go straight to location lookup.
				prefEditor.putBoolean(USE_LOCATION, true);
				prefEditor.commit();	
				findViewById(R.id.layoutLocationNotFound).setVisibility(View.GONE);
				findUserLocation();						
				dialog.dismiss();
			}
		});
        
        dialogLayout.findViewById(R.id.btUseLocationNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor prefEditor = UserSettings.edit();
				// No persists false; start-up then skips both the dialog and the lookup, while the
				// Locations button will ask again.
				prefEditor.putBoolean(USE_LOCATION, false);
				prefEditor.commit();
				dialog.dismiss();
			}
		});
        dialog.show();				
	}

	private void findUserLocation(){	
		// An empty list fragment with the loading footer is shown at once, and the current
		// location is then sought on a new background thread with this activity as listener.
		findViewById(R.id.layoutLocationNotFound).setVisibility(View.GONE);	
		mFlagLoading = true;	
		mPlacesFragment = new PlacesListFragment();
		mPlacesFragment.setOnScrollListener(this);
		mPlacesFragment.setFooterView(mFooter);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragmentLocations, mPlacesFragment);
		transaction.commit();	
		findViewById(R.id.layoutLocationNotFound).setVisibility(View.GONE);		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// LocationManager here is the app's own class, created and called off the main
				// thread; its result arrives through onLocationFound.
				LocationManager lMgr = new LocationManager(LocationsActivity.this);
				lMgr.findCurrentLocation(LocationsActivity.this);
			}
		}).start();
		
	}
	
	@Override
	public void onLocationFound(Location location) {	
		// Location results are dropped once a text search has started, or the screen is closing.
		// A fix that comes after the screen was left in the background is still listed.
		if(!mTextSearchStarted && !isFinishing()){
			// A null location hides the list and shows the not-found message in its place.
			if(location==null){
				findViewById(R.id.fragmentLocations).setVisibility(View.GONE);
				TextView txt = ((TextView) findViewById(R.id.txtLocationNotFound));
				txt.setText(R.string.not_found_user_location);
				findViewById(R.id.layoutLocationNotFound).setVisibility(View.VISIBLE);
			}
			else{
				findViewById(R.id.fragmentLocations).setVisibility(View.VISIBLE);
				mFlagLoading = true;						
				mPlacesFragment = new PlacesListFragment();			
				mPlacesFragment.setOnScrollListener(this);
				mPlacesFragment.setFooterView(mFooter);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.fragmentLocations, mPlacesFragment);
				// commitAllowingStateLoss lets the replace happen even after instance state was
				// saved, where plain commit would throw.
				transaction.commitAllowingStateLoss();	
				mPlacesFinder.setPlaceSearchListener(this);
				// Any earlier search is stopped before the nearby search for this fix is started.
				if(mPlacesFinder!=null)
					mPlacesFinder.stopSearch();
				mPlacesFinder.nearbySearch(location);
				
				if(!isNetworkAvailable())
					Toast.makeText(LocationsActivity.this, R.string.no_connection_error, Toast.LENGTH_LONG).show();
				isSearchingNearby = true;				
			}
		}		
	}

	@Override
	public void onSearchFinish() {
		// Clearing mFlagLoading re-enables paging; the fragment then gets the search origin and
		// the current places, together with the nearby flag.
		hideSoftKeyboard();
		mFlagLoading = false;			
		mPlacesFragment.setUserLocation(mPlacesFinder.getSearchLocation());
		mPlacesFragment.updatePlaces(mPlacesFinder.getPlaces(), isSearchingNearby);	
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Paging triggers when the last visible row is within three of the end: total 20, first
		// 12, visible 5 gives 17 >= 17; totalItemCount > 0 keeps an empty list (0 >= -3) from
		// firing.
		if( (firstVisibleItem + visibleItemCount >= totalItemCount - 3) && (totalItemCount > 0))
		 {			
			// The flag is set before loadMore, so further scroll events during the request cannot
			// start a second one.
			if(mPlacesFinder.canLoadMore() && !mFlagLoading){
				mFlagLoading = true;
				mPlacesFragment.showLoadingFooter();
				mPlacesFinder.loadMore();
			}				
		 }
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
	}
	
	private boolean isNetworkAvailable() {
		
	    ConnectivityManager connectivityManager 
	         = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when there is an active network that reports itself connected; a null
	    // NetworkInfo counts as no network.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
