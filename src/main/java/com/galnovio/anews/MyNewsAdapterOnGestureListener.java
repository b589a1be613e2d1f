/*
 * Interprets touches on one subscribed-feed row, created by MyNewsAdapter.getView with that row's
 * view and feed id. A single tap opens the feed's entries in ItemGalleryActivity or
 * ItemListActivity, as Prefs.getOpenGallery chooses, and passes the entry URI, the id and the
 * entry count. A long press goes to the view's own long-click handling, and a horizontal fling
 * toggles the row's delete button.
 */
package com.galnovio.anews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.Prefs;

public class MyNewsAdapterOnGestureListener implements GestureDetector.OnGestureListener {

    /**
     * Distance in pixels along x and velocity that a fling must both exceed.
     */
    final int FLING_MIN_DISTANCE = 80;
    final int FLING_MIN_VELOCITY = 150;

    private Context mContext;
    private View mView;
    private Button mDelButton;
    private long mRssId;

    public MyNewsAdapterOnGestureListener(Context context, View view, long rssId) {
        mContext = context;
        mView = view;

        mDelButton = (Button) mView.findViewById(R.id.DelBtn);
        mRssId = rssId;
    }

    public boolean onDown(MotionEvent e) {
        // Returning true on down lets the detector go on to recognise taps, flings and long
        // presses for this row.
        return true;
    }

    // A horizontal fling in either direction toggles the delete button
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Leftward and rightward flings do the same toggle. For example, moving from x 300 to x
        // 200 covers 100, which is above 80, so with |velocityX| over 150 the button flips between
        // INVISIBLE and VISIBLE.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (mDelButton.getVisibility() == View.INVISIBLE) {
                mDelButton.setVisibility(View.VISIBLE);
            } else {
                mDelButton.setVisibility(View.INVISIBLE);
            }
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (mDelButton.getVisibility() == View.INVISIBLE) {
                mDelButton.setVisibility(View.VISIBLE);
            } else {
                mDelButton.setVisibility(View.INVISIBLE);
            }
        }
        return false;
    }

    public void onLongPress(MotionEvent e) {
        mView.performLongClick();
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;

    }

    public void onShowPress(MotionEvent e) {

    }
    public boolean onSingleTapUp(MotionEvent e) {
        Log.v("MyNewsAdapterOnGestureListener", "====onSingleTapUp finished");
        Intent it;
        if (Prefs.getOpenGallery(mContext)) {
            it = new Intent(mContext, ItemGalleryActivity.class);
        } else {
            it = new Intent(mContext, ItemListActivity.class);
        }

        // The entry URI is queried only to count its rows. That count goes into the bundle as
        // HasCount, next to the feed id cast to int.
        Uri uri = FeedData.EntryColumns.CONTENT_URI(mRssId);
        Cursor c = mContext.getContentResolver().query(uri, FeedData.EntryColumns.COLUMNS, null, null, null);
        int count = c.getCount();
        c.close();
        it.setData(uri);
        Bundle b = new Bundle();
        b.putInt("_id", (int) mRssId);
        it.putExtra("com.ghost.rssnews.MyNewsActivity", b);
        b.putInt("HasCount", count);
        mContext.startActivity(it);
        
        return false;
    }
}
