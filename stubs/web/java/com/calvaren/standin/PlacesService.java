/*
 * Stand-in for the Google Places web service, on the WebServices server. It answers nearby
 * searches, place details and photos from the places that a test or a run adds: nearby search
 * keeps the places within 50,000 m whose name holds the name keyword, nearest first, 20 to a
 * page, with a next_page_token while more remain.
 */
package com.calvaren.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesService implements HttpHandler {

	public static final int PAGE_SIZE = 20;
	/** The farthest a nearby search reaches, in metres. */
	public static final double MAX_RADIUS = 50000;

	public static class Place {
		public String name;
		public double lat;
		public double lng;
		public String vicinity;
		public String formatted_address;
		public String formatted_phone_number;
		public String website;
		public List<String> photos = new ArrayList<String>();

		public Place(String name, double lat, double lng) {
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}
	}

	private final List<Place> mPlaces = new ArrayList<Place>();
	private final Map<String, String[]> mPageTokens = new HashMap<String, String[]>();
	private final Gson mGson = new Gson();

	/** Starts serving Places on the stand-in server, with no places yet. */
	public static PlacesService start() throws IOException {
		PlacesService service = new PlacesService();
		WebServices.route("maps.googleapis.com", service);
		return service;
	}

	public synchronized Place add(Place place) {
		mPlaces.add(place);
		return place;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = WebServices.path(exchange);
		Map<String, String> query = WebServices.query(exchange.getRequestURI().getRawQuery());
		if (path.equals("/maps/api/place/nearbysearch/json")) {
			WebServices.respond(exchange, 200, mGson.toJson(nearby(query)));
		} else if (path.equals("/maps/api/place/details/json") && find(query.get("reference")) != null) {
			Map<String, Object> response = new HashMap<String, Object>();
			response.put("status", "OK");
			response.put("result", json(find(query.get("reference"))));
			WebServices.respond(exchange, 200, mGson.toJson(response));
		} else if (path.equals("/maps/api/place/photo")
				&& (query.containsKey("maxwidth") || query.containsKey("maxheight"))) {
			WebServices.respond(exchange, 200, "image/png", WebServices.PNG);
		} else {
			WebServices.respond(exchange, 400, "{\"status\":\"INVALID_REQUEST\"}");
		}
	}

	private Map<String, Object> nearby(Map<String, String> query) {
		String[] search = query.containsKey("pagetoken") ? mPageTokens.get(query.get("pagetoken"))
				: new String[] { query.get("location"), query.get("name"), "0" };
		Map<String, Object> response = new HashMap<String, Object>();
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		response.put("results", results);
		if (search == null || search[0] == null) {
			response.put("status", "INVALID_REQUEST");
			return response;
		}
		final double[] from = Arrays.stream(search[0].split(",")).mapToDouble(Double::parseDouble).toArray();
		String keyword = search[1] == null ? "" : search[1].toLowerCase(Locale.US);
		List<Place> found = new ArrayList<Place>();
		for (Place place : mPlaces) {
			if (place.name.toLowerCase(Locale.US).contains(keyword)
					&& metres(from[0], from[1], place.lat, place.lng) <= MAX_RADIUS) {
				found.add(place);
			}
		}
		found.sort(Comparator.comparingDouble(place -> metres(from[0], from[1], place.lat, place.lng)));
		int offset = Integer.parseInt(search[2]);
		for (Place place : found.subList(offset, Math.min(offset + PAGE_SIZE, found.size()))) {
			results.add(json(place));
		}
		if (offset + PAGE_SIZE < found.size()) {
			String token = "page" + mPageTokens.size();
			mPageTokens.put(token, new String[] { search[0], search[1], String.valueOf(offset + PAGE_SIZE) });
			response.put("next_page_token", token);
		}
		response.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		return response;
	}

	private Place find(String reference) {
		for (Place place : mPlaces) {
			if (reference(place).equals(reference)) {
				return place;
			}
		}
		return null;
	}

	private String reference(Place place) {
		return "ref" + mPlaces.indexOf(place);
	}

	private Map<String, Object> json(Place place) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("name", place.name);
		json.put("reference", reference(place));
		json.put("vicinity", place.vicinity);
		json.put("formatted_address", place.formatted_address);
		json.put("formatted_phone_number", place.formatted_phone_number);
		json.put("website", place.website);
		Map<String, Object> location = new HashMap<String, Object>();
		location.put("lat", place.lat);
		location.put("lng", place.lng);
		json.put("geometry", java.util.Collections.singletonMap("location", location));
		if (!place.photos.isEmpty()) {
			List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();
			for (String photo : place.photos) {
				photos.add(java.util.Collections.<String, Object>singletonMap("photo_reference", photo));
			}
			json.put("photos", photos);
		}
		return json;
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
