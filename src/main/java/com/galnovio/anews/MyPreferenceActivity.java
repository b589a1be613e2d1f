/*
 * Shows the app's settings screen, built from the preferences XML resource, whose saved values
 * Prefs reads back.
 */
package com.galnovio.anews;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MyPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
