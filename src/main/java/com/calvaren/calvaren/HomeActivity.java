/*
 * Home screen. In onCreate each button is wired to a screen: the in-app browser with a URL and a
 * title resource id, the phone dialer or a dialog for reservations, or another activity. onCreate
 * also installs an HTTP response cache. onResume refreshes the unread push-message badge and adds
 * the animated cloud background. onStop flushes the cache and removes that background again.
 * SkyView scrolls two copies of a cloud bitmap on its own drawing thread, which starts when its
 * surface is created and stops when the surface is destroyed.
 */
package com.calvaren.calvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvaren.calvaren.inbox.InboxActivity;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;

import java.io.File;

public class HomeActivity extends Activity {

    // Constants
    static final String ALIAS_KEY = "com.rri.calvaren.ALIAS";

    static final int aliasType = 1;
    private RichPushInbox mRichPushInbox;

    View mbtOurCompany;
    View mbtReservations;
    View mbtNotifications;
    View mbtLocationSearch;
    View mbtSocialFeed;
    View mbtMobileSite;
    View mbtTravelGames;

    ArrayAdapter<String> navAdapter;

    RelativeLayout mSkyFrame = null;
    SkyView mSkyView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        // bringToFront moves the header to the top of its parent's child order, so it is drawn
        // above its sibling views.
        findViewById(R.id.homeHeaderLayout).bringToFront();

        // The inbox is fetched once here and read again on every onResume for the unread count.
        mRichPushInbox = RichPushManager.shared().getRichPushUser().getInbox();

