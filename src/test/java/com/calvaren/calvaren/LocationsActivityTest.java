/*
 * Robolectric tests of the hotel locator. An opening dialog asks whether to use the device
 * location: Yes stores that choice and lists nearby hotels with distances, while No leaves a
 * city-or-ZIP search that geocodes the typed text. Tapping a row opens a details fragment with
 * map, phone, reservation and website actions. Hotel data comes from a PlacesService started
 * before each test and filled with Place entries. Device position comes from the shadow location
 * manager, and geocoding from DeviceGeocoder's static map. Because searches finish on background
 * threads, the wait helpers sleep and idle the main looper in a loop until the expected rows or
 * text appear.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvaren.standin.PlacesService;
import com.google.gson.Gson;
import com.calvaren.standin.PlacesService.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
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
		/**
		 * Static so a test body can fill it while Robolectric creates the shadow instance. Only an
		 * exact key match geocodes; any other text gives an empty list.
		 */
		static final Map<String, Address> ADDRESSES = new HashMap<String, Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return ADDRESSES.containsKey(name) ? Collections.singletonList(ADDRESSES.get(name)) : Collections.<Address>emptyList();
		}
	}

	private PlacesService mPlaces;

	@Before
	public void startPlaces() throws Exception {
		// Started before each test, so every test fills its own service through mPlaces.
		mPlaces = PlacesService.start();
	}

	static ActivityController<LocationsActivity> startFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btLocationSearch).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(LocationsActivity.class, intent).setup();
	}

	static LocationsActivity openFromHome() {
		return startFromHome().get();
	}

	/** Home, Location Search, Yes, with the device at lat, lng. */
	static ActivityController<LocationsActivity> nearMe(double lat, double lng) {
		ActivityController<LocationsActivity> controller = startFromHome();
		// Set before Yes, so a fix is already available when that choice starts the lookup.
		setDeviceLocation(controller.get(), lat, lng);
		ShadowDialog.getLatestDialog().findViewById(R.id.btUseLocationYes).performClick();
		return controller;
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
		// At most 300 passes of 20 ms, about six seconds. Early on, the fragment and its adapter
		// may both be absent. The fragment's adapter counts no header, so rows=2 returns as soon
		// as two hotels are listed.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			PlacesListFragment fragment = (PlacesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations);
			if (fragment != null && fragment.getListAdapter() != null && fragment.getListAdapter().getCount() >= rows) {
				list = fragment.getListView();
				break;
			}
			Thread.sleep(20);
		}
		// Fails the test when rows never arrive, instead of handing back null.
		assertNotNull(list);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void yesFindsTheLocationAndListsNearbyHotelsWithDistance() throws Exception {
		// Five places are served, but the assertions expect only the two Calvaren Inn entries, so
		// the diner, the corporate office inn and the motel must be left out of the list.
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
		// Read with a false default, so only a stored true passes.
		assertTrue(activity.getSharedPreferences(LocationsActivity.USER_PREFERENCES, 0).getBoolean(LocationsActivity.USE_LOCATION, false));

		ListView list = waitForHotels(activity, 2);
		shadowOf(list).populateItems();
		assertEquals(1, list.getHeaderViewsCount());
		// The list's adapter wraps the header, so its count minus one gives the hotel rows.
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertEquals("Calvaren Inn Downtown", text(list.getChildAt(1), R.id.txtPlaceListName));
		assertEquals("5 Main St", text(list.getChildAt(1), R.id.txtPlaceListAddress));
		assertEquals("0 miles", text(list.getChildAt(1), R.id.txtPlaceListDistance));
		assertEquals("Calvaren Inn Airport", text(list.getChildAt(2), R.id.txtPlaceListName));
		// Airport is 0.02 degrees of longitude away at latitude 40. About 69.17 miles per degree
		// times cos 40° (0.766) gives roughly 1.06 miles, shown as 1.1.
		assertEquals("1.1 miles", text(list.getChildAt(2), R.id.txtPlaceListDistance));

		// Row 0 is the header. A real down and up touch at its centre is dispatched, a second of
		// looper time runs, and the list fragment must still be the one shown.
		View header = list.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() / 2, header.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, header.getWidth() / 2, header.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations) instanceof PlacesListFragment);
	}

	@Test
	public void cityOrZipSearchListsHotelsWithoutDistance() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Dublin", 40.1, -83.1));
		LocationsActivity activity = openFromHome();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btUseLocationNo).performClick();
		// Read with a true default, so only a stored false passes.
		assertFalse(activity.getSharedPreferences(LocationsActivity.USER_PREFERENCES, 0).getBoolean(LocationsActivity.USE_LOCATION, true));
		assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations));

		// Searching with an empty box must still add no fragment.
		activity.findViewById(R.id.btSearch).performClick();
		assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations));

		Address dublin = new Address(Locale.US);
		dublin.setLatitude(40.1);
		dublin.setLongitude(-83.1);
		// The shadow geocoder answers only the exact text 43017, so the search resolves to these
		// coordinates.
		DeviceGeocoder.ADDRESSES.put("43017", dublin);
		((TextView) activity.findViewById(R.id.tbLocation)).setText("43017");
		activity.findViewById(R.id.btSearch).performClick();
		ListView list = waitForHotels(activity, 1);
		shadowOf(list).populateItems();
		assertEquals("Calvaren Inn Dublin", text(list.getChildAt(1), R.id.txtPlaceListName));
		// With no device position to measure from, the distance view is expected to be hidden.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txtPlaceListDistance).getVisibility());
	}

	@Test
	public void searchOfflineShowsNoConnectionToast() {
		LocationsActivity activity = openFromHome();
		ShadowDialog.getLatestDialog().dismiss();
		// A null active network means no connection. The search is then fired through the
		// keyboard's search action rather than the button.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((TextView) activity.findViewById(R.id.tbLocation)).setText("Columbus");
		((TextView) activity.findViewById(R.id.tbLocation)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingNearTheEndAppendsTheNextPage() throws Exception {
		// Inns 1 to 22 step 0.001 degrees further west. The diner and office inn are inserted
		// after inn 21 at -83.0211 and -83.0212, so by distance they fall between inns 21 and 22.
		for (int i = 1; i <= 22; i++) {
			mPlaces.add(new Place("Calvaren Inn " + i, 40.0, -83.0 - i * 0.001));
			if (i == 21) {
				mPlaces.add(new Place("Calvaren Diner", 40.0, -83.0211));
				mPlaces.add(new Place("Calvaren Corporate Office Inn", 40.0, -83.0212));
			}
		}
		LocationsActivity activity = nearMe(40.0, -83.0).get();
		ListView list = waitForHotels(activity, 20);
		assertEquals(20, ((PlacesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations)).getListAdapter().getCount());

		// Arguments are first visible, visible count, total. 12+5=17 does not load, but 13+5=18
		// does, so a page is requested once the last visible row is within three of the 21 total
		// (20 rows plus the header). The loading footer is the sign.
		activity.onScroll(list, 12, 5, 21);
		assertEquals(0, list.getFooterViewsCount());
		activity.onScroll(list, 13, 5, 21);
		assertEquals(1, list.getFooterViewsCount());

		list = waitForHotels(activity, 23);
		assertEquals(0, list.getFooterViewsCount());
		// The appended page keeps the diner but not the office inn: 23 rows plus the header make
		// 24.
		assertEquals(24, list.getAdapter().getCount());
		assertEquals("Calvaren Inn 21", text(list.getAdapter().getView(21, null, list), R.id.txtPlaceListName));
		assertEquals("Calvaren Diner", text(list.getAdapter().getView(22, null, list), R.id.txtPlaceListName));
		assertEquals("Calvaren Inn 22", text(list.getAdapter().getView(23, null, list), R.id.txtPlaceListName));

		// 20+4 reaches the end, yet no footer must appear, so no further page is requested.
		activity.onScroll(list, 20, 4, 24);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aLaterSearchResultReplacesTheListAndItsHeader() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Downtown", 40.0, -83.0));
		mPlaces.add(new Place("Calvaren Inn Airport", 40.0, -83.02));
		LocationsActivity activity = nearMe(40.0, -83.0).get();
		ListView list = waitForHotels(activity, 2);
		PlacesListFragment fragment = (PlacesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations);
		// Updating with a new searcher's places, with append off, leaves no header. A parsed
		// one-result reply then brings back one header and one row, so a replacing update rebuilds
		// both.
		fragment.updatePlaces(new PlacesSearcher(activity, "key").getPlaces(), false);
		assertEquals(0, list.getHeaderViewsCount());
		fragment.updatePlaces(new Gson().fromJson("{\"results\":[{\"name\":\"Calvaren Inn Dublin\"}]}", PlacesSearcher.Places.class), false);
		shadowOf(list).populateItems();
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(2, list.getCount());
		assertEquals("Calvaren Inn Dublin", text(list.getChildAt(1), R.id.txtPlaceListName));
	}

	/**
	 * Waits until the details name view has text, up to 300 passes of 20 ms. Unlike waitForHotels
	 * it does not fail itself; the caller's assertions do.
	 */
	static void waitForDetails(LocationsActivity activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 300 && ((TextView) activity.findViewById(R.id.txtLocationName)).getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void tappingAHotelShowsItsDetailsAndActions() throws Exception {
		Place inn = mPlaces.add(new Place("Calvaren Inn Downtown", 40.0, -83.0));
		inn.formatted_address = "5 Main St, Columbus, OH";
		inn.formatted_phone_number = "(614) 555-0100";
		inn.website = "https://www.calvaren.com/downtown";
		// Two photo references should give a two-page pager and two radio indicators.
		inn.photos.add("photo1");
		inn.photos.add("photo2");
		ActivityController<LocationsActivity> controller = nearMe(40.0, -83.0);
		LocationsActivity activity = controller.get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Registers an activity answering geo: VIEW intents, so tapping the address has a map app
		// to start.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);

		shadowOf(waitForHotels(activity, 1)).performItemClick(1);
		waitForDetails(activity);
		assertEquals("Calvaren Inn Downtown", ((TextView) activity.findViewById(R.id.txtLocationName)).getText().toString());
		assertEquals("5 Main St, Columbus, OH", ((TextView) activity.findViewById(R.id.txtLocationAddress)).getText().toString());
		assertEquals("(614) 555-0100", ((TextView) activity.findViewById(R.id.txtLocationPhone)).getText().toString());
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.imageViewPager)).getAdapter().getCount());
		assertEquals(2, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildCount());

		activity.findViewById(R.id.locationData).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The query is the URL-encoded address followed by the name in parentheses; spaces become
		// + and commas become %2C.
		assertEquals("geo:0,0?q=5+Main+St%2C+Columbus%2C+OH(Calvaren+Inn+Downtown)", map.getDataString());
		controller.pause().resume();

		activity.findViewById(R.id.phoneData).performClick();
		assertEquals("tel:(614) 555-0100", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause().resume();

		activity.findViewById(R.id.btMakeReservation).performClick();
		// Reservation dials the number from resources, not the hotel's own phone.
		assertEquals("tel:" + activity.getString(R.string.reservation_phone_number), shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.websiteData).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The website opens in an in-app web view rather than through an external intent.
		assertEquals("https://www.calvaren.com/downtown", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

		// The first Back returns from the web view to the details; the second returns to the list.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations) instanceof LocationDetailsFragment);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations) instanceof PlacesListFragment);
	}

	@Test
	public void hotelWithoutPhoneOrPhotosShowsNonAvailableAndPlaceholder() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Plain", 40.0, -83.0)).formatted_address = "9 Elm St";
		LocationsActivity activity = nearMe(40.0, -83.0).get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		shadowOf(waitForHotels(activity, 1)).performItemClick(1);
		waitForDetails(activity);
		// A missing phone shows the non-available text. No photos gives one placeholder page and
		// no indicators.
		assertEquals(activity.getString(R.string.non_available), ((TextView) activity.findViewById(R.id.txtLocationPhone)).getText().toString());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.imageViewPager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(R.drawable.placeholder_image, shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(0, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildCount());

		// Without telephony, the reservation button shows a dialog and starts nothing.
		activity.findViewById(R.id.btMakeReservation).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// With no website, the tap must leave the details fragment in place.
		activity.findViewById(R.id.websiteData).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLocations) instanceof LocationDetailsFragment);
	}

	@Test
	public void aLocationFoundAfterLeavingTheScreenIsShownOnReturn() throws Exception {
		mPlaces.add(new Place("Calvaren Inn Downtown", 40.0, -83.0));
		ActivityController<LocationsActivity> controller = startFromHome();
		ShadowDialog.getLatestDialog().findViewById(R.id.btUseLocationYes).performClick();
		// Yes is chosen before any fix exists. The fix arrives while the activity is stopped with
		// its state saved, and the list must be visible after the restart.
		controller.pause().saveInstanceState(new Bundle()).stop();
		setDeviceLocation(controller.get(), 40.0, -83.0);
		waitForHotels(controller.get(), 1);
		controller.restart().start().resume();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fragmentLocations).getVisibility());
	}

	@Test
	public void aLocationFoundAfterClosingTheScreenIsDropped() throws Exception {
		ActivityController<LocationsActivity> controller = startFromHome();
		ShadowDialog.getLatestDialog().findViewById(R.id.btUseLocationYes).performClick();
		// The activity is finished and destroyed before the fix arrives. The loop then runs about
		// a second of looper time, and the test passes if that late result throws nothing.
		controller.get().finish();
		controller.pause().stop().destroy();
		setDeviceLocation(controller.get(), 40.0, -83.0);
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void noLocationShowsTheNotFoundMessage() throws Exception {
		ActivityController<LocationsActivity> controller = startFromHome();
		ShadowDialog.getLatestDialog().findViewById(R.id.btUseLocationYes).performClick();
		LocationsActivity activity = controller.get();
		View notFound = activity.findViewById(R.id.layoutLocationNotFound);
		// Up to 1000 passes of 20 ms, about 20 seconds, waiting for the not-found layout to appear
		// without a fix.
		for (int i = 0; i < 1000 && notFound.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, notFound.getVisibility());
		assertEquals(activity.getString(R.string.not_found_user_location), text(notFound, R.id.txtLocationNotFound));
		assertEquals(View.GONE, activity.findViewById(R.id.fragmentLocations).getVisibility());

		mPlaces.add(new Place("Calvaren Inn Downtown", 40.0, -83.0));
		setDeviceLocation(activity, 40.0, -83.0);
		// Once a fix exists, the location button retries, and the list replaces the not-found
		// message.
		activity.findViewById(R.id.btLocation).performClick();
		waitForHotels(activity, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentLocations).getVisibility());
	}
}
