/*
 * Loads a user's tweets page by page through twitter4j with application-only OAuth2. The bearer
 * token is cached in private SharedPreferences and fetched again when the cache is empty or a
 * request is refused with 401. loadMore raises the page number and runs a RequestTask. Its
 * onPostExecute lowers the number again on failure or stop, appends non-reply tweets to one shared
 * list and calls the listener. setTwitterName must come before the first load.
 */
package com.calvaren.calvaren.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFeedReader {
    /**
     * Created once and only appended to, so getItems hands the fragment the same object that later
     * loads fill.
     */
    public List<twitter4j.Status> mTwitterFeedList;
    /**
     * Starts at 0 and loadMore raises it before each request, so the first request asks for page
     * 1.
     */
    private int mCurrentPage;
    private String TWITTER_URL = "http://mobile.twitter.com/";
    private boolean mSearchStopped = false;
    private FacebookFeedReader.SocialFeedListener mFeedListener;
    private Twitter mTwitter;
    private OAuth2Token mBearerToken;
    private TwitterFactory mTwitterFactory;
    private String apiKey;
    private String apiSecret;
    /**
     * Filled by isNeededTwitterAuth from the cache and used to rebuild the token without a network
     * call.
     */
    private String mBearerAccesstoken;
    private String mBearerTokenType;

    /**
     * The same preferences name as TWITTER_PREFERENCES in TwitterFeedFragment.
     */
    static final String TWITTER_BEARER_ACCESS_TOKEN = "bearerAccessToken";
    static final String TWITTER_BEARER_TOKEN_TYPE = "bearerTokenType";
    static final String TWITTER_PREFERENCES = "twitter_preferences";

    private String mTwitterName;
    private Context mContext;

    public TwitterFeedReader(Context context, String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.mContext = context;

        mTwitterFeedList = new ArrayList<twitter4j.Status>();

        // Application Only Authentication
        initializeTwitter();
    }

    private void initializeTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setUseSSL(true);
        builder.setApplicationOnlyAuthEnabled(true);
        builder.setOAuthConsumerKey(apiKey);
        builder.setOAuthConsumerSecret(apiSecret);

        Configuration configuration = builder.build();

        mTwitterFactory = new TwitterFactory(configuration);
        mTwitter = mTwitterFactory.getInstance();

        mCurrentPage = 0;
    }

    /**
     * Loads the cached values into fields as a side effect; if either is missing (the default is
     * ""), a new token is fetched, so a half-written cache is not used.
     */
    private boolean isNeededTwitterAuth() {
        SharedPreferences settings = mContext.getSharedPreferences(
                TWITTER_PREFERENCES, Context.MODE_PRIVATE);

        mBearerAccesstoken = settings.getString(TWITTER_BEARER_ACCESS_TOKEN, "");
        mBearerTokenType = settings.getString(TWITTER_BEARER_TOKEN_TYPE, "");

        if (mBearerAccesstoken.length() == 0 || mBearerTokenType.length() == 0) {
            return true;
        }

        return false;
    }

    public void setTwitterName(String twitterName) {
        this.mTwitterName = twitterName;
        TWITTER_URL = TWITTER_URL + twitterName + "/status/";
    }

    public String getStatusUrl() {
        return TWITTER_URL;
    }

    public int getItemsCount() {
        return mTwitterFeedList == null ? 0 : mTwitterFeedList.size();
    }

    public List<twitter4j.Status> getItems() {
        return mTwitterFeedList;
    }

    public void setFeedListener(FacebookFeedReader.SocialFeedListener feedListener) {
        mFeedListener = feedListener;
    }

    /**
     * If page 3 fails, onPostExecute lowers the counter back to 2, so the next call asks for page
     * 3 again.
     */
    public void loadMore() {
        mSearchStopped = false;
        mCurrentPage++;
        new RequestTask().execute();
    }

    public void stop() {
        mSearchStopped = true;
    }

    class RequestTask extends AsyncTask<Void, Void, List<twitter4j.Status>> {
        @Override
        protected List<twitter4j.Status> doInBackground(Void... url) {
            List<twitter4j.Status> statuses = null;

            try {
                if (isNeededTwitterAuth()) {
                    // A network request; the token is then written to the cache with a blocking
                    // commit, which is fine on this background thread.
                    mBearerToken = mTwitter.getOAuth2Token();

                    SharedPreferences appSettings = mContext.getSharedPreferences(
                            TWITTER_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = appSettings.edit();
                    prefEditor.putString(TWITTER_BEARER_ACCESS_TOKEN, mBearerToken.getAccessToken());
                    prefEditor.putString(TWITTER_BEARER_TOKEN_TYPE, mBearerToken.getTokenType());
                    prefEditor.commit();
                } else {
                    // The constructor takes the token type first, then the access token.
                    mBearerToken = new OAuth2Token(mBearerTokenType, mBearerAccesstoken);
                }

                mTwitter.setOAuth2Token(mBearerToken);
                // Needs mTwitterName to be set and the token installed on the line above.
                statuses = mTwitter.getUserTimeline(mTwitterName, new Paging(mCurrentPage));
            } catch (TwitterException ex) {
                // A refused bearer token is forgotten, so the next load fetches a new one.
                if (ex.getStatusCode() == 401) {
                    mTwitter.setOAuth2Token(null);
                    mContext.getSharedPreferences(TWITTER_PREFERENCES, Context.MODE_PRIVATE).edit()
                            .remove(TWITTER_BEARER_ACCESS_TOKEN).remove(TWITTER_BEARER_TOKEN_TYPE).commit();
                }
            }

            // Null after any TwitterException, and onPostExecute treats that as a failed page.
            return statuses;
        }

        @Override
        protected void onPostExecute(List<twitter4j.Status> statuses) {
            super.onPostExecute(statuses);
            // A page that failed, or that is dropped after stop(), is asked for again by the next
            // loadMore.
            if (mSearchStopped || statuses == null) {
                mCurrentPage--;
            }
            if (!mSearchStopped) {
                if (statuses != null) {
                    // Tweets with an in-reply-to screen name are dropped, so a page of 20 with 4
                    // replies adds 16.
                    for (int i = 0; i < statuses.size(); i++) {
                        if (statuses.get(i).getInReplyToScreenName() == null) { // Excluding the replies
                            mTwitterFeedList.add(statuses.get(i));
                        }
                    }
                }
                // Called even after a failed request with the list unchanged, and without a null
                // check, so the listener must be set before the first load.
                mFeedListener.onFeedLoaded();
            }
        }
    }
}
