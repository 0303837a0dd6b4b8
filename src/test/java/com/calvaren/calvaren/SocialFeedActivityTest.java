/*
 * Runs the social feed screen against the local Facebook and Twitter services, idling the main
 * looper until the background readers fill the lists. The tests cover Facebook paging and its
 * Loading row, opening a post or a tweet in the details web view and leaving it, asking again for
 * a page that failed, replacing a refused Twitter token, and the Facebook rules for times and
 * pictures. Paging is driven by calling onScroll directly. Where a request must still be in
 * flight, AsyncTask work is sent to a PausedExecutorService and released with runAll.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.calvaren.calvaren.feeds.FacebookFeedFragment;
import com.calvaren.calvaren.feeds.FacebookFeedReader;
import com.calvaren.standin.FacebookService;
import com.google.gson.Gson;
import com.calvaren.standin.TwitterService;
import com.calvaren.standin.WebServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SocialFeedActivityTest {

	private static final long MINUTE = 60 * 1000;
	private FacebookService mFacebook;
	private TwitterService mTwitter;

	@Before
	public void startServices() throws Exception {
		// start() routes the Graph host to a new FacebookService with no posts and no tokens, so
		// issuedTokens counts only this test's requests.
		mFacebook = FacebookService.start("calvarenhotels");
		mTwitter = TwitterService.start();
	}

	static SocialFeedActivity openFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btSocialFeed).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(SocialFeedActivity.class, intent).setup().get();
	}

	/** Idles the main looper while the reader works, until the feed list holds rows items. */
	static ListView waitForFeed(SocialFeedActivity activity, int containerId, int rows) throws InterruptedException {
		ListAdapter adapter = null;
		SherlockListFragment fragment = null;
		// Polls at most 300 times at 20 ms each, about six seconds in all. Sleeping lets the
		// reader thread progress, and idling delivers its results to the fragment. With rows 0 the
		// loop ends as soon as any adapter exists.
		for (int i = 0; i < 300 && (adapter == null || adapter.getCount() < rows); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			// The fragment is looked up again on every pass, so one that appears only later is
			// still found.
			fragment = (SherlockListFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
			adapter = fragment == null ? null : fragment.getListAdapter();
		}
		assertNotNull(adapter);
		// Requires an exact count, not a minimum, so a page appended twice or a row that should
		// have been filtered both fail.
		assertEquals(rows, adapter.getCount());
		return fragment.getListView();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void facebookFeedListsPostsPagesAndOpensAPost() throws Exception {
		long now = System.currentTimeMillis();
		// Twelve posts aged 5 to 16 minutes, a story-only post at 2 minutes and one with no status
		// type at 3 minutes make 14. The newest ten hold both odd posts, yet 9 rows are expected
		// with the story first and Post 0 second, so the post without a status type is dropped.
		for (int i = 0; i < 12; i++) {
			mFacebook.add(new FacebookService.Post("Calvaren", "Post " + i, new Date(now - (i + 5) * MINUTE)));
		}
		mFacebook.add(new FacebookService.Post("Calvaren", null, new Date(now - 2 * MINUTE))).story = "Calvaren updated its cover photo.";
		mFacebook.add(new FacebookService.Post("Calvaren", "No status type", new Date(now - 3 * MINUTE))).statusType = null;

		SocialFeedActivity activity = openFromHome();
		ListView list = waitForFeed(activity, R.id.facebookFeed, 9);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Calvaren updated its cover photo.", text(first, R.id.txtFeedMessage));
		assertEquals("Calvaren", text(first, R.id.txtFromName));
		assertEquals("2 minutes ago", text(first, R.id.txtFooterText));
		assertEquals("Post 0", text(list.getAdapter().getView(1, null, list), R.id.txtFeedMessage));

		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.facebookDetailsFeed).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.facebookFeed).getVisibility());
		WebView web = (WebView) activity.findViewById(R.id.facebookDetailsFeed).findViewById(R.id.webview);
		// Only the shape of the detail address is checked: the page name followed by a numeric
		// post id.
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://facebook.com/calvarenhotels/posts/\\d+"));

		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.facebookFeed).getVisibility());

		// The next page is held back, so that "Loading…" is still shown when it is tapped.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// First visible item 5 with 5 visible out of 10 puts the end of the list on screen, which
		// asks for the next page; the paused executor keeps that request from running.
		activity.onScroll(list, 5, 5, 10);
		list.setSelection(8); // the last post, with "Loading…" below it
		shadowOf(Looper.getMainLooper()).idle();
		View loading = list.getChildAt(list.getChildCount() - 1);
		assertEquals("Loading…", ((TextView) loading).getText().toString());
		int x = loading.getWidth() / 2, y = loading.getTop() + loading.getHeight() / 2;
		long time = SystemClock.uptimeMillis();
		// A real down/up touch at the centre of the Loading row, rather than performItemClick,
		// checks that tapping the footer opens no details view.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing a second of looper time lets any delayed click handling run before the details
		// view is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.facebookDetailsFeed).getVisibility());
		// Only now does the held page request run. The 13 expected rows are the 14 posts less the
		// one with no status type, and row 12 is the oldest, Post 11.
		background.runAll();
		list = waitForFeed(activity, R.id.facebookFeed, 13);
		assertEquals(list.getAdapter().getCount(), list.getCount());
		assertEquals("Post 11", text(list.getAdapter().getView(12, null, list), R.id.txtFeedMessage));
		// Two page requests used a single token, so the app keeps its Graph access token instead
		// of asking for another.
		assertEquals(1, mFacebook.issuedTokens());
	}

	@Test
	public void twitterTabListsTimelineWithoutRepliesAndOpensAStatus() throws Exception {
		long now = System.currentTimeMillis();
		// Twenty-seven tweets in all: 25 aged one to 25 hours, a reply posted now and a photo
		// tweet aged 30 minutes. The reply is filtered out, so the photo tweet comes first, and
		// the 26 expected after paging are the 27 less the reply.
		for (int i = 0; i < 25; i++) {
			mTwitter.add(new TwitterService.Tweet("calvaren", "Calvaren Hotels", "Tweet " + i, new Date(now - (i + 1) * 60 * MINUTE)));
		}
		mTwitter.add(new TwitterService.Tweet("calvaren", "Calvaren Hotels", "@guest thanks!", new Date(now))).inReplyToScreenName = "guest";
		mTwitter.add(new TwitterService.Tweet("calvaren", "Calvaren Hotels", "Pool is open", new Date(now - 30 * MINUTE)))
				.photoUrl = "https://pbs.twimg.com/media/pool.png";

		SocialFeedActivity activity = openFromHome();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		ListView list = waitForFeed(activity, R.id.twitterFeed, 19);
		// A non-empty bearer token in twitter_preferences shows that the app obtained one and
		// stored it.
		assertTrue(activity.getSharedPreferences("twitter_preferences", 0).getString("bearerAccessToken", "").length() > 0);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Pool is open", text(first, R.id.txtFeedMessage));
		assertEquals("Calvaren Hotels", text(first, R.id.txtFromName));
		assertEquals("@calvaren", text(first, R.id.txtScreenName));
		assertEquals("30 minutes ago", text(first, R.id.txtTimeAgo));
		assertEquals(View.VISIBLE, first.findViewById(R.id.postImage).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.postImage).getVisibility());

		// First visible item 15 with 5 visible out of 20 puts the end of the list on screen, which
		// loads the rest, up to Tweet 24 at row 25.
		activity.onScroll(list, 15, 5, 20);
		list = waitForFeed(activity, R.id.twitterFeed, 26);
		assertEquals("Tweet 24", text(list.getAdapter().getView(25, null, list), R.id.txtFeedMessage));

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterDetailsFeed).getVisibility());
		WebView web = (WebView) activity.findViewById(R.id.twitterDetailsFeed).findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://mobile.twitter.com/calvaren/status/\\d+"));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterFeed).getVisibility());

		bar.selectTab(bar.getTabAt(0));
		// After switching away and back the list still holds 26 rows and only one token has been
		// issued, so returning to the tab does not fetch a new bearer token.
		bar.selectTab(bar.getTabAt(1));
		waitForFeed(activity, R.id.twitterFeed, 26);
		assertEquals(1, mTwitter.issuedTokens());
	}

	@Test
	public void facebookAsksAgainForAPageThatFailed() throws Exception {
		for (int i = 0; i < 12; i++) {
			mFacebook.add(new FacebookService.Post("Calvaren", "Post " + i, new Date(System.currentTimeMillis() - i * MINUTE)));
		}
		SocialFeedActivity activity = openFromHome();
		ListView list = waitForFeed(activity, R.id.facebookFeed, 10);
		// Every Graph request now gets HTTP 500, so the second page fails. Once the route points
		// back at mFacebook, a second scroll must ask for that page again; that gives 12 rows,
		// with posts 10 and 11 after the first ten.
		WebServices.route(FacebookService.HOST, exchange -> WebServices.respond(exchange, 500, "{}"));
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity.onScroll(list, 5, 5, 10);
		background.runAll();
		// Idling delivers the failed result to the main thread before the route is restored, so
		// the retry is a separate request.
		shadowOf(Looper.getMainLooper()).idle();
		WebServices.route(FacebookService.HOST, mFacebook);
		activity.onScroll(list, 5, 5, 10);
		background.runAll();
		list = waitForFeed(activity, R.id.facebookFeed, 12);
		assertEquals("Post 10", text(list.getAdapter().getView(10, null, list), R.id.txtFeedMessage));
	}

	@Test
	public void twitterReplacesARefusedTokenAndAsksAgainForThePage() throws Exception {
		mTwitter.add(new TwitterService.Tweet("calvaren", "Calvaren Hotels", "Tweet 0", new Date()));
		SocialFeedActivity activity = openFromHome();
		// Stores a token the service never issued. The first wait only needs an adapter to exist.
		// After the tab is selected again the tweet must appear, so the refused token has been
		// replaced.
		activity.getSharedPreferences("twitter_preferences", 0).edit()
				.putString("bearerAccessToken", "revoked").putString("bearerTokenType", "bearer").commit();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		waitForFeed(activity, R.id.twitterFeed, 0);
		bar.selectTab(bar.getTabAt(0));
		bar.selectTab(bar.getTabAt(1));
		waitForFeed(activity, R.id.twitterFeed, 1);
	}

	@Test
	public void facebookTimesAndPictures() throws Exception {
		SocialFeedActivity activity = openFromHome();
		SherlockListFragment fragment = (SherlockListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.facebookFeed);
		waitForFeed(activity, R.id.facebookFeed, 0);
		FacebookFeedFragment.FacebookFeedAdapter.FacebookTimeSpanConverter converter =
				((FacebookFeedFragment.FacebookFeedAdapter) fragment.getListAdapter()).new FacebookTimeSpanConverter();
		long now = System.currentTimeMillis();
		// The asserted boundaries: a future time reads now, 30 s reads seconds, 90 s gives 1
		// minute, 2670 s (44.5 min) gives 44 minutes, 100 min gives 1 hour and 170 min gives 3
		// hours, two days back gives month and day, and 31 days back adds the year.
		assertEquals("now", converter.toTimeSpanString(now));
		assertEquals("now", converter.toTimeSpanString(now + 60000));
		assertEquals("30 seconds ago", converter.toTimeSpanString(now - 30 * 1000));
		assertEquals("1 minute ago", converter.toTimeSpanString(now - 90 * 1000));
		assertEquals("44 minutes ago", converter.toTimeSpanString(now - 2670 * 1000));
		assertEquals("1 hour ago", converter.toTimeSpanString(now - 100 * MINUTE));
		assertEquals("3 hours ago", converter.toTimeSpanString(now - 170 * MINUTE));
		SimpleDateFormat monthDay = new SimpleDateFormat("MMMM d", Locale.ENGLISH);
		assertEquals(monthDay.format(new Date(now - 2 * 24 * 60 * MINUTE)), converter.toTimeSpanString(now - 2 * 24 * 60 * MINUTE));
		SimpleDateFormat withYear = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
		assertEquals(withYear.format(new Date(now - 31L * 24 * 60 * MINUTE)), converter.toTimeSpanString(now - 31L * 24 * 60 * MINUTE));

		TimeZone zone = TimeZone.getDefault();
		// New York as the default zone makes created_at honour the +0000 offset instead of reading
		// the time in the local zone; the finally block restores the zone for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			FacebookFeedReader.FacebookFeed feed = new Gson().fromJson("{\"data\":["
					+ "{\"created_time\":\"2026-12-16T10:00:00+0000\",\"picture\":\"https://cdn/p.jpg\",\"object_id\":\"77\"},"
					+ "{\"picture\":\"https://cdn/p.jpg\"},{}]}", FacebookFeedReader.FacebookFeed.class);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertEquals(utc.parse("2026-12-16 10:00"), feed.data.get(0).created_at());
			// getPicture prefers a Graph picture URL built from object_id, falls back to the
			// picture field, and gives null when both are missing.
			assertEquals("https://graph.facebook.com/77/picture?type=normal", feed.data.get(0).getPicture());
			assertEquals("https://cdn/p.jpg", feed.data.get(1).getPicture());
			assertEquals(null, feed.data.get(2).getPicture());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
