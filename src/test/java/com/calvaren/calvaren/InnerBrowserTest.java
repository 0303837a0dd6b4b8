/*
 * Robolectric tests of the in-app browser started from the home screen. The card button gives a
 * titled page whose back and forward buttons follow the web view's history, plus an
 * open-externally button. The mobile site button gives a generic title. The web view client dials
 * tel: links, loads http links in place and swallows other schemes.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserTest {

	/**
	 * Follows the real home-button path, so the browser receives the same intent the home screen
	 * builds.
	 */
	private InnerBrowserActivity openFromHome(int button) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(InnerBrowserActivity.class, intent).setup().get();
	}

	@Test
	public void redicardOpensTitledBrowserWithHistoryAndOpenExternal() {
		InnerBrowserActivity browser = openFromHome(R.id.btRedicard);
		assertEquals("Calvaren Card", ((TextView) browser.findViewById(R.id.actionBarTitle)).getText().toString());
		WebView web = (WebView) browser.findViewById(R.id.webview);
		String url = browser.getString(R.string.redicard_url);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "https://www.calvaren.com/card/terms");
		// The host's part: each loaded page enters the WebView's history.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory("https://www.calvaren.com/card/terms");
		// Finishing a page makes the activity check history again. With two entries and the cursor
		// on the last one, back is enabled and forward stays off.
		client.onPageFinished(web, "https://www.calvaren.com/card/terms");
		assertTrue(browser.findViewById(R.id.backButton).isEnabled());
		assertFalse(browser.findViewById(R.id.forwardButton).isEnabled());
		browser.findViewById(R.id.backButton).performClick();
		// After going back, finishing the first URL leaves one page ahead, so forward becomes
		// enabled.
		client.onPageFinished(web, url);
		assertTrue(browser.findViewById(R.id.forwardButton).isEnabled());

		browser.findViewById(R.id.btnOpenExternal).performClick();
		Intent external = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		// The external intent carries the card URL, the page that is current after going back.
		assertEquals(url, external.getDataString());
	}

	@Test
	public void mobileSiteUsesGenericTitle() {
		InnerBrowserActivity browser = openFromHome(R.id.btMobileSite);
		assertEquals("Calvaren Browser", ((TextView) browser.findViewById(R.id.actionBarTitle)).getText().toString());
		assertEquals(browser.getString(R.string.mobile_website_url),
				shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void linksDialLoadInPlaceOrAreIgnored() {
		InnerBrowserActivity browser = openFromHome(R.id.btMobileSite);
		WebView web = (WebView) browser.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true return means the web view does not navigate by itself; the client decides what
		// happens instead.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:18005550199"));
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550199", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.calvaren.com/rooms"));
		assertEquals("http://www.calvaren.com/rooms", shadowOf(web).getLastLoadedUrl());

		// mailto is consumed with no activity started and no load, so the last loaded URL stays on
		// the rooms page.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@calvaren.com"));
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertEquals("http://www.calvaren.com/rooms", shadowOf(web).getLastLoadedUrl());
	}
}
