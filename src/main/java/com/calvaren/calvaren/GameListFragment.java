/*
 * Reads the game list as JSON from the "games.txt" asset with Gson on an AsyncTask, then shows
 * each game's URL-decoded name in a list. onActivityCreated starts the load, and onPostExecute
 * stores the result in mGameList and either creates the adapter or notifies the existing one.
 * Clicking a row builds a GameDetailsFragment for that game and swaps it into the same container
 * on the back stack, so Back returns to the list. Both getView and the click handler index
 * mGameList.games by position.
 */
package com.calvaren.calvaren;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class GameListFragment extends SherlockListFragment {

	static final String TWITTER_PREFERENCES = "twitter_preferences";
	private GameListAdapter mGameListAdapter;
	private Gson mGSON;
	public GameList mGameList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps mGameList and the adapter when the activity is recreated.
		setRetainInstance(true);

		((RedRoofActivity) getActivity())
				.setCustomTitle(R.string.title_activity_road_trip);

		// show the games footer
		getActivity().findViewById(R.id.imgGamesFooter)
				.setVisibility(View.VISIBLE);

		// Gson has to be created before loadGameList, because the loader's background thread reads
		// mGSON.
		mGSON = new Gson();

		loadGameList();

		// Remove the list's overscroll footer
		getListView().setOverscrollFooter(null);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		GameDetailsFragment detailsFragment = new GameDetailsFragment();
		// The position indexes mGameList.games, the same list that getView reads, so the clicked
		// row and the game that opens match.
		detailsFragment.setCurrentGame(mGameList.games.get(position));

		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.fragmentGameList, detailsFragment);
		// The entry has no name; popping it (Back, or Up in GamesActivity) restores the list.
		ft.addToBackStack(null);
		ft.commit();
	}

	/*
	 * Load the list of games from the local file.
	 */
	public void loadGameList() {

		GameListLoader loader = new GameListLoader();
		loader.execute();
	}

	/**
	 * Gson fills these classes by field name, so the asset must hold an object with a "games"
	 * array whose items have "name", "instructions" and "image". The name and instructions are
	 * URL-encoded text, and the image is a drawable name.
	 */
	public class GameList {

		public ArrayList<Game> games;
	}

	public class Game {

		public String name;
		public String instructions;
		public String image;
	}

	/*
	 * Loads the list of games from file.
	 */
	class GameListLoader extends AsyncTask<Void, Void, GameList> {

		@Override
		protected GameList doInBackground(Void... token) {

			InputStream is = null;
			try {
				is = getActivity().getAssets().open("games.txt");
			} catch (IOException e) {

				e.printStackTrace();
			}
			Reader reader = new InputStreamReader(is);

			// Gson reads the whole stream in one call; the reader is closed only after parsing.
			GameList gameList = mGSON.fromJson(reader, GameList.class);
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return gameList;

		}

		@Override
		protected void onPostExecute(GameList result) {

			super.onPostExecute(result);

			// onPostExecute runs on the main thread, so mGameList and the adapter are changed only
			// there.
			mGameList = result;
			// The first load builds the adapter over mGameList.games. Later loads only call
			// notifyDataSetChanged on the existing adapter.
			if (mGameListAdapter == null) {
				mGameListAdapter = new GameListAdapter(getActivity(), R.layout.game_list_item,
						mGameList.games);
				GameListFragment.this.setListAdapter(mGameListAdapter);
			} else {
				mGameListAdapter.notifyDataSetChanged();
			}
		}
	}

	public class GameListAdapter extends ArrayAdapter<Game> {
		
		/**
		 * The inflater comes from the activity when the adapter is built, which happens in
		 * onPostExecute.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public GameListAdapter(Context context, int textViewResourceId,
				List<Game> data) {

			super(context, textViewResourceId, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when there is no convertView, and its
			// TextView is cached in a ViewHolder in the tag, so findViewById runs once per row
			// view.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.game_list_item, null);
				holder = new ViewHolder();
				holder.gameName = (TextView) convertView.findViewById(R.id.txtGameName);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Game game = mGameList.games.get(position);

			try {
				// The name is stored URL-encoded and is decoded for display, as in
				// GameDetailsFragment.
				holder.gameName.setText(URLDecoder.decode(game.name, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return convertView;
		}
		
		public class ViewHolder {
			
			public TextView gameName;
		}
	}
}
