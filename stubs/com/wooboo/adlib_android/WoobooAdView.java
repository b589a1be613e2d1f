/*
 * Stand-in, not the real thing: the ad library's banner view, which no registry serves. It is a
 * plain empty view, so the layouts that place it inflate and show no ad.
 */
package com.wooboo.adlib_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WoobooAdView extends View {

    public WoobooAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
