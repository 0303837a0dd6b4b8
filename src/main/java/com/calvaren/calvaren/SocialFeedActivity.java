/*
 * Hosts a two-tab social feed screen where each tab shows either a list of posts or a details
 * view, chosen among four layout containers of which showFragmentById keeps one visible. Selecting
 * a tab stops the other tab's reader and loads its own, creating and committing that tab's list
 * fragment on first use and asking its reader for more items. Readers report back through a
 * listener that hands the fetched items to the fragment and clears mFlagLoading. onScroll sets
 * that flag again when the list end is reached and requests the next batch. Back and Up first
 * leave a details view before leaving the activity.
 */
package com.calvaren.calvaren;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.calvaren.calvaren.feeds.FacebookFeedFragment;
import com.calvaren.calvaren.feeds.FacebookFeedReader;
import com.calvaren.calvaren.feeds.TwitterFeedFragment;
import com.calvaren.calvaren.feeds.TwitterFeedReader;

/**
 * The activity itself is the listener for both tabs and, through the fragments, for scrolling in
 * both feed lists.
 */
public class SocialFeedActivity extends RedRoofActivity implements ActionBar.TabListener, AbsListView.OnScrollListener {

	/**
	 * Stored as tab tags in addTabs and read back in onTabSelected; these are also the values held
	 * in mCurrentTab.
	 */
	private final int TAB_FACEBOOK_TAG = 0;
	private final int TAB_TWITTER_TAG = 1;

	/**
	 * Holds the container id the tab currently shows, and -1 means its list fragment has not been
	 * committed yet. The load method replaces -1 with the list container id on first use, and the
	 * details value equals R.id.facebookDetailsFeed.
	 */
	private int mCurrentFacebookFragmentId = -1;
	private static final int FACEBOOK_FRAGMENT_ID = R.id.facebookFeed;
	private int mCurrentTwitterFragmentId = -1;
	private static final int TWITTER_FRAGMENT_ID = R.id.twitterFeed;

