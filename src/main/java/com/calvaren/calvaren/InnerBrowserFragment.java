/*
 * In-app browser built on a JavaScript-enabled WebView. The back and forward buttons are enabled
 * from the page history after each load, a progress bar shows while a page loads, and a button
 * hands the starting URL to an outside viewer. setUrl must be called before onResume, which loads
 * mLinkUrl each time the fragment resumes. Link clicks go through webViewClient, which decides by
 * URL scheme.
 */
package com.calvaren.calvaren;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

public class InnerBrowserFragment extends SherlockFragment {

	private String mLinkUrl;

	protected WebView mWebView;
	protected ImageButton mBackButton;
	protected ImageButton mForwardButton;
	protected ImageButton mOpenExternalButton;
	protected ProgressBar mProgressBar;
	
	protected OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
	};

	protected OnClickListener forwardListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		}
	};
	
	protected OnClickListener openExternalListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// This opens mLinkUrl, the URL given to setUrl, not the page currently shown.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl));
			startActivity(i);
		}
	};
	
	protected WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// INVISIBLE hides the bar but keeps its space in the layout.
			mProgressBar.setVisibility(View.INVISIBLE);
			
			// The buttons start disabled in onCreateView and follow the history after each
			// finished load.
			if (mWebView.canGoBack()) {
				mBackButton.setEnabled(true);
			} else {
				mBackButton.setEnabled(false);
			}
			
			if (mWebView.canGoForward()) {
				mForwardButton.setEnabled(true);
			} else {
				mForwardButton.setEnabled(false);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel: links open the dialer, http and https load in this WebView, and any other
			// scheme is dropped.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse(url));
				
				startActivity(intent);
			}  else if (url.startsWith("http:") || url.startsWith("https:")) {
				view.loadUrl(url);
			}
			

			// Returning true tells the WebView the click was handled, so it never loads the URL on
			// its own.
			return true;
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setRetainInstance(true);

		View v = inflater.inflate(R.layout.inner_browser_fragment, container,
				false);

		mWebView = (WebView) v.findViewById(R.id.webview);
		mBackButton = (ImageButton) v.findViewById(R.id.backButton);
		mForwardButton = (ImageButton) v.findViewById(R.id.forwardButton);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		mOpenExternalButton = (ImageButton) v.findViewById(R.id.btnOpenExternal);

		mBackButton.setEnabled(false);
		mForwardButton.setEnabled(false);

		mWebView.setWebViewClient(webViewClient);
		final WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		mWebView.setWebChromeClient(new WebChromeClient());

		mBackButton.setOnClickListener(backListener);
		mForwardButton.setOnClickListener(forwardListener);
		mOpenExternalButton.setOnClickListener(openExternalListener);

		return v;
	}

	public void setUrl(String url) {

		mLinkUrl = url;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Every resume loads the starting URL again, so coming back from another app goes back to
		// that page.
		mWebView.loadUrl(mLinkUrl);
	}

	@Override
	public void onPause() {

		super.onPause();
		mWebView.freeMemory();
	}
}
