/*
 * Shows the entries of one feed as a gallery of cards, and swaps to a web view that renders a
 * chosen entry's title and description as an HTML page. The feed id comes from the second path
 * segment of the starting intent's URI. When the launching bundle reports no entries, a background
 * fetch runs first and then, through myHandler, tells the adapter to requery. The adapter's enter
 * button and the previous/next buttons share webpos and the newsItem fields, mark the entry read
 * in the content provider, then call updateWebView. Touching the web view shows the navigation and
 * zoom controls, and lifting the finger schedules them to hide two seconds later.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galnovio.anews.gallery.MyGallery;
import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.Fetch;
import com.galnovio.anews.util.Prefs;
import com.wooboo.adlib_android.WoobooAdView;

public class ItemGalleryActivity extends Activity {
	protected static final int HID0 = 0x101;
	private static final String SPAN = "span";
	private static final String TAG = "ItemGalleryActivity";

	static final String TITLE = "title";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	private static final String PUBDATE = "pubDate";
	private static final String READFLAG = "readflag";
	private static final String RSSID = "rss_id";
	static final String[] column = { RSSID, TITLE, DESCRIPTION,
			PUBDATE, LINK, READFLAG };

	/**
	 * Feed id parsed in onCreate; fetches and the delete of read entries are scoped to it.
	 */
	private long mRssId = 0;
	private MyGallery mGallery = null;
	/** The dialog of the latest fetch; onDestroy dismisses it. */
	private ProgressDialog mProgressDialog;
	ItemGalleryAdapter mAdapter;

	public ViewGroup mContainerForward;
	public ViewGroup mContainerBackward;

	Intent mStartingIntent = null;

	Uri uri;

	private final Animation prevHideAnim = new AlphaAnimation(1, 0);
	private final Animation nextHideAnim = new AlphaAnimation(1, 0);
	private final Animation zoomCtrlHideAnim = new AlphaAnimation(1, 0);

	/**
	 * Position of the entry shown in the web view, set by the adapter's enter button and moved by
	 * previous/next, whose bounds checks keep it between 0 and getCount()-1.
	 */
	int webpos;
	String newsItemLink = null;
	String newsItemTitle = null;
	String newsItemDescription = null;
	WebView wv;
	private WoobooAdView mAdView;
	String orderby = null;
	/**
	 * Reloaded from Prefs on each onCreate and spliced into the background asset name, so "1"
	 * gives webviewbg1.jpg.
	 */
	private static String bgtype = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemgallery_activity);
		
		mGallery = (MyGallery) findViewById(R.id.gallery);
		mContainerForward = (ViewGroup) findViewById(R.id.container_forward);
		mContainerBackward = (ViewGroup) findViewById(R.id.container_backward);
		mContainerForward.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		mContainerBackward.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		
		mAdView = (WoobooAdView) findViewById(R.id.AD);
		wv = (WebView) this.findViewById(R.id.webview);
		wv.setOnTouchListener(new BodyWebViewTouchListener());
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = wv.getSettings();
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setSupportZoom(true);
		wv.setDrawingCacheEnabled(true);
		// Links followed in the page load inside this same web view, and returning true marks them
		// handled; this builds the history that the back key walks through with canGoBack.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		bgtype = Prefs.getReadBackground(getApplicationContext());
		
		mStartingIntent = getIntent();
		int count = 0;
		if (mStartingIntent != null) {
			// The entry count from the launching screen sits in a bundle nested under this key.
			count = mStartingIntent.getBundleExtra(
					"com.ghost.rssnews.MyNewsActivity").getInt("HasCount");
		}
		uri = mStartingIntent.getData();
		// The second path segment must be a decimal id, or Long.valueOf throws
		// NumberFormatException.
		mRssId = Long.valueOf(uri.getPathSegments().get(1));
		// No entries yet: fetch them first
		if (count == 0) {
			update();
		}

		// 阅读模式
		if (Prefs.getUnreadPreference(getApplicationContext())) {
			// ASC puts readflag 0 before 1, so unread entries come first, each group newest first;
			// without the preference the order is purely newest first.
			orderby = READFLAG + " ASC, " + PUBDATE
					+ " DESC";
		} else {
			orderby = PUBDATE + " DESC";
		}
		// The adapter queries the URI with this order, so gallery positions and webpos both follow
		// this sort.
		mAdapter = new ItemGalleryAdapter(this, uri, orderby);
		mGallery.setAdapter(mAdapter);

		final View previous = findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At position 0 nothing moves: the button hides itself and a toast reports the
				// top.
				if (webpos != 0) {
					webpos -= 1;
					Cursor c = (Cursor) mAdapter.getItem(webpos);
					preNext(c);
				} else {
					if (previous.getVisibility() == View.VISIBLE)
						previous.setVisibility(View.INVISIBLE);
					Toast.makeText(ItemGalleryActivity.this,
							R.string.to_uptotop, Toast.LENGTH_SHORT).show();
				}
			}
		});

		final View next = findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With 5 entries the last index is 4, so next stops once webpos reaches 4 and
				// reports the bottom.
				if (webpos != mAdapter.getCount() - 1) {
					webpos += 1;
					Cursor c = (Cursor) mAdapter.getItem(webpos);
					preNext(c);
				} else {
					if (next.getVisibility() == View.VISIBLE)
						next.setVisibility(View.INVISIBLE);
					Toast.makeText(ItemGalleryActivity.this,
							R.string.to_uptobottom, Toast.LENGTH_SHORT).show();
				}
			}
		});

		final View zoomIn = findViewById(R.id.zoom_in);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.zoomIn();
			}
		});

		final View zoomOut = findViewById(R.id.zoom_out);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.zoomOut();
			}
		});

		final View detail = findViewById(R.id.detail);
		detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the entry's full link in LoadUrlActivity; title and link stay null until
				// some entry has been shown.
				Intent it = new Intent(ItemGalleryActivity.this,LoadUrlActivity.class);
				Bundle b = new Bundle();
				b.putString("title", newsItemTitle);
				b.putString("link", newsItemLink);
				it.putExtra("ItemGalleryActivity", b);
				startActivity(it);
			}
		});
	}

	/**
	 * The caller has already positioned c at webpos; this marks that row read by its id, copies
	 * its title, link and description into the shared fields and re-renders, the same steps the
	 * adapter's enter button takes.
	 */
	private void preNext(Cursor c) {
		int titleIndex = c.getColumnIndex(TITLE);
		int linkIndex = c.getColumnIndex(LINK);
		int descrpIndex = c.getColumnIndex(DESCRIPTION);
		ContentValues values = new ContentValues();
		values.put(READFLAG, 1);
		getContentResolver().update(
				FeedData.EntryColumns.ENTRY_CONTENT_URI(mAdapter.getItemId(webpos)), values, null,
				null);
		newsItemTitle = c.getString(titleIndex);
		newsItemLink = c.getString(linkIndex);
		newsItemDescription = c.getString(descrpIndex);
		updateWebView();
	}

	/**
	 * Builds a page from inline CSS, the title used as both <title> and <h1>, then the description
	 * as raw HTML; newsItemDescription must be non-null because its length sizes the builder.
	 */
	public void updateWebView() {
		String CSS = new StringBuilder(256)
				.append("<style type=\"text/css\">\n")
				.append("<!--\n")
				.append("body {color:#FFFFFF;background-image:url(file:///android_asset/webviewbg"+bgtype+".jpg);background-repeat:repeat}\n")
				.append("a:link,a:visited { color:#09F; }\n")
				.append("a:active,a:hover { color:#F60; }\n").append("-->\n")
				.append("</style>\n").toString();
		StringBuilder html = new StringBuilder(200 + newsItemDescription.length());
		html.append("<html><head><title>")
				.append(newsItemTitle)
				.append("</title>\n")
				.append(CSS)
				.append("</head><body>")
				.append("<h1>" + newsItemTitle + "</h1>")
				.append(newsItemDescription)
				.append("</body></html>");
		// The entry link is the base URL, so relative links and images in the description resolve
		// against it.
		wv.loadDataWithBaseURL(newsItemLink, html.toString(), "text/html",
				"UTF-8", null);
	}

	/**
	 * Back first steps back through pages followed in the web view; with no history and the list
	 * hidden, it slides the list back in and the reader out; only otherwise does the default
	 * behaviour close the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !wv.canGoBack()
				&& mContainerForward.getVisibility() == View.INVISIBLE) {
			mContainerForward.setVisibility(View.VISIBLE);
			mContainerForward.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			mContainerBackward.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_down_out));
			mContainerBackward.setVisibility(View.INVISIBLE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.itemlist_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Every item, known or not, is reported as consumed by the return of true.
		switch (item.getItemId()) {
		case R.id.m_update:
			update();
			break;
		case R.id.m_delread:
			delReadedItem();
			Toast.makeText(ItemGalleryActivity.this, R.string.to_delyes,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.m_option: {
			Intent it = new Intent();
			it.setClass(this,MyPreferenceActivity.class);
			startActivity(it);
			break;
		}
		default:
			break;
		}
		return true;
	}

	private void delReadedItem() {
		// Removes every entry of this feed whose readflag is 1.
		getContentResolver().delete(FeedData.EntryColumns.CONTENT_URI(mRssId), READFLAG + "=1", null);
	}

	protected static final int addnew = 257;
	/**
	 * Built during construction on the main thread, so handleMessage runs there; the fetch thread
	 * posts addnew here so the adapter refresh happens on the UI thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case addnew:
				mAdapter.refresh();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onDestroy() {
		// A fetch still running dismisses its dialog later, after this screen's windows are gone;
		// the dialog goes with the screen instead.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	void update() {
		// Each call replaces mProgressDialog, while the fetch thread keeps its own reference and
		// dismisses that dialog once Fetch.updateTable returns.
		final ProgressDialog dialog = mProgressDialog = ProgressDialog.show(this, null, null);
		Window win = dialog.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		win.setContentView(R.layout.progressbar);
		WindowManager.LayoutParams lp = win.getAttributes();
		dialog.findViewById(R.id.progresstext).requestFocus();
		// FLAG_DIM_BEHIND with a dimAmount of 0 leaves the screen behind the dialog undarkened.
		lp.dimAmount = 0.0f;
		win.setAttributes(lp);
		Log.v(TAG, dialog.toString());
		// The fetch runs for the mRssId current at start; posting addnew before dismissing lets
		// the list requery on the main thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Fetch.updateTable(ItemGalleryActivity.this, mRssId);
				Log.v(TAG, "runnable progress");
				Message message = new Message();
				message.what = addnew;
				myHandler.sendMessage(message);
				dialog.dismiss();
			}
		});
		t.start();
	}

	private class BodyWebViewTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				bindTouchControlViews(true);
				break;
			}
			case MotionEvent.ACTION_UP: {
				scheduleHideTouchControlViews();
				break;
			}
			}
			// Returning false lets the web view still handle the touch for scrolling, zooming and
			// links.
			return false;
		}
	}

	/**
	 * Shows previous/next only where a neighbour exists, so at webpos 0 previous stays hidden
	 * while next shows if more entries follow; AlwaysShow forces show to true. Zoom controls are
	 * made visible here and the ad is hidden at the same moment.
	 */
	private void bindTouchControlViews(boolean show) {
		if (Prefs.getAlwaysShow(getApplicationContext())) {
			show = true;
		}
		boolean hasPrevious = true;
		boolean hasNext = true;

		if (webpos == 0) {
			hasPrevious = false;
		}
		if (webpos == mAdapter.getCount() - 1) {
			hasNext = false;
		}

		Log.v(TAG, "webpos=" + webpos + ",hasPrevious=" + hasPrevious
				+ ",hasNext=" + hasNext);

		final View previous = findViewById(R.id.previous);
		final View next = findViewById(R.id.next);
		final View zoomControlls = findViewById(R.id.zoom_controlls);

		boolean previousVisible = previous.getVisibility() == View.VISIBLE;
		boolean nextVisible = next.getVisibility() == View.VISIBLE;

		if (hasPrevious && show && !previousVisible) {
			previous.setVisibility(View.VISIBLE);
		} else if (!hasPrevious && previousVisible) {
			previous.setVisibility(View.INVISIBLE);
		}

		if (hasNext && show && !nextVisible) {
			next.setVisibility(View.VISIBLE);
		} else if (!hasNext && nextVisible) {
			next.setVisibility(View.INVISIBLE);
		}

		if (zoomControlls.getVisibility() != View.VISIBLE) {
			zoomControlls.setVisibility(View.VISIBLE);
			if(mAdView.getVisibility()==View.VISIBLE)
				mAdView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With AlwaysShow the controls stay and only the ad is hidden; otherwise each visible control
	 * fades out over 500 ms and is set invisible.
	 */
	private void hideTouchControlViews() {
		if (Prefs.getAlwaysShow(getApplicationContext())) {
			if(mAdView.getVisibility()==View.VISIBLE)
				mAdView.setVisibility(View.INVISIBLE);
		} else {
			final View previous = findViewById(R.id.previous);
			final View next = findViewById(R.id.next);
			final View zoomControlls = findViewById(R.id.zoom_controlls);

			if (previous.getVisibility() == View.VISIBLE) {
				prevHideAnim.setDuration(500);
				previous.startAnimation(prevHideAnim);
				previous.setVisibility(View.INVISIBLE);
			}

			if (next.getVisibility() == View.VISIBLE) {
				nextHideAnim.setDuration(500);
				next.startAnimation(nextHideAnim);
				next.setVisibility(View.INVISIBLE);
			}

			if (zoomControlls.getVisibility() == View.VISIBLE) {
				zoomCtrlHideAnim.setDuration(500);
				zoomControlls.startAnimation(zoomCtrlHideAnim);
				zoomControlls.setVisibility(View.INVISIBLE);
			}
		}
	}

	private final Handler handler = new Handler();
	private final Runnable hideTouchControlViewsRunner = new Runnable() {
		@Override
		public void run() {
			hideTouchControlViews();
		}
	};

	private void scheduleHideTouchControlViews() {
		// Cancelling first restarts the 2000 ms timer on every finger lift, so controls hide two
		// seconds after the last touch rather than the first.
		handler.removeCallbacks(hideTouchControlViewsRunner);
		handler.postDelayed(hideTouchControlViewsRunner, 2000);
	}
}
