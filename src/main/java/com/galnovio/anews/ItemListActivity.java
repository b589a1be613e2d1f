/*
 * Shows a feed's entries in a list and, when one is opened, renders it as styled HTML in a WebView
 * on a second panel that swaps in with a 3D rotation or a slide animation. The feed id comes from
 * the second path segment of the starting intent's URI, and ItemListAdapter supplies the list
 * cursor. The adapter's enter button writes webpos and the newsItem fields into this activity
 * before calling updateWebView. The previous and next buttons step webpos through the adapter,
 * mark the entry read and render it again. A fetch runs on a worker thread and posts a message to
 * myHandler, so the cursor is requeried on the UI thread; on finish the feed row's unread and
 * total counts are recomputed from its entries.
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
import android.text.TextUtils;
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
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.Fetch;
import com.galnovio.anews.util.Prefs;
import com.galnovio.anews.util.Transition3d;
import com.wooboo.adlib_android.WoobooAdView;

public class ItemListActivity extends Activity {
	
	private static final String TAG="ItemListActivity";
	protected static final int addnew = 0x101;
	ItemListAdapter mAdapter;
    private long mRssId = 0;
    private ListView mListView = null;
    /** The dialog of the latest fetch; onDestroy dismisses it. */
    private ProgressDialog mProgressDialog;
    Intent mStartingIntent = null;
    /**
     * Adapter position of the entry shown in the WebView; the adapter's enter button sets it and
     * the previous/next buttons move it by one within 0..getCount()-1.
     */
    int webpos;
    /**
     * Each fades from fully opaque to transparent; hideTouchControlViews sets a 500 ms duration
     * before starting one.
     */
    private final Animation prevHideAnim = new AlphaAnimation(1, 0);
	private final Animation nextHideAnim = new AlphaAnimation(1, 0);
	private final Animation zoomCtrlHideAnim = new AlphaAnimation(1, 0);
	WebView wv;
	/**
	 * Suffix of the asset image webviewbg<bgtype>.jpg used as the page background; static, so
	 * every instance shares the last value read from preferences.
	 */
	private static String bgtype="1";
    /**
     * Fields of the shown entry, written by preNext or by the adapter's enter button just before
     * updateWebView reads them; updateWebView calls length() on the description, so it must not be
     * null then.
     */
    String newsItemLink = null;
    String newsItemTitle = null;
    String newsItemDescription = null;
    /**
     * The adapter calls applyRotation with 1 to open an entry, and onKeyDown calls it with -1 to
     * return.
     */
    public Transition3d my3d;
    public ViewGroup mContainer;
    /**
     * onKeyDown makes this panel visible when leaving an entry, and the enter button hides it when
     * opening one; mContainerBackward is toggled the opposite way.
     */
    public ViewGroup mContainerForward;
    public ViewGroup mContainerBackward;
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlist_activity);

		mListView = (ListView) findViewById(R.id.Itemlist);	
		mContainerForward = (ViewGroup) findViewById(R.id.container_forward);
		mContainerBackward = (ViewGroup) findViewById(R.id.container_backward);
		mContainer = (ViewGroup) findViewById(R.id.container);	
		// Keeps the children's drawing caches after an animation has run, for the panel
		// transitions.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		mAdView = (WoobooAdView) findViewById(R.id.ListAD);	
			
		final View previous = findViewById(R.id.previous);
		final View next = findViewById(R.id.next);
		
		wv = (WebView)findViewById(R.id.webview);
		// Shows the controls on touch down and schedules hiding them on touch up; see
		// BodyWebViewTouchListener.
		wv.setOnTouchListener(new BodyWebViewTouchListener());
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = wv.getSettings();     
		webSettings.setSaveFormData(true);  
		webSettings.setJavaScriptEnabled(false);  
		webSettings.setSupportZoom(true);   
		wv.setDrawingCacheEnabled(true);
		// Loads every followed link in this same WebView; returning true tells the WebView the
		// load has already been handled.
		wv.setWebViewClient(new WebViewClient(){
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	view.loadUrl(url);		    	
		    	return true;
		    }			
		});
		bgtype = Prefs.getReadBackground(getApplicationContext());
		// Falls back to background 1 when no preference is stored.
		if (bgtype==null)  bgtype="1";
		my3d = new Transition3d(mContainer,mContainerForward,mContainerBackward );
		
		
		mStartingIntent = getIntent();
		int count=0;
		if (mStartingIntent != null) 
		{
			Bundle m_bundle = mStartingIntent.getBundleExtra("com.ghost.rssnews.MyNewsActivity"); 
			// A count of 0 starts a fetch at once; any other count shows the stored entries as
			// they are.
			count = m_bundle.getInt("HasCount"); 	
		}
		Uri uri=mStartingIntent.getData();
		// The feed id is the second path segment, e.g. segments [x, 42, ...] give 42; a
		// non-numeric segment makes Long.valueOf throw NumberFormatException.
		mRssId = Long.valueOf(uri.getPathSegments().get(1));
		if( count == 0 )
		{	
			update();
		}	
		
		String orderby;
		if (Prefs.getUnreadPreference(getApplicationContext())) {
			// readflag 0 sorts before 1, so unread entries come first and are newest first within
			// each group.
			orderby = "readflag ASC, pubDate DESC";
		} else {
			orderby = "pubDate DESC";
		}
		mAdapter = new ItemListAdapter(this,uri,orderby);	
		mListView.setAdapter(mAdapter); 
		
		
		previous.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				// At position 0 there is nothing before, so the button is hidden and a toast is
				// shown instead.
				if( webpos!=0 )
				{
					webpos--;
					// CursorAdapter.getItem returns the adapter's shared cursor moved to that row,
					// so preNext reads the entry at webpos.
					Cursor c = (Cursor) mAdapter.getItem(webpos);		
					preNext(c);	
				}	
				else
				{
					if (previous.getVisibility() == View.VISIBLE)
						previous.setVisibility(View.INVISIBLE);
					Toast.makeText(ItemListActivity.this, R.string.to_uptotop , Toast.LENGTH_SHORT).show();
				}
			}    		    	
        });
        
        
    	next.setOnClickListener(new View.OnClickListener(){                
			public void onClick(View v) {
				// The same check at the upper end: the last index is getCount()-1, e.g. 9 for a
				// 10-entry list.
				if( webpos!=mAdapter.getCount()-1 )
				{
					webpos++;
					Cursor c = (Cursor) mAdapter.getItem(webpos);
					preNext(c);
				}
				else
				{
					if (next.getVisibility() == View.VISIBLE)
						next.setVisibility(View.INVISIBLE);
					Toast.makeText(ItemListActivity.this, R.string.to_uptobottom , Toast.LENGTH_SHORT).show();
				}
			}
        	
        });
        
    	final View zoomIn = findViewById(R.id.zoom_in);
    	zoomIn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				wv.zoomIn();
			}    		    	
        });
        
    	final View zoomOut = findViewById(R.id.zoom_out);
    	zoomOut.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				
				wv.zoomOut();
			}    		    	
        });
        
        final View detail = findViewById(R.id.detail);
        detail.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				// Passes the shown entry's title and link in a bundle stored under the key
				// "ItemListActivity".
				Intent it = new Intent(ItemListActivity.this, LoadUrlActivity.class);  
				Bundle b = new Bundle();   
				b.putString("title", newsItemTitle);
				b.putString("link", newsItemLink); 
				it.putExtra("ItemListActivity", b);				 
				startActivity(it);
				
			}    		    	
        });
		
        
        
         
	}
	/**
	 * Main-thread handler that runs the delayed hide of the touch controls.
	 */
	private final Handler handler = new Handler();
	private final Runnable hideTouchControlViewsRunner = new Runnable() {
		public void run() {
			hideTouchControlViews();
		}
	};
	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	private WoobooAdView mAdView;
	// Refreshes the list once the background update has finished
	Handler myHandler = new Handler() {
	     public void handleMessage(Message msg) {   
	        switch (msg.what) 
	        {   
	           case GUIUPDATEIDENTIFIER:       
	        	  // Requery refreshes the adapter's cursor in place, so rows written by the fetch
	        	  // show up in the list.
	        	  mAdapter.getCursor().requery(); 
	              break;   
	        }   
	        super.handleMessage(msg);   
	    }   
	};
	  
	/**
	 * Marks the entry at webpos read in the provider, then copies its fields from c, which must
	 * already be positioned at webpos, and renders it. The cursor is not requeried here, so list
	 * colours change only at the next requery, e.g. on back or after a fetch.
	 */
	private void preNext (Cursor c)
	{
		
		int titleIndex   = c.getColumnIndex   ("title");
		int linkIndex    = c.getColumnIndex   ("link");
		int descrpIndex  = c.getColumnIndex   ("description");
		
		
		ContentValues values = new ContentValues();
		values.put("readflag", 1);		
		   
		getContentResolver().update(
				FeedData.EntryColumns.ENTRY_CONTENT_URI(mAdapter.getItemId(webpos)),
				values, null, null);
    	
		    newsItemTitle = c.getString(titleIndex);
	        newsItemLink  = c.getString(linkIndex);
	        newsItemDescription = c.getString(descrpIndex);
	        updateWebView();
		
	}
			
	public void updateWebView()
    {
		
		final String CSS = new StringBuilder(256)
		.append("<style type=\"text/css\">\n")
		.append("<!--\n")
		.append("body {color:#FFFFFF;background-image:url(file:///android_asset/webviewbg"+ bgtype +".jpg);background-repeat:repeat}\n")
		.append("a:link,a:visited { color:#09F; }\n")
		.append("a:active,a:hover { color:#F60; }\n")
		.append("-->\n")
		.append("</style>\n")
		.toString();
	
        final String title = newsItemTitle == null ? null : TextUtils.htmlEncode(newsItemTitle);
        // Capacity is the description length plus room for the wrapper; StringBuilder grows past
        // it if needed.
        StringBuilder html = new StringBuilder(newsItemDescription.length()+200);
        html.append("<html><head><title>")
        .append(title)
        .append("</title>\n")
        .append(CSS)
		.append("</head><body>")
		.append("<h1>"+title+"</h1>")
		.append(newsItemDescription)
		.append("</body></html>");
        
        // Using the entry link as base URL lets relative links and images in the description
        // resolve against the article's address.
        wv.loadDataWithBaseURL(newsItemLink, html.toString(), "text/html", "UTF-8", null);    
       
    }
	
	/**
	 * Back first walks the WebView's history. With no history and the list panel hidden, it
	 * returns to the list, by rotation or by slide depending on the 3D preference, and requeries
	 * so read flags show. Any other key, or back on the list, goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK&&!wv.canGoBack()&&mContainerForward.getVisibility() == View.GONE) {
			if (Prefs.get3DRead(getApplicationContext())) {
			my3d.applyRotation(-1, 0, 90);
			} else {
				mContainerForward.setVisibility(View.VISIBLE);
				mContainerForward.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				mContainerBackward.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				mContainerBackward.setVisibility(View.GONE); 
			}
			// Requery picks up read flags set while reading, so the rows change colour.
			mAdapter.getCursor().requery();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.itemlist_menu, menu);		
		return true;
	}

	/**
	 * Always returns true, so every item is reported handled, including ids not listed here.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent it = new Intent();
		switch (item.getItemId()) {	
		case R.id.m_update:
			update();
			break;

		case R.id.m_delread:
			delReadedItem();
			Toast.makeText(this, R.string.to_delyes, Toast.LENGTH_SHORT)
			.show();
			break;
		case R.id.m_option:
			it.setClass(ItemListActivity.this, MyPreferenceActivity.class);
			startActivity(it);
			break;
		}
		return true;
	}
	
	private void delReadedItem() {
		// Removes this feed's entries whose read flag is 1.
		getContentResolver().delete(FeedData.EntryColumns.CONTENT_URI(mRssId), "readflag=1", null);
	}
	
	/**
	 * Shows a bare progress dialog with a custom layout, then runs the fetch on a new thread.
	 * mProgressDialog keeps the latest dialog so onDestroy can dismiss it.
	 */
	public void update(){
		final ProgressDialog dialog = mProgressDialog = ProgressDialog.show(this, null, null);
		Window win = dialog.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
		win.setContentView(R.layout.progressbar);
		WindowManager.LayoutParams lp = win.getAttributes();
		final View loadingTextView = dialog.findViewById(R.id.progresstext);
		loadingTextView.requestFocus();
		// A dim amount of 0 leaves the screen behind the dialog undarkened even though
		// FLAG_DIM_BEHIND is set.
		lp.dimAmount=0.0f;
		win.setAttributes(lp);
		Log.v("ItemListActivity", dialog.toString());
		new Thread(new Runnable() {
			public void run() {   				
				Fetch.updateTable(ItemListActivity.this,mRssId);
				// myHandler was created on the UI thread with the activity, so the requery in
				// handleMessage runs there and not on this worker thread.
				Message message = new Message();
				   message.what = GUIUPDATEIDENTIFIER;
	              myHandler.sendMessage(message);   
	              dialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Shows previous/next only where a neighbour exists and hides them at the ends, e.g. webpos 0
	 * of 5 hides previous and shows next. Zoom controls are shown and the ad hidden. Buttons are
	 * shown only when force is true, which the always-show preference turns on.
	 */
	private void bindTouchControlViews(boolean force) {
		if (Prefs.getAlwaysShow(getApplicationContext())) force = true;
				
		boolean hasPrevious = true;
		if (webpos == 0){ hasPrevious = false;	
		}
		boolean hasNext = true;
		if (webpos == mAdapter.getCount() -1){ hasNext = false;
		}
		Log.v("ItemListActivity", "webpos=" + webpos + ",hasPrevious=" + hasPrevious + ",hasNext="+hasNext);
		
		final View previous = findViewById(R.id.previous);
		final View next = findViewById(R.id.next);
		final View zoomControlls = findViewById(R.id.zoom_controlls);
		final boolean previousVisible = previous.getVisibility() == View.VISIBLE;
		final boolean nextVisible = next.getVisibility() == View.VISIBLE;

		if (hasPrevious && force && !previousVisible) {
			previous.setVisibility(View.VISIBLE);
		} else if (!hasPrevious && previousVisible) {
			previous.setVisibility(View.INVISIBLE);
		}

		if (hasNext && force && !nextVisible) {
			next.setVisibility(View.VISIBLE);
		} else if (!hasNext && nextVisible) {
			next.setVisibility(View.INVISIBLE);
		}
		
		if (zoomControlls.getVisibility() != View.VISIBLE) {
			zoomControlls.setVisibility(View.VISIBLE);
			if (mAdView.getVisibility() == View.VISIBLE) {
				mAdView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Hides the previous/next buttons and the zoom controlls,
	 * or only the ad if the always_show option is selected
	 */
	private void hideTouchControlViews() {
		// With always-show set the buttons stay; only the ad is hidden.
		if (Prefs.getAlwaysShow(getApplicationContext())) {
			if (mAdView.getVisibility() == View.VISIBLE) {
				mAdView.setVisibility(View.INVISIBLE);
			}
		} else {
			final View previous = findViewById(R.id.previous);
			final View next = findViewById(R.id.next);
			final View zoomControlls = findViewById(R.id.zoom_controlls);
			
			if (previous.getVisibility() == View.VISIBLE) {
				// The 500 ms fade plays on the view although it is set invisible right away.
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
	
	/**
	 * Causes the touch control views to be hidden (after 2 sec.,
	 * if always_show option not selected)
	 */
	private void scheduleHideTouchControlViews() {
		// Removing the pending run first restarts the 2 s timer on each touch up, e.g. touch ups
		// at 0 s and 1.5 s hide the controls at 3.5 s.
		handler.removeCallbacks(hideTouchControlViewsRunner);
		handler.postDelayed(hideTouchControlViewsRunner, 2000);
	}
	private class BodyWebViewTouchListener implements View.OnTouchListener {
		
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				bindTouchControlViews(true);
				
				break;
			case MotionEvent.ACTION_UP:
				scheduleHideTouchControlViews();
				break;
			}
			// Returning false leaves the event to the WebView, so scrolling and zooming still
			// work.
			return false;
		}
	}
	   
	@Override
	protected void onDestroy() {
		// A fetch still running dismisses its dialog later, after this screen's windows are gone;
		// the dialog goes with the screen instead.
		if (mProgressDialog != null) {
			// Dismisses the dialog only when a fetch has been started here.
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Counts unread (readflag=0) and all entries under the starting URI and stores them on the
	 * feed row, e.g. 3 unread out of 10 gives unread_count 3 and total_count 10.
	 */
	@Override
	public void finish() {
		super.finish();
		final Cursor  unreadEntries = managedQuery(mStartingIntent.getData(), null, "readflag=0", null,null);
		final int unreadItemCount = unreadEntries.getCount();
		unreadEntries.close();
		final Cursor  entries = managedQuery(mStartingIntent.getData(), null, null, null,null);
		final int itemCount = entries.getCount();
		entries.close();
		Log.v("ItemListActivity", "Unread=" + unreadItemCount + ",All=" + itemCount);
		ContentValues values = new ContentValues();
		values.put("unread_count", unreadItemCount);
		values.put("total_count", itemCount);
		getContentResolver().update(FeedData.RssColumns.CONTENT_URI(mRssId),values, null, null);
	}
	
}
