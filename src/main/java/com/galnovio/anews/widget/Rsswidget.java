/*
 * Builds one RemoteViews from the homescreenwidget layout and fills its seven text slots from a
 * title query sorted by PUBDATE descending. It then pushes that view to all the widget ids it is
 * given.
 */
package com.galnovio.anews.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.galnovio.anews.R;
import com.galnovio.anews.provider.FeedData;

public class Rsswidget extends AppWidgetProvider {

	private static final int[] NEWS = { R.id.news_1, R.id.news_2, R.id.news_3, R.id.news_4,
			R.id.news_5, R.id.news_6, R.id.news_7 };

	// Shows the titles of the newest stored entries.
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreenwidget);
		Cursor c = context.getContentResolver().query(FeedData.EntryColumns.CONTENT_URI,
				new String[] { FeedData.EntryColumns.TITLE }, null, null,
				FeedData.EntryColumns.PUBDATE + " DESC");
		for (int i = 0; i < NEWS.length; i++) {
			// moveToPosition returns false past the last row, so when there are fewer than seven
			// entries the remaining slots are cleared to empty text.
			views.setTextViewText(NEWS[i], c.moveToPosition(i) ? c.getString(0) : "");
		}
		c.close();
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
