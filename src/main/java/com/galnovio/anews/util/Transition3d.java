package com.galnovio.anews.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class Transition3d {
	
	private ViewGroup mContainerForward;
	private ViewGroup mContainerBackward;
	private ViewGroup mContainer;

	public Transition3d(ViewGroup container, ViewGroup forward, ViewGroup backward) {
		mContainer = container;
		mContainerForward = forward;
		mContainerBackward = backward;
	}
	
	public void applyRotation(int position, float start, float end) {
        // Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
 
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
 
		mContainer.startAnimation(rotation);
	}
	
	
	/**
	 * This class listens for the end of the first half of the animation.
	 * It then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;
 
		private DisplayNextView(int position) {
			mPosition = position;
		}
 
		@Override
		public void onAnimationStart(Animation animation) {
		}
 
		@Override
		public void onAnimationEnd(Animation animation) {
			mContainer.post(new SwapViews(mPosition, mContainer));
		}
 
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}


	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;
		private final ViewGroup mContainer;
 
		public SwapViews(int position, ViewGroup container) {
			mPosition = position;
			mContainer = container;
		}
 
		@Override
		public void run() {

			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
 
			if (mPosition > -1) {
				mContainerForward.setVisibility(View.GONE);
				mContainerBackward.setVisibility(View.VISIBLE);
				mContainerBackward.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				mContainerBackward.setVisibility(View.GONE);
				mContainerForward.setVisibility(View.VISIBLE);
				mContainerForward.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}
 
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}
}
