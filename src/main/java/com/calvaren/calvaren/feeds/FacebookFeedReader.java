/*
 * Loads a Graph API page's posts in pages on a background task and gathers them into one
 * FacebookFeed. loadMore passes the stored next-page link, or nothing on the first call, to a
 * RequestTask. The task fetches the owner picture once, then either that link or a first page
 * built from a freshly fetched access token. onPostExecute, on the UI thread, appends posts that
 * have a status_type, replaces the paging link and calls the listener, unless stop was called
 * first. Worker and UI code share mFacebookFeed, mAccessToken and mSearchStopped.
 */
package com.calvaren.calvaren.feeds;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class FacebookFeedReader {
    private String FACEBOOK_URL = "https://facebook.com/";
    /**
     * Only onPostExecute checks this, so stop does not cancel a running request; its result is
     * thrown away when it arrives.
     */
    private boolean mSearchStopped = false;
    private String mFid;
    private SocialFeedListener mFeedListener;
    private FacebookFeed mFacebookFeed;
    private Gson mGSON = new Gson();
    private String mAccessToken;

    public FacebookFeedReader(String facebookId) {
        mFid = facebookId;
        FACEBOOK_URL = FACEBOOK_URL + mFid + "/posts/";
        mFacebookFeed = new FacebookFeed();
    }

    public int getItemsCount(){
        if (mFacebookFeed == null || mFacebookFeed.data == null) return 0;

        return mFacebookFeed.data.size();
    }

    /**
     * On the first call paging is null, so load runs the task with no argument and the token path
     * builds the first page URL.
     */
    public void loadMore(){
        mSearchStopped = false;
        load(mFacebookFeed.paging != null ? mFacebookFeed.paging.next : null);
    }

    /**
     * doInBackground tells the two cases apart by the length of its varargs: empty when no link
     * was given.
     */
    private void load(String pageUrl) {
        RequestTask feedTask = new RequestTask();
        if(pageUrl != null){
            feedTask.execute(pageUrl);
        } else {
            feedTask.execute();
        }
    }

    public void stop() {
        mSearchStopped = true;
    }

    class RequestTask extends AsyncTask<String, Void, FacebookFeed> {
        @Override
        protected FacebookFeed doInBackground(String... url) {
            // Starts as an empty feed so every exception path still returns a non-null feed whose
            // data list is empty.
            FacebookFeed response = new FacebookFeed();
            try {
                // getting Feed owner info
                if(mFacebookFeed.feedOwner == null){
                    // Runs only while feedOwner is null, so a reader fetches the owner picture
                    // once; a failure here skips the posts request and leaves feedOwner null for
                    // the next try.
                    URL feedOwnerUrl = new URL("https://graph.facebook.com/"+ mFid +"?fields=picture.type(large)");
                    HttpURLConnection urlConnection = (HttpURLConnection) feedOwnerUrl.openConnection();
                    InputStream source = new BufferedInputStream(urlConnection.getInputStream());
                    Reader reader = new InputStreamReader(source);
                    mFacebookFeed.feedOwner = mGSON.fromJson(reader, FacebookFeed.FeedOwner.class);
                    urlConnection.disconnect();
                }

                URL feedUrl;
                if(url.length > 0){
                    // A paging link is used exactly as received; mAccessToken is not added to it.
                    feedUrl = new URL(url[0]);
                } else{
                    // first we need to get a valid access token
                    URL token_url = new URL("https://graph.facebook.com/oauth/access_token?client_id=YOUR_APP_ID&client_secret=YOUR_APP_SECRET&grant_type=client_credentials");
                    HttpURLConnection urlConnection = (HttpURLConnection) token_url.openConnection();
                    InputStream source = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(source));
                    // Only the first line of the token response is kept, and it is placed after
                    // "?" unchanged, so it has to already be a query string.
                    mAccessToken = r.readLine();
                    urlConnection.disconnect();

                    feedUrl = new URL("https://graph.facebook.com/" + mFid + "/posts?" + mAccessToken);
                }

                // getting feed info
                HttpURLConnection urlConnection = (HttpURLConnection) feedUrl.openConnection();
                InputStream source = new BufferedInputStream(urlConnection.getInputStream());
                Reader reader = new InputStreamReader(source);
                response = mGSON.fromJson(reader, FacebookFeed.class);
                urlConnection.disconnect();

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                // ClientProtocolException is an IOException, but the earlier catch takes it, so
                // that case returns an empty feed with null paging.
                response.paging = mFacebookFeed.paging;
            }
            // On an IO failure this is an empty feed that keeps the stored paging link, so
            // onPostExecute adds nothing and the next loadMore asks for the same page again.
            return response;
        }

        @Override
        protected void onPostExecute(FacebookFeed result) {
            super.onPostExecute(result);
            // After stop the paging link is not replaced, so the next loadMore asks for the same
            // page again.
            if (!mSearchStopped) {
                // Posts without a status_type are skipped, so a page of 25 posts where 5 lack it
                // adds only 20 to getItemsCount.
                for (int i=0; i < result.data.size(); i++){
                    if(result.data.get(i).status_type != null) {
                        mFacebookFeed.data.add(result.data.get(i));
                    }
                }

                // Replaced even when null, and then the next loadMore starts again from the first
                // page.
                mFacebookFeed.paging = result.paging;
                // No null check, so setFeedListener has to be called before the first result
                // arrives.
                mFeedListener.onFeedLoaded();
            }
        }
    }

    public FacebookFeed getFacebookFeed() {
        return mFacebookFeed;
    }

    public void setFeedListener(SocialFeedListener listener) {
        mFeedListener = listener;
    }

    public interface SocialFeedListener {
        public void onFeedLoaded();
    }

    /**
     * Gson target whose field names match the JSON keys; feedOwner is filled from its own request,
     * not from the posts response.
     */
    public class FacebookFeed {
        public ArrayList<FacebookPost> data;
        public Paging paging;
        public FeedOwner feedOwner;

        public FacebookFeed() {
            data = new ArrayList<FacebookPost>();
        }

        public String getPostUrl(){
            return FACEBOOK_URL;
        }

        /**
         * Matches JSON of the form {"id":..., "picture":{"data":{"is_silhouette":...,
         * "url":...}}}.
         */
        public class FeedOwner{
            public String id;
            public ProfilePicture picture;

            private class PictureData{
                boolean is_silhouette;
                String url;
            }

            public String photoUrl(){
                return picture.getUrl();
            }

            public boolean isSilhouette(){
                return picture.isSilhouette();
            }

            public class ProfilePicture {
                private PictureData data;

                public String getUrl() {
                    return data.url;
                }

                public boolean isSilhouette() {
                    return data.is_silhouette;
                }
            }
        }

        /**
         * Fields take the JSON key names so Gson can fill them; created_time stays private and is
         * read through created_at.
         */
        public class FacebookPost {
            public String id;

            public Poster from;

            public String message;

            public String story;
            public String picture;
            public String link;
            public String name;
            public String caption;
            public String description;

            public String object_id;
            public String source;

            public String status_type;
            public String type;
            private String created_time;

            /**
             * The Z pattern takes offsets such as +0000; on a parse error or a null created_time
             * the exception is printed and null is returned.
             */
            public Date created_at() {
                SimpleDateFormat postedTime = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                Date date = null;
                try {
                    date = postedTime.parse(created_time);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return date;
            }

            public String getPicture() {
                // if the post has an object id - we will build the photo url
                // from it manually
                // otherwise we will just return the URL returned from service
                if(picture != null && object_id !=null){
                    return "https://graph.facebook.com/" + object_id + "/picture?type=normal";
                }

                if(picture != null){
                    return picture;
                }

                // A post with an object_id but no picture also gets null here.
                return null;
            }

            public class Poster {
                public String name;
                public String id;
            }
        }

        /**
         * Only the next link is kept; it is null when the response has no paging block.
         */
        public class Paging {
            public String next;
        }
    }
}
