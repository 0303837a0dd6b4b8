/*
 * Base activity that puts a custom title view in the action bar and turns its home button into Up
 * navigation. Up goes to the activity class last given to setPreviousActivity, or to HomeActivity
 * if none was given. setCustomTitle works only after onCreate has found the title view.
 */
package com.calvaren.calvaren;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class RedRoofActivity extends SherlockFragmentActivity {
	
	ActionBar mActionBar;
	
	TextView mActionBarTitle;
	
	/**
	 * Static, so one value is shared by all instances for the life of the process.
	 */
	private static Class<?> mPreviousActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setupActionBar();
    }
	
	public static void setPreviousActivity(Class<?> pActivity) {
		mPreviousActivity = pActivity;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        boolean result;
        
        switch (item.getItemId()) {

	        /*
	         * Home Button
	         */
	        case android.R.id.home:
	        // Both the platform home id and the action bar library's own id lead here.
	        case R.id.abs__home:
	        	
	        	Class<?> targetActivity;
	        	
	        	if(mPreviousActivity == null) {
	        		targetActivity = HomeActivity.class;
	        	} else {
	        		
	        		targetActivity = mPreviousActivity;
	        	}
	        	
	            Intent intent = new Intent(this, targetActivity);
	            // CLEAR_TOP finishes the activities above an existing instance of the target
	            // instead of stacking a new one.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            result = true;
	            break;
	        
	    default:
	    	
	        result = super.onOptionsItemSelected(item);
        }
    
        return result;
    }
	private void setupActionBar() {
		
		mActionBar = getSupportActionBar();	
		
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(R.layout.action_bar);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setLogo(R.drawable.rri_header_logo);
		
		// The title view can be found only after setCustomView has put the custom layout in place.
		mActionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
	}
	
	protected void setCustomTitle(int titleId) {
		mActionBarTitle.setText(titleId);
	}
	
	protected void setCustomTitle(String title) {
		mActionBarTitle.setText(title);
	}
}
