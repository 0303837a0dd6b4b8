/*
 * Shows a list of tweets and opens a tapped tweet in an InnerBrowserFragment placed in the details
 * container. Before use the host sets the scroll listener, footer view, status URL base and
 * fragment manager. updateFeedList builds the adapter and adds the loading footer on the first
 * call, and on later calls removes the footer and refreshes the list. The adapter draws each
 * Status into a recycled row through a ViewHolder kept in the row's tag.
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

import java.util.Date;
import java.util.List;

import twitter4j.Status;
import twitter4j.util.TimeSpanConverter;

public class TwitterFeedFragment extends SherlockListFragment {
    private String mTwitterStatusUrl;
    static final String TWITTER_PREFERENCES = "twitter_preferences";

    private View mFooter;
    private TwitterFeedAdapter mTwitterFeedAdapter;
    /**
     * Holds the list last passed to updateFeedList; onListItemClick and getView index into it by
     * position.
     */
    public List<Status> mTwitterFeedList;
    private AbsListView.OnScrollListener mScrollListener;
    private InnerBrowserFragment mBrowserFragment;
    /**
     * The same id as the details container, passed to the activity so it knows the details
     * fragment is showing.
     */
    public static final int TWITTER_DETAILS_INDEX = R.id.twitterDetailsFeed;
    /**
     * Public and used without a check in onListItemClick, so the host must set it before any row
     * is tapped.
     */
    public FragmentManager mFragmentManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance and its fields across configuration changes; the browser fragment
        // reference is reset each time the activity is created.
        this.setRetainInstance(true);
        mBrowserFragment = null;
        // Installs whatever setOnScrollListener stored before this point; if nothing was set, null
        // is installed.
        getListView().setOnScrollListener(mScrollListener);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Status base plus tweet id, e.g. ".../name/status/" and id 123 give
        // ".../name/status/123".
        String url = mTwitterStatusUrl + String.valueOf(mTwitterFeedList.get(position).getId());
        mBrowserFragment = new InnerBrowserFragment();
        mBrowserFragment.setUrl(url);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.twitterDetailsFeed, mBrowserFragment);
        transaction.commit();
        ((SocialFeedActivity)getActivity()).setCurrentTwitterFragment(TWITTER_DETAILS_INDEX);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    public void setFooterView(View footerView) {
        mFooter = footerView;
    }

    /**
     * The adapter keeps the list given on the first call, so later calls show new items only when
     * feedList is that same list object, filled in place.
     */
    public void updateFeedList(List<Status> feedList) {
        mTwitterFeedList = feedList;

        if(mTwitterFeedAdapter == null){
            mTwitterFeedAdapter = new TwitterFeedAdapter(getActivity(),
                    R.layout.twitter_feed_item, feedList);

            // The footer is added before setListAdapter, the order ListView needs on older
            // platform versions.
            getListView().addFooterView(mFooter, null, false);
            setListAdapter(mTwitterFeedAdapter);
            mTwitterFeedAdapter.notifyDataSetChanged();
        } else{
            try {
                // Hides the loading footer once data has arrived; showLoadingFooter adds it back
                // before the next load.
                getListView().removeFooterView(mFooter);
            } catch (Exception e) {
                // just ignoring adapter exception
            }
            mTwitterFeedAdapter.notifyDataSetChanged();
        }

    }

    public void showLoadingFooter() {
        getListView().addFooterView(mFooter, null, false);
    }

    public void setTwitterStatusUrl(String twitterStatusUrl) {
        mTwitterStatusUrl = twitterStatusUrl;
    }

    public class TwitterFeedAdapter extends ArrayAdapter<Status> {

        private Context mAdapterContext;
        private LayoutInflater mInflater;

        public TwitterFeedAdapter(Context context, int textViewResourceId,
                                  List<Status> objects) {
            // ArrayAdapter counts rows from this list, the same object stored in mTwitterFeedList.
            super(context, textViewResourceId, objects);
            mAdapterContext = context;
            mInflater = (LayoutInflater) mAdapterContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Notify user that loading issue may occur.
            setEmptyText(getResources().getString(R.string.twitter_loading_error));
        }

        /**
         * Caches the row's child views so a recycled row skips findViewById.
         */
        public class ViewHolder {
            public TextView messageText;
            public ImageView postImage;
            public ImageView fromPicture;
            public TextView fromName;
            public TextView screenName;
            public TextView timeAgo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means no row can be reused, so one is inflated and its holder is
            // built once and stored in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.twitter_feed_item, null);

                viewHolder = new ViewHolder();

                viewHolder.messageText = (TextView) convertView
                        .findViewById(R.id.txtFeedMessage);

                viewHolder.postImage = (ImageView) convertView
                        .findViewById(R.id.postImage);

                viewHolder.fromPicture = (ImageView) convertView
                        .findViewById(R.id.imgFromPicture);

                viewHolder.fromName = (TextView) convertView
                        .findViewById(R.id.txtFromName);

                viewHolder.screenName = (TextView) convertView
                        .findViewById(R.id.txtScreenName);

                viewHolder.timeAgo = (TextView) convertView
                        .findViewById(R.id.txtTimeAgo);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String message = mTwitterFeedList.get(position).getText();
            viewHolder.messageText.setText(message);

            // Takes the first media entity of type "photo"; later photos and other media types are
            // ignored.
            String imageUrl = null;
            for (int i = 0; i < mTwitterFeedList.get(position).getMediaEntities().length; i++) {
                if (mTwitterFeedList.get(position).getMediaEntities()[i].getType().equals("photo")) {
                    imageUrl = mTwitterFeedList.get(position).getMediaEntities()[i].getMediaURL();
                    break;
                }
            }

            if (imageUrl != null) {
                viewHolder.postImage.setVisibility(View.VISIBLE);
                UrlImageViewHelper.setUrlDrawable(viewHolder.postImage, imageUrl);
            } else {
                // Hidden so a recycled row does not show the image left from the tweet it showed
                // before.
                viewHolder.postImage.setVisibility(View.GONE);
            }

            String userImageUrl = mTwitterFeedList.get(position).getUser().getProfileImageURL();
            UrlImageViewHelper.setUrlDrawable(viewHolder.fromPicture, userImageUrl);

            viewHolder.fromName.setText(mTwitterFeedList.get(position).getUser().getName());
            // Screen name "name" is shown as "@name".
            viewHolder.screenName.setText("@" + mTwitterFeedList.get(position).getUser().getScreenName());

            viewHolder.timeAgo.setText(toTwitterTimeAgo(mTwitterFeedList.get(position).getCreatedAt()));

            return convertView;
        }

        /**
         * Uses twitter4j's TimeSpanConverter to turn the creation time into a relative span; a new
         * converter is made on each call.
         */
        private String toTwitterTimeAgo(Date created_at) {
            TimeSpanConverter spanConverter = new TimeSpanConverter();
            return spanConverter.toTimeSpanString(created_at);
        }
    }
}
