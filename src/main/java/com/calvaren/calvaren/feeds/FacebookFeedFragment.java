/*
 * Shows a Facebook feed as a list, where the activity pushes each fetched FacebookFeed through
 * updateFeedList and toggles a shared loading footer via showLoadingFooter. Clicking a post opens
 * an InnerBrowserFragment on that post's page in the details container and tells
 * SocialFeedActivity to show it. The inner adapter draws each row through a view holder, choosing
 * message or story text, an optional picture, the feed owner's photo and a relative time from
 * FacebookTimeSpanConverter. The adapter reads every row from mFacebookFeed, so that field must be
 * set before the list draws.
 */
package com.calvaren.calvaren.feeds;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.calvaren.calvaren.InnerBrowserFragment;
import com.calvaren.calvaren.R;
import com.calvaren.calvaren.SocialFeedActivity;
import com.calvaren.calvaren.feeds.FacebookFeedReader.FacebookFeed;
import com.calvaren.calvaren.feeds.FacebookFeedReader.FacebookFeed.FacebookPost;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FacebookFeedFragment extends SherlockListFragment {

	//index of the post's details in the fragment
	public static final int FACEBOOK_DETAILS_INDEX = R.id.facebookDetailsFeed;

	/**
	 * Set by setOnScrollListener and attached only in onActivityCreated, so it must be set before
	 * then.
	 */
	private AbsListView.OnScrollListener mScrollListener;
	/**
	 * A public field the activity assigns directly; onListItemClick uses it, so it must be set
	 * before any click.
	 */
	public FragmentManager mFragmentManager;
	
	private FacebookFeedAdapter mFacebookFeedAdapter;
	private FacebookFeed mFacebookFeed;
	private InnerBrowserFragment mBrowserFragment;
	private View mFooter;
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// Keeps this fragment instance, with its adapter and feed, when the activity is recreated.
		setRetainInstance(true);
		
		mBrowserFragment = null;

		getListView().setOnScrollListener(mScrollListener);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Post ids are split at "_" and the second part is kept, so "123_456" gives "456", and an
		// id without "_" throws. The footer is added as not selectable, so position indexes
		// mFacebookFeed.data, and the URL is the post URL prefix plus this id.
		String postId = mFacebookFeed.data.get(position).id.split("_")[1];

		mBrowserFragment = new InnerBrowserFragment();
		mBrowserFragment.setUrl(mFacebookFeed.getPostUrl() + postId);

		// The browser replaces whatever the details container held, and the activity then shows
		// that container and hides the list.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.facebookDetailsFeed, mBrowserFragment);
		transaction.commit();

		((SocialFeedActivity) getActivity()).setCurrentFacebookFragment(FACEBOOK_DETAILS_INDEX);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	/**
	 * Assigns the footer to this fragment
	 * @param footer
	 */
	public void setFooterView(View footer) {
		mFooter = footer;
	}

	/**
	 * The first call builds the adapter over this feed's data list and adds the footer before
	 * setListAdapter, as older ListView versions require. Later calls only remove the footer,
	 * ignoring failure when it is absent, and notify the adapter so rows are redrawn from
	 * mFacebookFeed.
	 */
	public void updateFeedList(FacebookFeed updatedFeed) {
		mFacebookFeed = updatedFeed;

		if(mFacebookFeedAdapter == null)
		{
			mFacebookFeedAdapter = new FacebookFeedAdapter(getActivity(), R.layout.facebook_feed_item, updatedFeed.data);
			getListView().addFooterView(mFooter, null, false);
			setListAdapter(mFacebookFeedAdapter);
			mFacebookFeedAdapter.notifyDataSetChanged();
		}
		else
		{
			try {
				getListView().removeFooterView(mFooter);
			} catch(Exception ex) { }
			
			mFacebookFeedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs the adapter, so it only works after updateFeedList has run once; the activity calls it
	 * only when mFlagLoading is false, which first happens after that call.
	 */
	public void showLoadingFooter() {
		getListView().addFooterView(mFooter, null, false);

		mFacebookFeedAdapter.notifyDataSetChanged();
	}

	public void setFragmentManager(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public class FacebookFeedAdapter extends ArrayAdapter<FacebookPost> {
		private LayoutInflater mInflater;

		/**
		 * Sets the fragment's empty text and pads the list's empty view, so the list view must
		 * already exist when the adapter is built.
		 */
		public FacebookFeedAdapter(Context context, int resource, List<FacebookPost> data) {
			super(context, resource, data);

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setEmptyText(getResources().getString(R.string.facebook_loading_error));
			getListView().getEmptyView().setPadding(50, 0, 50, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and their child views cached in a ViewHolder tag, and
			// recycled rows reuse the cached views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.facebook_feed_item, null);
				holder = new ViewHolder();

				holder.messageText = (TextView) convertView.findViewById(R.id.txtFeedMessage);
				holder.postImage = (ImageView) convertView.findViewById(R.id.postImage);
				holder.fromPicture = (ImageView) convertView.findViewById(R.id.imgFromPicture);
				holder.fromName = (TextView) convertView.findViewById(R.id.txtFromName);
				holder.timeAgo = (TextView) convertView.findViewById(R.id.txtFooterText);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			String message;

			// Posts without a message show their story text instead.
			if (mFacebookFeed.data.get(position).message == null)
				message = mFacebookFeed.data.get(position).story;
			else
				message = mFacebookFeed.data.get(position).message;

			holder.messageText.setText(message);

			// Rows without a picture hide the image view, so a recycled row does not keep an
			// earlier picture; post_image is shown while the picture loads.
			if (mFacebookFeed.data.get(position).getPicture() != null) {
				holder.postImage.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(holder.postImage, 
						mFacebookFeed.data.get(position).getPicture(), R.drawable.post_image);
			}
			else {
				holder.postImage.setVisibility(View.GONE);
			}

			// Every row shows the feed owner's photo, not a photo of each post's author.
			UrlImageViewHelper.setUrlDrawable(holder.fromPicture, mFacebookFeed.feedOwner.photoUrl());

			holder.fromName.setText(mFacebookFeed.data.get(position).from.name);

			Date created_at = mFacebookFeed.data.get(position).created_at();

			// A missing creation time sets the time text to empty, clearing any value left by a
			// recycled row.
			if(created_at != null)
				holder.timeAgo.setText(toFacebookTimeAgo(created_at));
			else
				holder.timeAgo.setText("");

			return convertView;
		}

		public class ViewHolder {
			public TextView messageText;
			public ImageView postImage;
			public ImageView fromPicture;
			public TextView fromName;
			public TextView timeAgo;
		}

		private String toFacebookTimeAgo(Date created_at) {
			// A new converter, with its formats, is built for each row drawn.
			FacebookTimeSpanConverter fbConverter = new FacebookTimeSpanConverter();

			return fbConverter.toTimeSpanString(created_at);
		}

		public final class FacebookTimeSpanConverter {
			final private int N_SECONDS_AGO = 1;
			final private int A_MINUTE_AGO = 2;
			final private int N_MINUTES_AGO = 3;
			final private int AN_HOUR_AGO = 4;
			final private int N_HOURS_AGO = 5;
			final private int NOW = 0;

			/**
			 * Indexed by the six constants above, 0 to 5.
			 */
			private final MessageFormat[] formats = new MessageFormat[6];
			final private int ONE_DAY_IN_SECONDS = 60 * 60 * 24;
			/**
			 * Thirty days, 2,592,000 seconds, is where the year is added to the date.
			 */
			final private int ONE_MONTH_IN_SECONDS = 60 * 60 * 24 * 30;
			final private int ONE_HOUR_IN_SECONDS = 60 * 60;
			
			private final SimpleDateFormat dateMonth;
			private final SimpleDateFormat dateMonthYear;

			public FacebookTimeSpanConverter() {
				formats[NOW] = new MessageFormat("now");
				formats[N_SECONDS_AGO] = new MessageFormat("{0} seconds ago");
				formats[A_MINUTE_AGO] = new MessageFormat("1 minute ago");
				formats[N_MINUTES_AGO] = new MessageFormat("{0} minutes ago");
				formats[AN_HOUR_AGO] = new MessageFormat("1 hour ago");
				formats[N_HOURS_AGO] = new MessageFormat("{0} hours ago");

				// English month names are used whatever the device locale.
				dateMonth = new SimpleDateFormat("MMMM d", Locale.ENGLISH);
				dateMonthYear = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
			}

			/**
			 * Returns a {@link String} that most closely describes the time difference between
			 * the current system time and date.
			 * 
			 * @param date The past date to get the difference.
			 * @return {@link String} representing a friendly time span.
			 */
			public String toTimeSpanString(Date date) {
				return toTimeSpanString(date.getTime());
			}

			/**
			 * Returns a {@link String} that most closely describes the time difference between
			 * the current system time and the given time.
			 * 
			 * @param milliseconds The past time, in milliseconds, to get the difference.
			 * @return {@link String} representing a friendly time span.
			 */
			public String toTimeSpanString(long milliseconds) {
				// A date in the future gives a negative delta and falls to "now"; a difference
				// beyond the int range wraps on the cast.
				int deltaInSeconds = (int) (( System.currentTimeMillis() - milliseconds ) / 1000);

				// From one day back the date is shown as month and day, with the year added from
				// 30 days on; shorter spans go to the seconds-based overload.
				if (deltaInSeconds >= ONE_DAY_IN_SECONDS)
				{
					if(deltaInSeconds >= ONE_MONTH_IN_SECONDS) {
						return dateMonthYear.format(new Date(milliseconds));
					}
					else {
						return dateMonth.format(new Date(milliseconds));
					}
				}
				
				return toTimeSpanString(deltaInSeconds);
			}

			private String toTimeSpanString(int deltaInSeconds) {
				String timeString;

				// Up to 1 s is "now", under 60 s counts seconds, under 45 minutes counts whole
				// minutes (150 s gives "2 minutes ago"), and under 105 minutes gives "1 hour ago".
				if (deltaInSeconds <= 1) {
					timeString = formats[NOW].format(null);
				}
				else if (deltaInSeconds < 60) {
					timeString = formats[N_SECONDS_AGO].format(new Object[] { deltaInSeconds });
				}
				else if (deltaInSeconds < 45 * 60) {
					int minutes = deltaInSeconds / 60;
					timeString = (minutes == 1) ? formats[A_MINUTE_AGO].format(null) : formats[N_MINUTES_AGO].format(new Object[] { minutes });
				}
				else if (deltaInSeconds < 105 * 60) {
					timeString = formats[AN_HOUR_AGO].format(null);
				}
				else {
					// Hours are rounded by adding 15 minutes: 6,300 s gives (6,300 + 900) / 3,600
					// = 2, and 9,900 s gives 10,800 / 3,600 = 3; the caller keeps the input under
					// one day.
					int hours = (deltaInSeconds + 60 * 15) / (ONE_HOUR_IN_SECONDS);
					timeString = formats[N_HOURS_AGO].format(new Object[] { hours });
				}

				return timeString;
			}
		}
	}
}
