/*
 * Displays one feed item that arrives in the launching intent as a bundle extra, filling three
 * text views from the bundle's title, description and link strings.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one item of a previewed feed: its title, description and link.
 */
public class NewsDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		// The caller must attach this bundle extra; if it is absent, getBundleExtra returns null
		// and the lookups below throw.
		Bundle b = getIntent().getBundleExtra("android.intent.extra.rssItem");
		((TextView) findViewById(R.id.Title)).setText(b.getString("title"));
		((TextView) findViewById(R.id.Descrp)).setText(b.getString("description"));
		((TextView) findViewById(R.id.link)).setText(b.getString("link"));
	}
}
