package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.calvaren.standin.PlacesService;
import com.calvaren.standin.PlacesService.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationsActivityTest.DeviceGeocoder.class)
public class LocationsActivityTest {

	/** Plays the device's geocoder, whose synchronous lookup Robolectric leaves unanswered. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static final Map<String, Address> ADDRESSES = new HashMap<String, Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return ADDRESSES.containsKey(name) ? Collections.singletonList(ADDRESSES.get(name)) : Collections.<Address>emptyList();
		}
	}

	private PlacesService mPlaces;

	@Before
	public void startPlaces() throws Exception {
		mPlaces = PlacesService.start();
	}

	static LocationsActivity openFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btLocationSearch).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();
	}

	static void setDeviceLocation(Context context, double lat, double lng) {
		Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Idles the main looper while background work runs, until the hotel list has rows. */
	static ListView waitForHotels(LocationsActivity activity, int rows) throws InterruptedException {
		ListView list = null;
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			PlacesListFragment fragment = (PlacesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations);
			if (fragment != null && fragment.getListAdapter() != null && fragment.getListAdapter().getCount() >= rows) {
				list = fragment.getListView();
				break;
			}
			Thread.sleep(20);
		}
		assertNotNull(list);
		shadowOf(list).populateItems();
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void yesFindsTheLocationAndListsNearbyHotelsWithDistance() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Airport", 40.0, -83.02)).vicinity = "1 Airport Rd";
		mPlaces.add(new Place("Calvaren Inn Downtown", 40.0, -83.0)).vicinity = "5 Main St";
		mPlaces.add(new Place("Calvaren Corporate Office Inn", 40.0, -83.001));
		mPlaces.add(new Place("Calvaren Diner", 40.0, -83.002));
		mPlaces.add(new Place("Maple Motel", 40.0, -83.0));

		LocationsActivity activity = openFromHome();
		setDeviceLocation(activity, 40.0, -83.0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btUseLocationYes).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.getSharedPreferences(LocationsActivity.USER_PREFERENCES, 0).getBoolean(LocationsActivity.USE_LOCATION, false));

		ListView list = waitForHotels(activity, 2);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertEquals("Calvaren Inn Downtown", text(list.getChildAt(1), R.id.txtPlaceListName));
		assertEquals("5 Main St", text(list.getChildAt(1), R.id.txtPlaceListAddress));
		assertEquals("0 miles", text(list.getChildAt(1), R.id.txtPlaceListDistance));
		assertEquals("Calvaren Inn Airport", text(list.getChildAt(2), R.id.txtPlaceListName));
		assertEquals("1.1 miles", text(list.getChildAt(2), R.id.txtPlaceListDistance));
	}

	@Test
	public void cityOrZipSearchListsHotelsWithoutDistance() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Dublin", 40.1, -83.1));
		LocationsActivity activity = openFromHome();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btUseLocationNo).performClick();
		assertFalse(activity.getSharedPreferences(LocationsActivity.USER_PREFERENCES, 0).getBoolean(LocationsActivity.USE_LOCATION, true));
		assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations));

		activity.findViewById(R.id.btSearch).performClick();
		assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations));

		Address dublin = new Address(Locale.US);
		dublin.setLatitude(40.1);
		dublin.setLongitude(-83.1);
		DeviceGeocoder.ADDRESSES.put("43017", dublin);
		((TextView) activity.findViewById(R.id.tbLocation)).setText("43017");
		activity.findViewById(R.id.btSearch).performClick();
		ListView list = waitForHotels(activity, 1);
		assertEquals("Calvaren Inn Dublin", text(list.getChildAt(1), R.id.txtPlaceListName));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txtPlaceListDistance).getVisibility());
	}

	@Test
	public void searchOfflineShowsNoConnectionToast() {
		LocationsActivity activity = openFromHome();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((TextView) activity.findViewById(R.id.tbLocation)).setText("Columbus");
		((TextView) activity.findViewById(R.id.tbLocation)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
	}
}
