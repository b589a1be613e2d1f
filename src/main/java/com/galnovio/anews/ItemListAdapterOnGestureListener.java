/*
 * Toggles a list row between its enter and delete buttons when the row is flung sideways. The
 * adapter creates one per row view and passes that row's touch events to it through a
 * GestureDetector. A fling in either direction does the same toggle, and other gestures are
 * ignored.
 */
package com.galnovio.anews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ItemListAdapterOnGestureListener implements 
		GestureDetector.OnGestureListener {
	private Context mContext;
	private View mView;
	private Button mEnterButton;
	private Button mDelButton;
	/**
	 * Minimum horizontal travel in pixels and minimum horizontal speed in pixels per second for a
	 * fling to count.
	 */
	final int FLING_MIN_DISTANCE = 80;
	final int FLING_MIN_VELOCITY = 150;
	
	public ItemListAdapterOnGestureListener(Context context, View view) {
		this.mContext = context;
		this.mView = view;
		mEnterButton = (Button) mView.findViewById(R.id.EnterBtn);
		mDelButton = (Button) mView.findViewById(R.id.DelBtn);
	}

	/**
	 * Returning true makes the row's onTouch report the down event handled, so the row keeps
	 * getting the move and up events that let the detector report a fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		    // Left means start x minus end x is over 80, e.g. 300 to 200 at -400 px/s gives 100 >
		    // 80 and 400 > 150.
		    if (e1.getX()-e2.getX()>FLING_MIN_DISTANCE  && Math.abs(velocityX)>FLING_MIN_VELOCITY ) {// Fling left
	    		// Only the state enter shown with delete hidden switches to delete; any other
	    		// state goes back to enter shown.
	    		if (mEnterButton.getVisibility() == View.VISIBLE&&mDelButton.getVisibility() == View.INVISIBLE) {
	    			mEnterButton.setVisibility(View.INVISIBLE);
	    			mDelButton.setVisibility(View.VISIBLE);
	            } else  {
	            	mEnterButton.setVisibility(View.VISIBLE);
	    			mDelButton.setVisibility(View.INVISIBLE);
	            }
	        	
	            Toast.makeText(mContext, "Fling Left", Toast.LENGTH_SHORT).show();
	        } else if (e2.getX()-e1.getX()>FLING_MIN_DISTANCE  && Math.abs(velocityX)>FLING_MIN_VELOCITY ) {// Fling right
	            if (mEnterButton.getVisibility() == View.VISIBLE&&mDelButton.getVisibility() == View.INVISIBLE) {
	    			mEnterButton.setVisibility(View.INVISIBLE);
	    			mDelButton.setVisibility(View.VISIBLE);           
	            } else  {
	            	mEnterButton.setVisibility(View.VISIBLE);
	    			mDelButton.setVisibility(View.INVISIBLE);
	            }  
	            Toast.makeText(mContext, "Fling Right", Toast.LENGTH_SHORT).show();
	         } else {
	           Toast.makeText(mContext, "Other Fling", Toast.LENGTH_SHORT).show();
	         }
		// Returning false reports the fling unhandled even after a toggle.
		return false;
		}


	@Override
	public void onLongPress(MotionEvent e) {
	

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
		}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	


}
