/*
 * Stand-in for the Facebook Graph service, on the WebServices server. It answers the page's
 * picture, app access tokens that it issues itself, and the page's posts, newest first and a page
 * at a time, from the posts that a test or a run adds. An unknown token is refused. Pictures
 * answer a small PNG.
 */
package com.calvaren.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class FacebookService implements HttpHandler {

	public static final String HOST = "graph.facebook.com";
	public static final int PAGE_SIZE = 10;

	public static class Post {
		public String posterName;
		public String message;
		public String story;
		public String picture;
		public String objectId;
		public String statusType = "mobile_status_update";
		public Date created;

		public Post(String posterName, String message, Date created) {
			this.posterName = posterName;
			this.message = message;
			this.created = created;
		}
	}

	private final String mPageId;
	private final List<Post> mPosts = new ArrayList<Post>();
	private final Set<String> mTokens = new HashSet<String>();
	private final Gson mGson = new Gson();

	private FacebookService(String pageId) {
		mPageId = pageId;
	}

	/** Starts serving the Graph service for one page, with no posts yet. */
	public static FacebookService start(String pageId) throws IOException {
		FacebookService service = new FacebookService(pageId);
		WebServices.route(HOST, service);
		return service;
	}

	public synchronized Post add(Post post) {
		mPosts.add(post);
		return post;
	}

	public synchronized int issuedTokens() {
		return mTokens.size();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = WebServices.path(exchange);
		Map<String, String> query = WebServices.query(exchange.getRequestURI().getRawQuery());
		if (path.equals("/" + mPageId) && "picture.type(large)".equals(query.get("fields"))) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("is_silhouette", false);
			data.put("url", "https://" + HOST + "/" + mPageId + "/picture?type=large");
			Map<String, Object> owner = new HashMap<String, Object>();
			owner.put("id", mPageId);
			owner.put("picture", java.util.Collections.singletonMap("data", data));
			WebServices.respond(exchange, 200, mGson.toJson(owner));
		} else if (path.equals("/oauth/access_token") && "client_credentials".equals(query.get("grant_type"))
				&& query.containsKey("client_id") && query.containsKey("client_secret")) {
			// Any client_id and client_secret are accepted without a check of their values, unlike
			// the Graph service, which refuses app credentials it does not know.
			String token = "fbtoken" + mTokens.size();
			mTokens.add(token);
			WebServices.respond(exchange, 200, "text/plain", ("access_token=" + token).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/" + mPageId + "/posts")) {
			if (!mTokens.contains(query.get("access_token"))) {
				WebServices.respond(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
				return;
			}
			WebServices.respond(exchange, 200, mGson.toJson(posts(query)));
		} else if (path.endsWith("/picture")) {
			// Every path ending in /picture gets the same small PNG whatever the object, whereas
			// the Graph service answers with each object's own picture.
			WebServices.respond(exchange, 200, "image/png", WebServices.PNG);
		} else {
			WebServices.respond(exchange, 404, "{\"error\":{\"message\":\"Unknown path\",\"code\":803}}");
		}
	}

	private Map<String, Object> posts(Map<String, String> query) {
		List<Post> newestFirst = new ArrayList<Post>(mPosts);
		newestFirst.sort(Comparator.comparing((Post post) -> post.created).reversed());
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		graphTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Post post : newestFirst.subList(Math.min(offset, newestFirst.size()), Math.min(offset + PAGE_SIZE, newestFirst.size()))) {
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("id", mPageId + "_" + (mPosts.indexOf(post) + 1000));
			Map<String, Object> from = new HashMap<String, Object>();
			from.put("name", post.posterName);
			from.put("id", mPageId);
			json.put("from", from);
			json.put("message", post.message);
			json.put("story", post.story);
			json.put("picture", post.picture);
			json.put("object_id", post.objectId);
			json.put("status_type", post.statusType);
			json.put("type", post.picture == null ? "status" : "photo");
			json.put("created_time", graphTime.format(post.created));
			data.add(json);
		}
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("data", data);
		if (offset + PAGE_SIZE < newestFirst.size()) {
			response.put("paging", java.util.Collections.singletonMap("next", "https://" + HOST + "/" + mPageId
					+ "/posts?access_token=" + query.get("access_token") + "&offset=" + (offset + PAGE_SIZE)));
		}
		return response;
	}
}
