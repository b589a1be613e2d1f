/*
 * Binds every row of the rss table, fetched once through the activity's managed cursor, to the
 * mynews item layout: feed name, an unread/total count and the site's favicon. For each row it
 * returns, getView adds a delete-button listener and a GestureDetector driven by
 * MyNewsAdapterOnGestureListener, both keyed on that row's _id. Favicons come from the icon table
 * in rss.db. A missing one is fetched on a background thread and stored, then the list is notified
 * so the next bind reads it from that table.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.DataBaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyNewsAdapter extends ResourceCursorAdapter {

    private int mRssNameIndex;
    private int mLastUpdatedIndex;
    private Activity mActivity;
    private int mRssUrlIndex;
    private int mIdIndex;
    
    private int mUnreadCountIndex;
    private int mTotalCountIndex;
    /** Names of the icons being downloaded; only the main thread reads or changes it. */
    private final Set<String> mLoading = new HashSet<String>();

    public MyNewsAdapter(Activity activity) {
        super(activity, R.layout.item_of_mynews , 
                activity.managedQuery(FeedData.RssColumns.CONTENT_URI, null, null, null, null));
        
        mActivity = activity;

        // Column indices are looked up once here and reused by bindView for every row. They stay
        // valid only while the cursor keeps these columns.
        mRssNameIndex = getCursor().getColumnIndex("rss_name");

        mRssUrlIndex = getCursor().getColumnIndex("rss_url");
        mLastUpdatedIndex = getCursor().getColumnIndex("last_updated");

        mIdIndex = getCursor().getColumnIndex("_id");


        mUnreadCountIndex = getCursor().getColumnIndex("unread_count");
        mTotalCountIndex = getCursor().getColumnIndex("total_count");
        
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    MyNewsHolder holder = new MyNewsHolder();
	    holder.ChannelTitle = (TextView) view.findViewById(R.id.ChannelTitle);
	    holder.Icon = (ImageView)view.findViewById(R.id.Icon);
	    holder.delbutton = (Button)view.findViewById(R.id.DelBtn);
	    holder.UnreadTotalCount = (TextView)view.findViewById(R.id.UnreadCount);
		holder.ChannelTitle.setText(cursor.getString(mRssNameIndex));

		// Shows unread over total: for example, 3 unread of 10 gives 3/10. A feed with no items
		// shows an empty label rather than 0/0.
		int totalItem = cursor.getInt(mTotalCountIndex);
		if(totalItem != 0){
		    holder.UnreadTotalCount.setText(cursor.getInt(mUnreadCountIndex) + "/" + totalItem);
		}else{
			holder.UnreadTotalCount.setText("");
		}
		setViewImage(holder.Icon ,cursor.getString(mRssUrlIndex));
		view.setTag(holder);
		// Hidden on each bind, so a recycled row never keeps a delete button that a fling revealed
		// for another feed.
		holder.delbutton.setVisibility(View.INVISIBLE);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        Button delbutton = (Button) view.findViewById(R.id.DelBtn);

        // Fresh listeners are attached on every call, replacing those of a recycled view, so
        // delete and gestures act on this position's _id.
        delbutton.setOnClickListener(new DelButtonOnClickListener(getItemId(position)));

        final GestureDetector gestureDetector = new GestureDetector(mActivity, new MyNewsAdapterOnGestureListener(mActivity, view, getItemId(position)));
        // The touch listener returns the detector's result. Because onDown returns true, the row
        // keeps receiving the later events of the gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });
        return view;
    }
    
    private class DelButtonOnClickListener implements android.view.View.OnClickListener {

        private long mRssId;
        
        public DelButtonOnClickListener(long id) {
            mRssId = id;
        }

        public void onClick(View v) {
            // Deletes the feed through its item URI. The id was fixed when getView built this
            // listener.
            mActivity.getContentResolver().delete(FeedData.RssColumns.CONTENT_URI(mRssId), null, null);
        }
    }

    // Shows the site's favicon, cached in the "icon" table or downloaded on first use
    public void setViewImage(ImageView img ,String value) {
    		String iconame="";
    		String iconsrc="";
    		Pattern pattern = Pattern.compile("(http://)?(\\w+\\.)?(\\w+)(\\.\\w+)?");
            Matcher m = pattern.matcher(value);
    		if(m.find())
            {
            	iconame=m.group(3);
            }
            pattern = Pattern.compile("(http://)?((.+?)(/bbs)?)/");
            m = pattern.matcher(value);
            if(m.find())
            {
            	iconsrc=m.group(2);
            }
            Bitmap favicon = null;
            DataBaseHelper dbh = new DataBaseHelper(mActivity, "rss.db", null, 1);
            SQLiteDatabase db = dbh.getReadableDatabase();
            // Looks up the cached PNG blob by icon name. No row means this icon has not been
            // stored yet.
            Cursor c = db.query("icon",new String[]{"favicon"},"iconame='"+iconame+"'",null,null,null,null);    
            if(c.getCount() == 0){
                // The icon is downloaded off the main thread, once at a time for each name; the
                // row shows default_ico until the list binds it again from the cache.
                img.setImageResource(R.drawable.default_ico);
                final String name = iconame;
                final String src = iconsrc;
                // add returns false while a download for this name is still running, so rebinding
                // the row does not start a second thread.
                if (mLoading.add(name)) {
                    new Thread(new Runnable() {
                        public void run() {
                            Bitmap favicon = null;
                            try {
                                InputStream in = (new URL("http://"+src + "/favicon.ico")).openStream();
                                favicon = BitmapFactory.decodeStream(in);
                                in.close();
                            } catch (MalformedURLException e) {
                                Log.v("RssMain MalformedURLException", e.toString());
                            } catch (IOException e) {
                                Log.v("RssMain IOException", e.toString());
                            }
                            if(favicon != null){
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Stored as PNG at quality 100, the form the cache branch decodes
                                // back with BitmapDrawable.
                                favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);

                                ContentValues values = new ContentValues();
                                values.put("favicon", baos.toByteArray());
                                values.put("iconame", name);
                                // This thread opens its own writable handle and closes it right
                                // after the insert.
                                SQLiteDatabase db = new DataBaseHelper(mActivity, "rss.db", null, 1).getWritableDatabase();
                                long rowId = db.insert("icon", null, values);
                                db.close();
                                Log.v("RssMain insert", name + " " + rowId);
                            } else {
                                Log.v("RssMain", "icon download failure");
                            }
                            final boolean cached = favicon != null;
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The name is released on the main thread even after a
                                    // failure, so a later bind tries the download again.
                                    // notifyDataSetChanged runs only on success, making rows
                                    // rebind and take the cache branch.
                                    mLoading.remove(name);
                                    if (cached) {
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            } else {
                Log.v("RssMain", "icon " + iconame + " has exits");
                c.moveToFirst();
                byte[] b = c.getBlob(0);
                ByteArrayInputStream buf = new ByteArrayInputStream(b);
                // Decodes the blob of the first matching row into the bitmap shown on the row.
                favicon = new BitmapDrawable(buf).getBitmap();
                img.setImageBitmap(favicon);
                
            }
            // The cursor and read handle are closed on both branches; the download thread uses its
            // own handle.
            c.close();
            db.close();
    	
    } 
    
	/**
	 * Built fresh on each bind and stored as the view's tag.
	 */
	private class MyNewsHolder{
		TextView  ChannelTitle;
		ImageView Icon;
		Button    delbutton;
		TextView  UnreadTotalCount;
	}
}
