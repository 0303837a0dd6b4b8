/*
 * Stand-in for the Twitter REST service, on the WebServices server, for application-only auth:
 * POST /oauth2/token issues bearer tokens for Basic client credentials, and
 * /1.1/statuses/user_timeline.json answers an account's tweets, newest first and a page at a
 * time, from the tweets that a test or a run adds. An unknown bearer is refused.
 */
package com.calvaren.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TwitterService implements HttpHandler {

	public static final String HOST = "api.twitter.com";

	public static class Tweet {
		public String screenName;
		public String name;
		public String text;
		public Date created;
		public String inReplyToScreenName;
		public String photoUrl;

		public Tweet(String screenName, String name, String text, Date created) {
			this.screenName = screenName;
			this.name = name;
			this.text = text;
			this.created = created;
		}
	}

	private final List<Tweet> mTweets = new ArrayList<Tweet>();
	private final Set<String> mBearers = new HashSet<String>();
	private final Gson mGson = new Gson();

	/** Starts serving the Twitter service, with no tweets yet. */
	public static TwitterService start() throws IOException {
		TwitterService service = new TwitterService();
		WebServices.route(HOST, service);
		return service;
	}

	public synchronized Tweet add(Tweet tweet) {
		mTweets.add(tweet);
		return tweet;
	}

	public synchronized int issuedTokens() {
		return mBearers.size();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = WebServices.path(exchange);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (path.equals("/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String credentials = auth != null && auth.startsWith("Basic ")
					? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
			if (!"client_credentials".equals(WebServices.query(body).get("grant_type"))
					|| credentials.indexOf(':') < 1 || credentials.endsWith(":")) {
				WebServices.respond(exchange, 403, "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}");
				return;
			}
			String bearer = "bearer" + mBearers.size();
			mBearers.add(bearer);
			WebServices.respond(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + bearer + "\"}");
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			if (auth == null || !auth.startsWith("Bearer ") || !mBearers.contains(auth.substring(7).trim())) {
				WebServices.respond(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			WebServices.respond(exchange, 200, mGson.toJson(timeline(WebServices.query(exchange.getRequestURI().getRawQuery()))));
		} else {
			WebServices.respond(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
		}
	}

	private List<Map<String, Object>> timeline(Map<String, String> query) {
		List<Tweet> newestFirst = new ArrayList<Tweet>();
		for (Tweet tweet : mTweets) {
			if (tweet.screenName.equalsIgnoreCase(query.get("screen_name"))) {
				newestFirst.add(tweet);
			}
		}
		newestFirst.sort(Comparator.comparing((Tweet tweet) -> tweet.created).reversed());
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		int from = Math.min((page - 1) * count, newestFirst.size());
		SimpleDateFormat twitterTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		twitterTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
		for (Tweet tweet : newestFirst.subList(from, Math.min(from + count, newestFirst.size()))) {
			long id = 5000 + mTweets.indexOf(tweet);
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("id", Math.abs(tweet.screenName.hashCode()));
			user.put("name", tweet.name);
			user.put("screen_name", tweet.screenName);
			user.put("profile_image_url", "https://pbs.twimg.com/profile_images/" + tweet.screenName + ".png");
			user.put("profile_image_url_https", "https://pbs.twimg.com/profile_images/" + tweet.screenName + ".png");
			Map<String, Object> status = new LinkedHashMap<String, Object>();
			status.put("id", id);
			status.put("text", tweet.text);
			status.put("created_at", twitterTime.format(tweet.created));
			status.put("in_reply_to_screen_name", tweet.inReplyToScreenName);
			status.put("user", user);
			Map<String, Object> entities = new LinkedHashMap<String, Object>();
			if (tweet.photoUrl != null) {
				Map<String, Object> size = new LinkedHashMap<String, Object>();
				size.put("w", 600);
				size.put("h", 400);
				size.put("resize", "fit");
				Map<String, Object> media = new LinkedHashMap<String, Object>();
				media.put("id", id);
				media.put("type", "photo");
				media.put("indices", Arrays.asList(0, 0));
				media.put("url", tweet.photoUrl);
				media.put("expanded_url", tweet.photoUrl);
				media.put("display_url", tweet.photoUrl);
				media.put("media_url", tweet.photoUrl);
				media.put("media_url_https", tweet.photoUrl);
				media.put("sizes", java.util.Collections.singletonMap("medium", size));
				entities.put("media", Arrays.asList(media));
			}
			status.put("entities", entities);
			statuses.add(status);
		}
		return statuses;
	}
}
