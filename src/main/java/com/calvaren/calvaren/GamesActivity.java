/*
 * Hosts the game list and game details fragments in one container under a custom title. Up/Home
 * pops the fragment back stack first, so from a game's details it goes back to the list. Only when
 * the back stack is empty does it fall through to the superclass.
 */
package com.calvaren.calvaren;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;

/**
 * The list fragment created in onCreate is put into the container on resume, unless the container
 * already shows the list or a game's details.
 */
public class GamesActivity extends RedRoofActivity {
	
	private GameListFragment mGameListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_games);
		super.onCreate(savedInstanceState);
		setCustomTitle(R.string.title_activity_road_trip);
		mGameListFragment = new GameListFragment();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // ActionBarSherlock's home id and the platform's home id share one branch, so Up works
            // whichever action bar supplies it.
            case R.id.abs__home: // Respond to the action bar's Up/Home button
            case android.R.id.home:
            FragmentManager fm = getSupportFragmentManager();
                            if (fm.getBackStackEntryCount() > 0) {
                            	fm.popBackStack();
                            } else {
                                super.onOptionsItemSelected(item);
                            }
            	// true is returned on both paths, even when the superclass handled the press.
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
            }
    }
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragmentGameList) != null) {
        	return;
        }
        
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // After a recreation the restored fragment is already in the container, so the early
        // return above skips this; otherwise the list made in onCreate is shown.
        fragmentTransaction.replace(R.id.fragmentGameList, mGameListFragment);
        fragmentTransaction.commit();
		
	}
}