        mbtOurCompany = findViewById(R.id.btOurCompany);
        mbtOurCompany.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(HomeActivity.this, OurCompanyActivity.class));
        	}
        });
        
        findViewById(R.id.btRedicard).setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	    Intent i = new Intent(HomeActivity.this, InnerBrowserActivity.class);
        	    i.putExtra(InnerBrowserActivity.INNER_BROWSER_URL, getString(R.string.redicard_url));
        	    // The title is passed as an int resource id, and InnerBrowserActivity reads it
        	    // with getIntExtra.
        	    i.putExtra(InnerBrowserActivity.INNER_BROWSER_TITLE, R.string.home_redicard);
        		startActivity(i);
        	}
        });
        
        
        mbtSocialFeed = findViewById(R.id.btSocialFeed);
        mbtSocialFeed.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(HomeActivity.this, SocialFeedActivity.class));
        	}
        });
        
        mbtLocationSearch = findViewById(R.id.btLocationSearch);
        mbtLocationSearch.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(HomeActivity.this, LocationsActivity.class));
        	}
        });
        
        mbtMobileSite = findViewById(R.id.btMobileSite);
        mbtMobileSite.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	    Intent i = new Intent(HomeActivity.this, InnerBrowserActivity.class);
        	    i.putExtra(InnerBrowserActivity.INNER_BROWSER_URL, getResources().getString(R.string.mobile_website_url));
        		i.putExtra(InnerBrowserActivity.INNER_BROWSER_TITLE, R.string.title_activity_inner_browser);
        	    startActivity(i);
        	}
        });

        mbtNotifications = findViewById(R.id.btNotifications);
        mbtNotifications.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(HomeActivity.this, InboxActivity.class));
        	}
        });

        mbtReservations = findViewById(R.id.btReservations);
        mbtReservations.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Devices without telephony get an information dialog instead. ACTION_DIAL only
        		// opens the dialer with the number filled in, and any exception from starting it
        		// is only printed.
        		if (getPackageManager().hasSystemFeature(
        				PackageManager.FEATURE_TELEPHONY)) {
		        	try {
		        	    Intent callIntent = new Intent(Intent.ACTION_DIAL);
		        	    callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.reservation_phone_number)));
		        	    startActivity(callIntent);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
        		} else {
        			showReservationCallDialog();
        		}
        	}
        });

        mbtTravelGames = findViewById(R.id.btTravelGames);
        mbtTravelGames.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(HomeActivity.this, GamesActivity.class));
        	}
        });

        installCache();

    }

    @Override
    protected void onResume() {

        super.onResume();

        createSkyView();

        // The count is read on each resume, so the badge reflects messages read in the inbox
        // screen.
        int unreadCount = mRichPushInbox.getUnreadCount();        
        TextView tv = (TextView) findViewById(R.id.txtUnreadMessages);
        
        if (unreadCount > 0) {
        	tv.setVisibility(View.VISIBLE);
        	tv.setText(String.valueOf(unreadCount));
        } else {
        	tv.setVisibility(View.GONE);
        }
    }
    
	private void installCache() {
		// This is 10 * 1024 * 1024 = 10,485,760 bytes.
		long httpCacheSize = 10 * 1024 * 1024; // 10 MB
		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			// The install call goes through reflection, so a platform without the class throws,
			// the empty catch swallows it, and the app runs with no HTTP cache.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		flushCache();
		destroySkyView();

	}

	private void flushCache() {
		// HttpResponseCache exists from HONEYCOMB_MR2 on, and getInstalled returns null if no
		// cache was installed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				cache.flush();
			}
		}
	}

	private void createSkyView() {

		// This guard stops a pause/resume pair without onStop from adding a second sky view. The
		// cloud bitmap is decoded again each time the view is rebuilt.
		if (mSkyView == null) {
			mSkyView = new SkyView(getApplicationContext(),
					BitmapFactory.decodeResource(getResources(),
							R.drawable.cloud_background));

			if (mSkyFrame == null) {
				mSkyFrame = (RelativeLayout) findViewById(R.id.frameBackgroundSky);
			}
			mSkyFrame.addView(mSkyView);
		}
	}

	private void destroySkyView() {

		// destroySkyView relies on onResume having created the view. stop only interrupts the
		// thread; removing the view releases its surface, and surfaceDestroyed then waits for the
		// thread.
		mSkyView.stop();

		mSkyFrame.removeView(mSkyView);
		mSkyView = null;
	}
	
	private void showReservationCallDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final View dialogLayout = getLayoutInflater().inflate(R.layout.reservation_call_dialog, null);
		final AlertDialog dialog = builder.create();
		// The dialog layout is set with zero spacing on all four sides so it fills the dialog.
		dialog.setView(dialogLayout, 0, 0, 0, 0);
    	dialogLayout.findViewById(R.id.btReservationCallOk).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
    	dialog.show();
	}

	/**
	 * Draws two copies of the cloud bitmap side by side, slides them right by mMoveStep each
	 * frame, and wraps them around. The copies are tiled vertically to fill the screen.
	 */
	public class SkyView extends SurfaceView implements
			SurfaceHolder.Callback {

		private SurfaceHolder mSurfaceHolder;
		private Thread mDrawingThread;
		private final Paint mPainter = new Paint();

		private final Bitmap mBitmap;

		private final static float BITMAP_X = 0;
		/**
		 * The 0.6 here is replaced in the constructor by a step scaled to the screen width.
		 */
		private double mMoveStep = 0.6f;

		private final DisplayMetrics mDisplay = new DisplayMetrics();

		private final int mDisplayWidth;
		private final int mDisplayHeight;
		private int mBitmapWidth;
		private int mBitmapHeight;

		private float mX1;
		private float mX2;

		/**
		 * stop does not wait for the thread to end; surfaceDestroyed joins it.
		 */
		public void stop() {

			if (mDrawingThread != null) {
				mDrawingThread.interrupt();
			}
		}

		public SkyView(Context context, Bitmap bitmap) {

			super(context);

			// getWindowManager is HomeActivity's, since SkyView is an inner class.
			getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
			mDisplayWidth = mDisplay.widthPixels;
			mDisplayHeight = mDisplay.heightPixels;

			// The step scales with the screen width: 1080 px gives 0.54 px per frame and 480 px
			// gives 0.24 px.
			mMoveStep = mDisplayWidth / 2000.0;

			mBitmapWidth = bitmap.getWidth();
			mBitmapHeight = bitmap.getHeight();

			// Only bitmaps narrower than the screen are scaled. The height factor is an integer
			// ratio: a 1080 px screen and a 500x300 bitmap give factor 2, so 1080x600.
			if (mDisplayWidth > mBitmapWidth) {
				mBitmap = Bitmap.createScaledBitmap(bitmap, mDisplayWidth,
						mBitmapHeight * (mDisplayWidth / mBitmapWidth), false);
			} else {
				mBitmap = bitmap;
			}

			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
			mX1 = BITMAP_X;

			// Second copy of the bitmap placed to the left of the first one
			mX2 = mX1 - mBitmapWidth;

			mSurfaceHolder = getHolder();
			mSurfaceHolder.addCallback(this);
		}

		/**
		 * Size changes are ignored; the layout keeps the display metrics read in the constructor.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		private void drawSky(Canvas canvas) {
			// The extra row covers the remainder. A 1920 px screen with 600 px bitmaps gives 3 + 1
			// = 4 rows, which is 2400 px.
			int verticalRep = (mDisplayHeight / mBitmapHeight) + 1;
			for (int i = 0; i < verticalRep; i++) {
				canvas.drawBitmap(mBitmap, mX1, mBitmapHeight * i, mPainter);
				canvas.drawBitmap(mBitmap, mX2, mBitmapHeight * i, mPainter);
			}
		}

		private boolean move() {

			// Compare with Display's width
			if (mX1 > mDisplayWidth) {
				mX1 = mX2 - mBitmapWidth;
			}
			if (mX2 > mDisplayWidth) {
				mX2 = mX1 - mBitmapWidth;
			}

			mX1 += mMoveStep;
			mX2 += mMoveStep;

			// move always returns true, so the draw loop ends only through the interrupt.
			return true;
		}

		public void surfaceCreated(SurfaceHolder holder) {

			mSurfaceHolder = holder;
			mDrawingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// There is no sleep, so the scroll speed depends on how often a frame can be
					// posted. move runs even when no canvas is available, so the position keeps
					// moving while frames are skipped.
					while (!Thread.currentThread().isInterrupted() && move()) {
						Canvas c = mSurfaceHolder.lockCanvas();
						if (c != null) {
							drawSky(c);
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			});
			mDrawingThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// The interrupt flag is checked at the top of the loop, so the frame being drawn
			// finishes first; the surface is released only after that.
			if (mDrawingThread != null) {
				mDrawingThread.interrupt();
				try {
					mDrawingThread.join();
				} catch (InterruptedException e) {
					// Restores the interrupt status that join cleared when it threw.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
