/*
 * Opens a web page in an InnerBrowserFragment. The URL comes from the INNER_BROWSER_URL extra. The
 * title comes from INNER_BROWSER_TITLE as a string resource id and defaults to the generic browser
 * title. Each onCreate commits a new fragment into the container.
 */
package com.calvaren.calvaren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class InnerBrowserActivity extends RedRoofActivity {
	
	public static final String INNER_BROWSER_URL = "inner_browser_url";
	public static final String INNER_BROWSER_TITLE = "inner_browser_title";
	public static final String CALLED_FROM = "caller_activity";
	
	public static final int FROM_SOCIAL = 5;

	private InnerBrowserFragment mBrowserFragment;
	private String mLinkUrl;

	protected WebView mWebView;
	protected ImageButton mBackButton;
	protected ImageButton mForwardButton;
	protected ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inner_browser);
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		mLinkUrl = i.getStringExtra(INNER_BROWSER_URL);
		// The title extra has to be an int resource id; a string extra here falls back to the
		// default title.
		setCustomTitle(i.getIntExtra(INNER_BROWSER_TITLE, R.string.title_activity_inner_browser));

		mBrowserFragment = new InnerBrowserFragment();
		mBrowserFragment.setUrl(mLinkUrl);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragmentBrowser, mBrowserFragment);
		fragmentTransaction.commit();
	}
}
