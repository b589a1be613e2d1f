/*
 * Static readers over the default shared preferences. Each returns the stored value, or a fixed
 * default when the key was never set: false for the four switches and "1" for the background.
 */
package com.galnovio.anews.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the options that MyPreferenceActivity stores; the keys are those of res/xml/preferences.xml.
 */
public class Prefs {

	public static boolean getOpenGallery(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("open.gallery", false);
	}

	public static boolean getUnreadPreference(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("read.unreadfirst", false);
	}

	public static boolean get3DRead(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("read.3d", false);
	}

	public static boolean getAlwaysShow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("read.alwaysshow", false);
	}

	public static String getReadBackground(Context context) {
		// The background option is stored as a string, not a number, so callers must compare or
		// parse it themselves.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("read.background", "1");
	}
}
