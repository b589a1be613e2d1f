/*
 * Seeds the database on first start. It creates the icon table if absent, then reads the
 * tab-separated asset line by line and inserts one recommend row per usable line, all in one
 * transaction. Channel and category ids are positions in two lists that grow as new values first
 * appear, so the ids depend on the order of lines in the file.
 */
package com.galnovio.anews.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnovio.anews.provider.FeedData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * First-start seed of rss.db: the favicon cache table and the recommended feeds of
 * assets/recommend.txt (channel, category, title and feed URL, tab separated). Channels are numbered
 * 0..n-1 and categories 0..m-1 in the order the file first names them.
 */
public class InitialDataBase {

	private static final String TAG = "InitialDataBase";

	public static void initial(Context context, SQLiteDatabase database) {
		// This runs before beginTransaction, so the icon table stays even if the seeding below
		// rolls back.
		database.execSQL("CREATE TABLE IF NOT EXISTS icon (iconame TEXT, favicon BLOB)");
		ArrayList<String> channels = new ArrayList<String>();
		ArrayList<String> categories = new ArrayList<String>();
		database.beginTransaction();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("recommend.txt"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.split("\t");
				// Lines with fewer than four fields, or starting with #, are skipped; any fields
				// after the fourth are ignored.
				if (fields.length < 4 || line.startsWith("#")) {
					continue;
				}
				if (!channels.contains(fields[0])) {
					channels.add(fields[0]);
				}
				// A category is keyed together with its channel, so one category name under two
				// channels gets two ids. For example, lines A/x, B/x, A/x give category ids 0, 1,
				// 0.
				String category = fields[0] + "\t" + fields[1];
				if (!categories.contains(category)) {
					categories.add(category);
				}
				ContentValues values = new ContentValues();
				values.put(FeedData.RecommendColumns.CHANNEL, fields[0]);
				values.put(FeedData.RecommendColumns.CATEGORY, fields[1]);
				values.put(FeedData.RecommendColumns.TITLE, fields[2]);
				values.put(FeedData.RecommendColumns.LINK, fields[3]);
				values.put(FeedData.RecommendColumns.CHANNEL_ID, channels.indexOf(fields[0]));
				values.put(FeedData.RecommendColumns.CATEGORY_ID, categories.indexOf(category));
				values.put(FeedData.RecommendColumns.FLAG, 0);
				database.insert("recommend", null, values);
			}
			reader.close();
			// Only a complete read marks success; an IOException skips this, so endTransaction
			// rolls back every row inserted so far.
			database.setTransactionSuccessful();
		} catch (IOException e) {
			Log.v(TAG, e.toString());
		} finally {
			database.endTransaction();
		}
	}
}
