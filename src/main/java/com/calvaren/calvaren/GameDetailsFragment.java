/*
 * Shows one game's image, name and instructions, and sets the activity title to the game's name.
 * The game must be passed in through setCurrentGame before the view is created, because both
 * onCreateView and onResume read mCurrentGame. onCreateView binds the views and hides the
 * activity's games footer, and onResume fills the views.
 */
package com.calvaren.calvaren;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GameDetailsFragment extends SherlockFragment {

	private ImageView mGameImage;
	private TextView mGameDescription;
	private TextView mGameName;
	private GameListFragment.Game mCurrentGame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps this instance, with its game, when the activity is recreated on rotation.
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.fragment_game_details, container,
				false);
		mGameImage = (ImageView) v.findViewById(R.id.imgGameImage);
		mGameDescription = (TextView) v.findViewById(R.id.txtGameDescription);
		mGameName = (TextView) v.findViewById(R.id.txtGameName);
		try {
			((RedRoofActivity) getActivity()).setCustomTitle(URLDecoder.decode(
					mCurrentGame.name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// hide the games footer
		getActivity().findViewById(R.id.imgGamesFooter).setVisibility(View.GONE);
		return v;
	}

	public void setCurrentGame(GameListFragment.Game currentGame) {

		this.mCurrentGame = currentGame;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The image field is a drawable resource name that is looked up at run time; getIdentifier
		// returns 0 when no drawable has that name.
		mGameImage.setImageResource(getResources().
		getIdentifier(mCurrentGame.image, "drawable",
				getActivity().getPackageName()));
		try {
			// Names and instructions are stored URL-encoded, so "+" turns into a space and "%XX"
			// sequences are decoded as UTF-8 bytes, e.g. "Road%20Bingo" becomes "Road Bingo".
			mGameName.setText(URLDecoder.decode(mCurrentGame.name, "UTF-8"));
			mGameDescription.setText(URLDecoder.decode(
					mCurrentGame.instructions, "UTF-8"));
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
