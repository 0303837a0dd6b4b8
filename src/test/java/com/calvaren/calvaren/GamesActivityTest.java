/*
 * Robolectric tests of the road-trip games screen. They cover reaching it from the home screen,
 * its three-game list, and tapping a game to show its name, title, description and image with the
 * footer hidden. Up must return to the list with the footer shown again. The shared helper polls
 * the list fragment because its adapter is filled only after main-looper work runs. The second
 * test checks that an opened game survives both a stop/restart and a full recreation.
 */
package com.calvaren.calvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest {

	/**
	 * Polls at most 100 times, 20 ms apart (about two seconds), idling the main looper each pass
	 * so posted work can set the fragment's adapter. It returns the list view even if no adapter
	 * arrived and leaves the failure to the caller's assertions.
	 */
	static ListView waitForList(GamesActivity games) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		GameListFragment list = (GameListFragment) games.getSupportFragmentManager().findFragmentById(R.id.fragmentGameList);
		for (int i = 0; i < 100 && list.getListAdapter() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list.getListView();
	}

	@Test
	public void tapShowsDecodedGameAndUpReturnsToList() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btTravelGames).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		GamesActivity games = Robolectric.buildActivity(GamesActivity.class, intent).setup().get();

		ListView list = waitForList(games);
		assertEquals(3, list.getAdapter().getCount());
		// Row views exist only once populateItems lays them out, so getChildAt can then reach row
		// 0.
		shadowOf(list).populateItems();
		assertEquals("License Plates", ((TextView) list.getChildAt(0).findViewById(R.id.txtGameName)).getText().toString());

		// Position 1 is the second game, which the assertions expect to be I Spy.
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("I Spy", ((TextView) games.findViewById(R.id.txtGameName)).getText().toString());
		assertEquals("I Spy", ((TextView) games.findViewById(R.id.actionBarTitle)).getText().toString());
		assertTrue(((TextView) games.findViewById(R.id.txtGameDescription)).getText().toString()
				.startsWith("One player picks something everyone can see and says \"I spy"));
		ImageView image = (ImageView) games.findViewById(R.id.imgGameImage);
		assertEquals(R.drawable.game_i_spy, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, games.findViewById(R.id.imgGamesFooter).getVisibility());

		shadowOf(games).clickMenuItem(android.R.id.home);
		list = waitForList(games);
		assertEquals(View.VISIBLE, games.findViewById(R.id.imgGamesFooter).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Road Trip Games", ((TextView) games.findViewById(R.id.actionBarTitle)).getText().toString());
	}

	@Test
	public void openGameStaysAfterLeavingAndRotating() throws Exception {
		ActivityController<GamesActivity> controller = Robolectric.buildActivity(GamesActivity.class).setup();
		shadowOf(waitForList(controller.get())).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();

		// A full stop and restart without recreation; the game opened at position 2 must still be
		// shown.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Twenty Questions", ((TextView) controller.get().findViewById(R.id.txtGameName)).getText().toString());

		// recreate builds a new activity instance, so every later lookup must go through
		// controller.get() again.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		GamesActivity games = controller.get();
		assertEquals("Twenty Questions", ((TextView) games.findViewById(R.id.txtGameName)).getText().toString());
		assertEquals(View.GONE, games.findViewById(R.id.imgGamesFooter).getVisibility());

		shadowOf(games).clickMenuItem(android.R.id.home);
		assertEquals(3, waitForList(games).getAdapter().getCount());
		assertEquals(View.VISIBLE, games.findViewById(R.id.imgGamesFooter).getVisibility());
	}
}
