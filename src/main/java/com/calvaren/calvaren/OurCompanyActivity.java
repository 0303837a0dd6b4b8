/*
 * Shows company information in three action-bar tabs, each loading bundled HTML assets into
 * WebViews below a header image that changes with the content. The pet-policy and about-us tabs
 * load one page each; the reservation tab shows a menu whose three entries open their own pages
 * and raise mNavigationDeep, so Back or an options item returns to the menu instead of leaving the
 * screen. Every WebView is hidden on each switch and is shown again only when its page finishes
 * loading.
 */
package com.calvaren.calvaren;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class OurCompanyActivity extends RedRoofActivity implements ActionBar.TabListener {

	/**
	 * Depth below the reservation menu: 0 at tab level or on the menu, raised by each menu entry
	 * and lowered by Back or by any options item, which then return to the menu.
	 */
	private int mNavigationDeep;
	private WebView mPetPolicyText;	
	private WebView mAboutUsText;
	private WebView mGroupText;
	private WebView mCancellationText;
	private WebView mAdvancedPurchaseText;
	private ImageView mContentImage;
	private ScrollView mContentScroll;
	private final int TAB_PET_POLICY_TAG = 0;
	private final int TAB_ABOUT_US_TAG = 1;
	private final int TAB_RESERVATION_POLICY_TAG = 2;
	int mSelectedTabTag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_our_company);
		mPetPolicyText = (WebView)findViewById(R.id.txtPetPolicyText);
		// Every WebView shares webViewClient, which makes a view visible only when its page
		// finishes loading.
		mPetPolicyText.setWebViewClient(webViewClient);
		mAboutUsText = (WebView)findViewById(R.id.txtAboutUsText);
		mAboutUsText.setWebViewClient(webViewClient);
		mGroupText = (WebView)findViewById(R.id.txtReservationGroupText);
		mGroupText.setWebViewClient(webViewClient);
		mCancellationText = (WebView)findViewById(R.id.txtReservationCancellationText);
		mCancellationText.setWebViewClient(webViewClient);
		mAdvancedPurchaseText = (WebView)findViewById(R.id.txtAdvancedPurchaseText);
		mAdvancedPurchaseText.setWebViewClient(webViewClient);
		mContentImage = ((ImageView)findViewById(R.id.imgOurCompanyImage)); 
		mContentScroll = ((ScrollView)findViewById(R.id.scrollOurCompany)); 
		setCustomTitle(R.string.title_activity_our_company);
		// Tabs are added with this activity as listener; the first tab added becomes selected, so
		// onTabSelected loads the pet-policy content with no further call.
		addTabs(getSupportActionBar());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		int selectedTab = TAB_PET_POLICY_TAG;
		try{
			// Tags are the Integers set in addTabs, read back through toString; for example tag 2
			// becomes "2" and then the reservation tab, while a missing or non-numeric tag keeps
			// the pet-policy default.
			selectedTab = Integer.parseInt(tab.getTag().toString());
		}catch(Exception e){
			
		}
		changeContent(selectedTab);
		// If fullScroll reports false, smoothScrollTo(0, 0) still moves the scroll view to the top
		// of the new content.
		if(!mContentScroll.fullScroll(ScrollView.FOCUS_UP))
			mContentScroll.smoothScrollTo(0, 0);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction arg1) {

	}

	private void changeContent(int selectedTab){
		// Switching tabs always leaves any reservation sub-page, so the depth goes back to 0
		// before the content is rebuilt.
		mNavigationDeep = 0;
		switch(selectedTab){
		case TAB_PET_POLICY_TAG:
			changeToStandardLayout();
			// All WebViews are hidden before loading; the loaded one reappears from
			// onPageFinished.
			hideThemAll();
			mPetPolicyText.loadUrl("file:///android_asset/our_company_pet_policy.html");
			SetContentImage(R.drawable.rri_pet_policy);
			// The image was made focusable in SetContentImage, so it can take focus here.
			mContentImage.requestFocus();
			break;

		case TAB_ABOUT_US_TAG:
			changeToStandardLayout();
			hideThemAll();
			mAboutUsText.loadUrl("file:///android_asset/our_company_about_us.html");
			SetContentImage(R.drawable.rri_hotel);
			mContentImage.requestFocus();
			break;

		case TAB_RESERVATION_POLICY_TAG:
			SetContentImage(R.drawable.rri_hotel_room_3);
			// The reservation tab shows a menu rather than a page; changeToReservationLayout hides
			// the WebViews itself.
			changeToReservationLayout();
			mContentImage.requestFocus();
			break;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		// Any item, not only home, steps back from a reservation sub-page to the menu while the
		// depth is above zero.
		if(mNavigationDeep>0){
			mNavigationDeep--;
			changeToReservationLayout();
			handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	public void onBackPressed() {
		if(mNavigationDeep>0){
			mNavigationDeep--;
			changeToReservationLayout();
		}
		else
			super.onBackPressed();
	}

	private void changeToReservationLayout(){
		
		hideThemAll();
		SetContentImage(R.drawable.rri_hotel_room_3);
		findViewById(R.id.reservationPolicyLayout).setVisibility(View.VISIBLE);
		
		// Listeners are set again on each call; setOnClickListener replaces the earlier one, so
		// repeated calls leave one handler per entry.
		findViewById(R.id.txtGroupPolicy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each entry deepens navigation by one, hides the menu and the WebViews, and loads
				// its own page with its own image.
				mNavigationDeep++;
				changeToStandardLayout();
				hideThemAll();
				mGroupText.loadUrl("file:///android_asset/our_company_reservation_group.html");
				SetContentImage(R.drawable.rri_patio);
			}
		});

		findViewById(R.id.txtCancellationPolicy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNavigationDeep++;
				changeToStandardLayout();
				hideThemAll();
				mCancellationText.loadUrl("file:///android_asset/our_company_cancellation.html");
				SetContentImage(R.drawable.rri_cancellation_policy);
			}
		});

		findViewById(R.id.btAdvancedPolicy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNavigationDeep++;
				changeToStandardLayout();
				hideThemAll();
				mAdvancedPurchaseText.loadUrl("file:///android_asset/our_company_reservation_advanced.html");
				SetContentImage(R.drawable.rri_hotel_room_1);
			}
		});

	}

	private void changeToStandardLayout(){
		findViewById(R.id.reservationPolicyLayout).setVisibility(View.GONE);
	}

	private void hideThemAll(){
		findViewById(R.id.txtAdvancedPurchaseText).setVisibility(View.GONE);
		findViewById(R.id.txtPetPolicyText).setVisibility(View.GONE);
		findViewById(R.id.txtAboutUsText).setVisibility(View.GONE);
		findViewById(R.id.txtReservationGroupText).setVisibility(View.GONE);
		findViewById(R.id.txtReservationCancellationText).setVisibility(View.GONE);
	}
	
	/**
	 * Being focusable in touch mode lets requestFocus succeed while the device is in touch mode.
	 */
	private void SetContentImage(int resourceId){
		mContentImage.setImageResource(resourceId);
		mContentImage.setFocusable(true);
	    mContentImage.setFocusableInTouchMode(true);
	}
	
	private void addTabs(ActionBar actionBar){
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab petPolicyTab = actionBar.newTab();
		petPolicyTab.setTag(TAB_PET_POLICY_TAG);
		petPolicyTab.setText(R.string.our_company_pet_policy);
		petPolicyTab.setTabListener(this);
		actionBar.addTab(petPolicyTab);

		ActionBar.Tab aboutUsTab = actionBar.newTab();
		aboutUsTab.setTag(TAB_ABOUT_US_TAG);
		aboutUsTab.setText(R.string.our_company_about_us);
		aboutUsTab.setTabListener(this);
		actionBar.addTab(aboutUsTab);

		ActionBar.Tab reservationPolicyTab = actionBar.newTab();
		reservationPolicyTab.setTag(TAB_RESERVATION_POLICY_TAG);
		reservationPolicyTab.setText(R.string.our_company_reservation_policy);
		reservationPolicyTab.setTabListener(this);
		actionBar.addTab(reservationPolicyTab);
	}
	
	
	
	 /**
	  * Created as a field initializer, so it exists before onCreate hands it to the WebViews.
	  */
	 protected WebViewClient webViewClient = new WebViewClient(){
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	       }

	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            // Visibility is restored here; this is the only place in this class that shows a
	            // WebView again after hideThemAll.
	            view.setVisibility(View.VISIBLE);
	        }
	    };
}
