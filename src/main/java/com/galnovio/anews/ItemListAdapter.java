/*
 * Binds each entry row of a feed cursor to a list item and links the row's buttons back into
 * ItemListActivity. The cursor is the activity's managed query over the given URI and order, and
 * its column indexes are looked up once and reused for every row. bindView fills in the title, the
 * hidden description and the read icon. getView adds handlers: delete removes the entry and
 * requeries, and enter marks the entry read, copies its fields into the activity, renders it and
 * switches to the reading panel. A GestureDetector on each row lets a sideways fling swap which
 * button shows.
 */
package com.galnovio.anews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.Prefs;

public class ItemListAdapter extends ResourceCursorAdapter {
	
	private int mTitleIndex;
	private int mLinkIndex;
	private int mDescrpIndex;
	private int mReadFlagIndex;
	private int mIdIndex; 
	private ItemListActivity mActivity;
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		Log.v("ItemListAdapter", "====");
	}

	public ItemListAdapter(ItemListActivity context, Uri uri, String orderby) {		
		// The activity manages this query's cursor, so it is tied to the activity's lifecycle.
		super(context, R.layout.item_of_itemlist, context.managedQuery(uri, null, null,null, orderby));	
mActivity = context;
		Cursor c = getCursor();
		mTitleIndex   = c.getColumnIndex   ("title");
		mLinkIndex    = c.getColumnIndex   ("link");
		mDescrpIndex  = c.getColumnIndex   ("description");
		mReadFlagIndex = c.getColumnIndex  ("readflag");
		mIdIndex = c.getColumnIndex("_id"); 
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
    // Each bind resets the row to enter shown and delete hidden, so a recycled row loses any swap
    // made by a fling.
    MyHolder holder = new MyHolder();
 	
    holder.Readflag = (ImageView)v.findViewById(R.id.Readflag);
    holder.Title = (TextView)v.findViewById(R.id.Title);
    holder.Descrp = (TextView)v.findViewById(R.id.Descrp);
    holder.EnterBtn = (Button)v.findViewById(R.id.EnterBtn);
    holder.EnterBtn.setVisibility(View.VISIBLE);
    holder.DelBtn = (Button)v.findViewById(R.id.DelBtn);
    holder.DelBtn.setVisibility(View.INVISIBLE);
    v.setTag(holder);
    
    holder.Title.setText(cursor.getString(mTitleIndex));
    // Html.fromHtml turns the description markup into styled text.
    holder.Descrp.setText(Html.fromHtml(cursor.getString(mDescrpIndex)));
    if (holder.Descrp.getVisibility() == View.VISIBLE) holder.Descrp.setVisibility(View.GONE);
    
	// A read flag of 0 means unread, shown with a white title; any other value is shown as read
	// with a gray title.
	if (cursor.getInt(mReadFlagIndex) == 0) {
		holder.Readflag.setImageResource(R.drawable.item_unread); 
		holder.Title.setTextColor(Color.WHITE);
	} else {
		holder.Readflag.setImageResource(R.drawable.item_read);
		holder.Title.setTextColor(Color.GRAY);
	}
	
	 
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
			
			final Button delButton = (Button)view.findViewById(R.id.DelBtn);			
	        final Button enterButton = (Button)view.findViewById(R.id.EnterBtn);
	        delButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Deletes by the row id at this position, then requeries so the row leaves the
					// list.
					mActivity.getContentResolver().delete(FeedData.EntryColumns.ENTRY_CONTENT_URI(getItemId(position)), null, null);
					getCursor().requery();
				}    		    	
	        });
	        enterButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {					
					// Setting webpos first lets previous/next continue from this row.
					mActivity.webpos = position;
					ContentValues values = new ContentValues();
					values.put("readflag", 1);
		   
					mActivity.getContentResolver().update(
										FeedData.EntryColumns.ENTRY_CONTENT_URI(getItemId(position)),
										values, null, null);
					// getItem moves the shared cursor to this row before the fields are read.
					Cursor c = (Cursor) getItem(position);					
					mActivity.newsItemTitle = c.getString(mTitleIndex);
			        mActivity.newsItemLink  = c.getString(mLinkIndex);
			        mActivity.newsItemDescription = c.getString(mDescrpIndex);
			        mActivity.updateWebView();
			       
			        if (Prefs.get3DRead(mActivity)) {
					mActivity.my3d.applyRotation(1, 0, 90);
					} else {
						mActivity.mContainerBackward.setVisibility(View.VISIBLE);
						mActivity.mContainerBackward.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_left_in));
						mActivity.mContainerForward.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_out));
						mActivity.mContainerForward.setVisibility(View.GONE);
					}
				}
	        });
	        
	        // One detector per row view, bound to that view's buttons.
	        final GestureDetector gestureDetector = new GestureDetector(mActivity,new ItemListAdapterOnGestureListener(mActivity, view));
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			
			return view;
	}
	 
	
/**
 * References to a row's views, stored as the view's tag in bindView.
 */
public class MyHolder{  
	   ImageView Readflag;
	   TextView  Title;
	   TextView  Descrp;   
	   Button EnterBtn;
		Button DelBtn;	   
    }  
	public class MyRss {
		   String TITLE;
		   String LINK;
		   String DESCRIPTION;
		   public MyRss() {
			   TITLE = null; 
			   LINK = null; 
			   DESCRIPTION = null;
		   } 
	   }
}
