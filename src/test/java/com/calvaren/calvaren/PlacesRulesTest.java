/*
 * Checks two formatting rules of Places results parsed by Gson: how a PlaceItem words its distance
 * from a Location, and how photo URLs choose between maxwidth and maxheight.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesRulesTest {

	/**
	 * Wraps one result's JSON in a results array, so Gson builds a whole Places response, and
	 * returns its first item.
	 */
	private static PlacesSearcher.Places.PlaceItem place(String json) {
		return new Gson().fromJson("{\"results\":[" + json + "]}", PlacesSearcher.Places.class).results.get(0);
	}

	@Test
	public void distanceIsOneMileSingularElseMiles() {
		Location from = new Location("");
		from.setLatitude(40.0);
		from.setLongitude(-83.0);
		// 0.0145 degrees of latitude is about 1 mile; 0.0333 about 2.3 miles.
		assertEquals("1 mile", place("{\"geometry\":{\"location\":{\"lat\":40.0145,\"lng\":-83.0}}}").formattedDistance(from));
		assertEquals("2.3 miles", place("{\"geometry\":{\"location\":{\"lat\":40.0333,\"lng\":-83.0}}}").formattedDistance(from));
	}

	@Test
	public void photoUrlsSendTheLargerSideAndNullWithoutPhotos() {
		PlacesSearcher.Places.PlaceItem item = place("{\"photos\":[{\"photo_reference\":\"abc\"}]}");
		// At 400x300 the larger side goes out as maxwidth=400; at 300x300 the sides tie and
		// maxheight is sent, so a tie goes to height.
		assertTrue(item.firstPhotoUrl(400, 300).endsWith("&photoreference=abc&maxwidth=400"));
		assertTrue(item.firstPhotoUrl(300, 300).endsWith("&photoreference=abc&maxheight=300"));
		assertNull(place("{}").firstPhotoUrl(300, 300));

		// PlaceDetail.getPhotos applies the same rule to every photo: 200x600 gives maxheight=600,
		// 800x600 gives maxwidth=800, and a missing photos array gives null rather than an empty
		// list.
		PlaceDetailsFinder.PlaceResponse.PlaceDetail detail = new Gson().fromJson(
				"{\"photos\":[{\"photo_reference\":\"a\"},{\"photo_reference\":\"b\"}]}",
				PlaceDetailsFinder.PlaceResponse.PlaceDetail.class);
		List<String> urls = detail.getPhotos(200, 600);
		assertEquals(2, urls.size());
		assertTrue(urls.get(1).endsWith("&photoreference=b&maxheight=600"));
		assertTrue(new Gson().fromJson("{\"photos\":[{\"photo_reference\":\"a\"}]}",
				PlaceDetailsFinder.PlaceResponse.PlaceDetail.class).getPhotos(800, 600).get(0).endsWith("&maxwidth=800"));
		assertNull(new Gson().fromJson("{}", PlaceDetailsFinder.PlaceResponse.PlaceDetail.class).getPhotos(800, 600));
	}
}