	private FacebookFeedReader mFacebookFeeder;
	private FacebookFeedFragment mFacebookFeedFragment;
	private TwitterFeedReader mTwitterFeeder;
	private TwitterFeedFragment mTwitterFeedFragment;
	private View mFooter; 
	/**
	 * Starts true so that scrolling cannot request more items before the first load reports back;
	 * one flag is shared by both tabs, cleared by either reader's listener and set again in
	 * onScroll.
	 */
	private boolean mFlagLoading = true;
	private int mCurrentTab = TAB_FACEBOOK_TAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_feed);

		setPreviousActivity(HomeActivity.class);
		setCustomTitle(R.string.title_activity_social_feed);

		// One footer view, inflated without a parent, is handed to both feed fragments, which add
		// it to and remove it from their lists.
		mFooter = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.footer_loading, null);  
		
		mFacebookFeeder = new FacebookFeedReader(getResources().getString(R.string.facebook_page_id));
		mTwitterFeeder = new TwitterFeedReader(this, getResources().getString(R.string.twitter_api_key), 
				getResources().getString(R.string.twitter_api_secret));
		mTwitterFeeder.setTwitterName(getResources().getString(R.string.twitter_name));


		addTabs(getSupportActionBar());
	}
	
	/**
	 * Public so the feed fragment can switch to its details container after an item click;
	 * showFragmentById also hides the other tab's containers.
	 */
	public void  setCurrentFacebookFragment(int fragmentId){
		mCurrentFacebookFragmentId = fragmentId;
		showFragmentById(mCurrentFacebookFragmentId);
	}
	
	public void  setCurrentTwitterFragment(int fragmentId){
		mCurrentTwitterFragmentId = fragmentId;
		showFragmentById(mCurrentTwitterFragmentId);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The platform and ActionBarSherlock home ids are treated the same.
		case android.R.id.home:
		case R.id.abs__home:
			// leave the details view first, otherwise navigate up
			if(mCurrentTab == TAB_FACEBOOK_TAG){
				if (mCurrentFacebookFragmentId == FacebookFeedFragment.FACEBOOK_DETAILS_INDEX )
					setCurrentFacebookFragment(FACEBOOK_FRAGMENT_ID);
					else
					super.onOptionsItemSelected(item);
			}else{
				if (mCurrentTwitterFragmentId == TwitterFeedFragment.TWITTER_DETAILS_INDEX )
					setCurrentTwitterFragment(TWITTER_FRAGMENT_ID);
					else
					super.onOptionsItemSelected(item);
			}
			// Reports the item as handled whatever the superclass returned.
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
    }

	
	@Override
	public void onBackPressed() {

		// Only the current tab's state is checked, so a details view left open in the other tab
		// does not keep the activity from closing.
		if(mCurrentTab == TAB_FACEBOOK_TAG){
			if (mCurrentFacebookFragmentId == FacebookFeedFragment.FACEBOOK_DETAILS_INDEX) {
				setCurrentFacebookFragment(FACEBOOK_FRAGMENT_ID);
			} else {
				super.onBackPressed();
			}
		}else { // All the settings for twitter feed
			if (mCurrentTwitterFragmentId == TwitterFeedFragment.TWITTER_DETAILS_INDEX) {
				setCurrentTwitterFragment(TWITTER_FRAGMENT_ID);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int selectedTab = TAB_FACEBOOK_TAG;

		try{
			// Tags set in addTabs are Integers, so toString and parseInt recover 0 or 1; a missing
			// or non-numeric tag is caught and the Facebook tab is used.
			selectedTab = Integer.parseInt(tab.getTag().toString());
		}catch(Exception ex){}

		changeContent(selectedTab);
	}

	@Override
	public void onPause(){
		super.onPause();

		// Both readers are stopped on pause, and the null checks skip readers that were never
		// created.
		if(mFacebookFeeder != null)
			mFacebookFeeder.stop();
		
		if(mTwitterFeeder != null)
			mTwitterFeeder.stop();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// nothing to do here
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// nothing to do here
	}

	/**
	 * Stops the other tab's reader before loading, so only the selected tab's reader is asked for
	 * items; a value other than the two tags is recorded in mCurrentTab but loads nothing.
	 */
	private void changeContent(int selectedTab) {
		mCurrentTab = selectedTab;
		switch(selectedTab)
		{
		case TAB_FACEBOOK_TAG:
			if(mTwitterFeeder != null)
				mTwitterFeeder.stop();	
			
			loadFacebookPageFeed();
			break;
		case TAB_TWITTER_TAG:
			if(mFacebookFeeder != null)
				mFacebookFeeder.stop();
			
			loadTwitterFeed();
			break;
		}
	}

	/**
	 * Each tab carries its index as its tag and a custom layout, with this activity as listener;
	 * the Facebook tab is added first.
	 */
	private void addTabs(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab newTab = actionBar.newTab();

		newTab.setTag(TAB_FACEBOOK_TAG);
		newTab.setCustomView(R.layout.facebook_feed_tab);
		newTab.setTabListener(this);

		actionBar.addTab(newTab);

		newTab = actionBar.newTab();

		newTab.setTag(TAB_TWITTER_TAG);
		newTab.setCustomView(R.layout.twitter_feed_tab);
		newTab.setTabListener(this);

		actionBar.addTab(newTab);
	}
	
	/**
	 * Will make the fragment with the specified identifier visible
	 * @param FragmentId
	 */
	private void  showFragmentById(int FragmentId){
		// Makes exactly the given container visible and hides the other three; an id that matches
		// none of the four changes nothing.
		switch (FragmentId) {
		case R.id.facebookFeed:
			findViewById(R.id.facebookFeed).setVisibility(View.VISIBLE);
			findViewById(R.id.facebookDetailsFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterDetailsFeed).setVisibility(View.GONE);
			break;
		case R.id.facebookDetailsFeed:
			findViewById(R.id.facebookDetailsFeed).setVisibility(View.VISIBLE);
			findViewById(R.id.facebookFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterDetailsFeed).setVisibility(View.GONE);
			break;
		case R.id.twitterFeed:
			findViewById(R.id.twitterFeed).setVisibility(View.VISIBLE);
			findViewById(R.id.facebookFeed).setVisibility(View.GONE);
			findViewById(R.id.facebookDetailsFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterDetailsFeed).setVisibility(View.GONE);
			break;
		case R.id.twitterDetailsFeed:
			findViewById(R.id.twitterDetailsFeed).setVisibility(View.VISIBLE);
			findViewById(R.id.facebookFeed).setVisibility(View.GONE);
			findViewById(R.id.twitterFeed).setVisibility(View.GONE);
			findViewById(R.id.facebookDetailsFeed).setVisibility(View.GONE);
			break;
		}
	}

	private void loadFacebookPageFeed() {
		// Only create the Facebook fragment if it hasn't been created yet
		if(mFacebookFeedFragment == null)
		{
			mFacebookFeedFragment = new FacebookFeedFragment();
			// The scroll listener is attached in the fragment's onActivityCreated, so it must be
			// set here, before the commit below.
			mFacebookFeedFragment.mFragmentManager = getSupportFragmentManager();
			mFacebookFeedFragment.setOnScrollListener(this);
			mFacebookFeedFragment.setFooterView(mFooter);
		}
		mCurrentTab = TAB_FACEBOOK_TAG;
		FragmentManager fm = getSupportFragmentManager();

		// Sets the first fragment of facebook feed
		findViewById(R.id.facebookFeed).setVisibility(View.VISIBLE);
		findViewById(R.id.twitterFeed).setVisibility(View.GONE);

		// On the first visit only, replace puts the list fragment into its container and the id is
		// recorded, so later visits skip the transaction.
		if (mCurrentFacebookFragmentId == -1) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.facebookFeed, mFacebookFeedFragment);
			mCurrentFacebookFragmentId = R.id.facebookFeed;
			transaction.commit();
		}
		
		// In details, the details container is shown again and nothing is loaded; otherwise the
		// list is shown and the listener is set anew before loadMore, so each return to the list
		// requests another batch.
		if (mCurrentFacebookFragmentId == FacebookFeedFragment.FACEBOOK_DETAILS_INDEX) {
			showFragmentById(FacebookFeedFragment.FACEBOOK_DETAILS_INDEX);
		} else {
			showFragmentById(FACEBOOK_FRAGMENT_ID);

			// The listener clears mFlagLoading and hands the reader's whole feed to the fragment,
			// which redraws its list.
			mFacebookFeeder.setFeedListener(new FacebookFeedReader.SocialFeedListener() {
				@Override
				public void onFeedLoaded() {
					mFlagLoading = false;
					mFacebookFeedFragment.updateFeedList(mFacebookFeeder.getFacebookFeed());
				}
			});

			mFacebookFeeder.loadMore();
		}
	}

	private void loadTwitterFeed() {
		// Only create the Twitter fragment once
		if(mTwitterFeedFragment == null)
		{
			// changeContent has already set mCurrentTab, so this assignment only repeats it.
			mCurrentTab = TAB_TWITTER_TAG;
			mTwitterFeedFragment = new TwitterFeedFragment();
			mTwitterFeedFragment.setTwitterStatusUrl(mTwitterFeeder.getStatusUrl());
			mTwitterFeedFragment.mFragmentManager = getSupportFragmentManager();
			mTwitterFeedFragment.setOnScrollListener(this);
			mTwitterFeedFragment.setFooterView(mFooter);
		}

		FragmentManager fm = getSupportFragmentManager();

		findViewById(R.id.twitterFeed).setVisibility(View.VISIBLE);
		findViewById(R.id.facebookFeed).setVisibility(View.GONE);

		// Sets the first fragment of twitter feed
		if (mCurrentTwitterFragmentId == -1) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.twitterFeed, mTwitterFeedFragment);
			mCurrentTwitterFragmentId = R.id.twitterFeed;
			transaction.commit();
		}


		if (mCurrentTwitterFragmentId == TwitterFeedFragment.TWITTER_DETAILS_INDEX) {
			showFragmentById( TwitterFeedFragment.TWITTER_DETAILS_INDEX);
		} else {
			showFragmentById(TWITTER_FRAGMENT_ID);

			// The Twitter reader takes the same listener type as the Facebook reader, and here
			// passes getItems to the fragment.
			mTwitterFeeder.setFeedListener(new FacebookFeedReader.SocialFeedListener() {
				@Override
				public void onFeedLoaded() {
					mFlagLoading = false;
					mTwitterFeedFragment.updateFeedList(mTwitterFeeder.getItems());
				}
			});

			mTwitterFeeder.loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the last item: first 10, visible 5 and total 15 gives
		// 15 >= 15, while an empty list with total 0 never triggers.
		if (firstVisibleItem + visibleItemCount  >= totalItemCount && totalItemCount > 0) {
			// End has been reached
			if (!mFlagLoading) {
				mFlagLoading = true;

				if(mCurrentTab == TAB_FACEBOOK_TAG)
				{
					mFacebookFeedFragment.showLoadingFooter();
					mFacebookFeeder.loadMore();
				}
				else
				{
					mTwitterFeedFragment.showLoadingFooter();
					mTwitterFeeder.loadMore();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
