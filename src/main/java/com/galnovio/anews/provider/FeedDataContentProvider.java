/*
 * Serves three SQLite tables (rss, entries, recommend) through the content URIs defined in
 * FeedData. URI_MATCHER turns each path into a code. Each CRUD method switches on that code to
 * pick the table and an id filter read from the path segments, adds the caller's selection, and
 * runs against the one database handle opened in onCreate. Observers of the request URI are
 * notified only when rows actually change. The schema is built from FeedData's column and type
 * arrays the first time the database file is missing.
 */
package com.galnovio.anews.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class FeedDataContentProvider extends ContentProvider {
	private static final String DATABASE_NAME = "rss.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "FeedDataContentProvider";
	/**
	 * Opened once in onCreate and shared by query, insert, update and delete, which all assume
	 * onCreate has already run.
	 */
	private SQLiteDatabase database;

	private static final String TABLE_RSS = "rss";
	private static final String TABLE_ENTRIES = "entries";
	private static final String TABLE_RECOMMEND = "recommend";
	private static final String AND = " AND ";

	/**
	 * Codes returned by URI_MATCHER. A URI that matches no pattern yields UriMatcher.NO_MATCH
	 * instead.
	 */
	private static final int URI_RECOMMEND = 1;
	private static final int URI_RECOMMENDS = 2;
	private static final int URI_RSS = 3;
	private static final int URI_RSSES = 4;
	private static final int URI_ENTRY = 5;
	private static final int URI_ENTRIES = 6;
	private static final int URI_ALLENTRIES = 7;
	private static final int URI_ALLENTRIES_ENTRY = 8;
	private static UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// '#' matches a numeric segment, so rss/7/entries/42 gives URI_ENTRY with the feed id at
		// segment 1 and the entry id at segment 3, the indexes the methods read.
		URI_MATCHER.addURI(FeedData.AUTHORITY, "rss", URI_RSSES);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "rss/#", URI_RSS);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "rss/#/entries", URI_ENTRIES);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "rss/#/entries/#", URI_ENTRY);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "recommend", URI_RECOMMENDS);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "recommend/#", URI_RECOMMEND);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "entries", URI_ALLENTRIES);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "entries/#",
				URI_ALLENTRIES_ENTRY);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = URI_MATCHER.match(uri);
		String table = null;
		StringBuilder where = new StringBuilder();
		switch (uriType) {
		case URI_RSS:
			table = TABLE_RSS;
			// The '#' pattern guarantees segment 1 is numeric; it is captured as a final Long so
			// the thread below can use it.
			final Long rssId = Long.valueOf(uri.getPathSegments().get(1));
			// entries of the feed are removed in the background
			new Thread() {
				public void run() {
					// Calls this method again with rss/7/entries, which matches URI_ENTRIES and
					// removes rows whose rss_id is 7; the rss row delete below does not wait for
					// it.
					delete(FeedData.EntryColumns.CONTENT_URI(rssId), null, null);
				}
			}.start();
			where.append(FeedData.RssColumns._ID).append('=').append(rssId);
			break;
		case URI_RSSES:
			table = TABLE_RSS;
			// The entries of every feed that the selection picks (all feeds without one) go first,
			// while the rss rows still exist; the table-wide delete then removes those rss rows.
			delete(FeedData.EntryColumns.CONTENT_URI, FeedData.EntryColumns.RSS_ID + " IN (SELECT "
					+ FeedData.RssColumns._ID + " FROM " + TABLE_RSS
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
			break;
		case URI_ENTRY:
			table = TABLE_ENTRIES;
			// The entry is matched by _id alone; the feed id in segment 1 is not checked.
			String entryId = uri.getPathSegments().get(3);
			where.append(FeedData.EntryColumns._ID).append('=').append(entryId);
			break;
		case URI_ENTRIES:
			table = TABLE_ENTRIES;
			String rssId2 = uri.getPathSegments().get(1);
			where.append(FeedData.EntryColumns.RSS_ID).append('=')
					.append(rssId2);
			break;
		case URI_ALLENTRIES:
			table = TABLE_ENTRIES;
			// No id filter is added, so with an empty selection the WHERE clause is empty and
			// every entry row is deleted; URI_RSSES behaves the same for feeds.
			break;
		case URI_ALLENTRIES_ENTRY:
			table = TABLE_ENTRIES;
			String entriesId = uri.getPathSegments().get(1);
			where.append(FeedData.EntryColumns._ID).append('=')
					.append(entriesId);
			break;
		}

		// The caller's selection is ANDed onto the id filter, e.g. "_id=5 AND (readflag=0)". With no
		// id filter it is used alone.
		if (!TextUtils.isEmpty(selection)) {
			if (where.length() > 0) {
				where.append(AND).append('(').append(selection).append(')');
			} else {
				where.append(selection);
			}
		}

		// Returns the number of removed rows, and notifies observers of uri only when at least one
		// row was removed.
		int result = database.delete(table, where.toString(), selectionArgs);
		if (result > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Collection URIs map to dir types and single-row URIs to item types; both entry URI forms
		// share the same types, and an unmatched URI throws.
		switch (URI_MATCHER.match(uri)) {
		case URI_RSSES:
			type = "vnd.android.cursor.dir/vnd.feeddata.feed";
			break;
		case URI_RSS:
			type = "vnd.android.cursor.item/vnd.feeddata.feed";
			break;
		case URI_RECOMMENDS:
			type = "vnd.android.cursor.dir/vnd.feeddata.recommend";
			break;
		case URI_RECOMMEND:
			type = "vnd.android.cursor.item/vnd.feeddata.recommend";
			break;
		case URI_ENTRIES:
		case URI_ALLENTRIES:
			type = "vnd.android.cursor.dir/vnd.feeddata.entries";
			break;
		case URI_ENTRY:
		case URI_ALLENTRIES_ENTRY:
			type = "vnd.android.cursor.item/vnd.feeddata.entries";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the three collection URIs accept inserts; any single-row URI, and any recommend
		// URI, throws IllegalArgumentException.
		int uriType = URI_MATCHER.match(uri);
		long rowId = 0;
		switch (uriType) {
		case URI_RSSES:
			rowId = database.insert(TABLE_RSS, null, values);
			break;
		case URI_ENTRIES:
			String rssId = uri.getPathSegments().get(1);
			// The feed id from the path overrides any rss_id the caller put in values, and the
			// caller's ContentValues object is changed in place.
			values.put(FeedData.EntryColumns.RSS_ID, rssId);
			rowId = database.insert(TABLE_ENTRIES, null, values);
			break;
		case URI_ALLENTRIES:
			rowId = database.insert(TABLE_ENTRIES, null, values);
			break;
		default:
			throw new IllegalArgumentException("Illegal insert");
		}
		if (rowId > -1) {
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, rowId);
		}
		throw new SQLException("Could not insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// The helper creates the schema if the file is missing and opens it read-write; the result
		// tells the system whether the provider loaded.
		database = new DatabaseHelper(this.getContext(), DATABASE_NAME,
				DATABASE_VERSION).getWritableDatabase();

		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// appendWhere sets the id filter, and SQLiteQueryBuilder joins it with the caller's
		// selection by AND.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
		case URI_RSS:
			queryBuilder.setTables(TABLE_RSS);
			String rssId = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(FeedData.RssColumns._ID + '=' + rssId);
			break;
		case URI_RSSES:
			queryBuilder.setTables(TABLE_RSS);
			break;
		case URI_ENTRY:
			queryBuilder.setTables(TABLE_ENTRIES);
			String entryId = uri.getPathSegments().get(3);
			queryBuilder.appendWhere(FeedData.EntryColumns._ID + '=' + entryId);
			break;
		case URI_ENTRIES:
			queryBuilder.setTables(TABLE_ENTRIES);
			String rssId2 = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(FeedData.EntryColumns.RSS_ID + '='
					+ rssId2);
			break;
		case URI_ALLENTRIES:
			queryBuilder.setTables(TABLE_ENTRIES);
			break;
		case URI_ALLENTRIES_ENTRY:
			queryBuilder.setTables(TABLE_ENTRIES);
			String entryId2 = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(FeedData.EntryColumns._ID + '='
					+ entryId2);
			break;
		case URI_RECOMMEND:
			queryBuilder.setTables(TABLE_RECOMMEND);
			String recommendId = uri.getPathSegments().get(1);
			// Recommend rows use the same _id column name that BaseColumns gives every table.
			queryBuilder.appendWhere(FeedData.EntryColumns._ID + '='
					+ recommendId);
			break;
		case URI_RECOMMENDS:
			queryBuilder.setTables(TABLE_RECOMMEND);
			break;
		}
		Cursor cur = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to uri, so a notifyChange on that URI from insert, update or delete
		// tells the cursor's observers to reload.
		cur.setNotificationUri(this.getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Uses the same path-to-filter mapping as delete, but also accepts recommend/#, and it
		// never cascades to other tables.
		int uriType = URI_MATCHER.match(uri);
		String table = null;
		StringBuilder where = new StringBuilder();

		switch (uriType) {
		case URI_RECOMMEND:
			table = TABLE_RECOMMEND;
			String recommendId = uri.getPathSegments().get(1);
			where.append(FeedData.RssColumns._ID).append('=')
					.append(recommendId);
			break;
		case URI_RSS:
			table = TABLE_RSS;
			String rssId = uri.getPathSegments().get(1);
			where.append(FeedData.RssColumns._ID).append('=').append(rssId);
			break;
		case URI_RSSES:
			table = TABLE_RSS;
			break;
		case URI_ENTRY:
			table = TABLE_ENTRIES;
			String entryId = uri.getPathSegments().get(3);
			where.append(FeedData.EntryColumns._ID).append('=').append(entryId);
			break;
		case URI_ENTRIES:
			table = TABLE_ENTRIES;
			String mRssId = uri.getPathSegments().get(1);
			where.append(FeedData.EntryColumns.RSS_ID).append('=').append(mRssId);
			break;
		case URI_ALLENTRIES:
			table = TABLE_ENTRIES;
			break;
		case URI_ALLENTRIES_ENTRY:
			table = TABLE_ENTRIES;
			String mEntryId = uri.getPathSegments().get(1);
			where.append(FeedData.EntryColumns._ID).append('=').append(mEntryId);
			break;
		}

		// Joins the caller's selection to the id filter in the same way delete does.
		if (!TextUtils.isEmpty(selection)) {
			if (where.length() > 0) {
				where.append(AND).append('(').append(selection).append(')');
			} else {
				where.append(selection);
			}
		}

		// values are applied to every matched row: entries/42 with readflag=1 becomes UPDATE
		// entries SET readflag=1 WHERE _id=42.
		int result = database
				.update(table, values, where.toString(), selectionArgs);
		if (result > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	/**
	 * A plain class rather than an SQLiteOpenHelper. It creates the tables itself on first run and
	 * keeps an open read-write handle.
	 */
	private class DatabaseHelper {
		private SQLiteDatabase database;

		public DatabaseHelper(Context context, String name, int version) {
			try {
				// create the tables on first start only
				File dbfile = context.getDatabasePath(DATABASE_NAME);
				// Tables are created only when the file is absent. An existing file is opened as
				// it is, so columns later added to FeedData reach only fresh installs.
				if (!dbfile.exists()) {
					Log.v(TAG, "dbfile don`t exist!");
					SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME,
							Context.MODE_PRIVATE, null);
					db.execSQL(createTable(TABLE_RSS, FeedData.RssColumns.COLUMNS,
							FeedData.RssColumns.TYPES));
					db.execSQL(createTable(TABLE_ENTRIES,
							FeedData.EntryColumns.COLUMNS,
							FeedData.EntryColumns.TYPES));
					db.execSQL(createTable(TABLE_RECOMMEND,
							FeedData.RecommendColumns.COLUMNS,
							FeedData.RecommendColumns.TYPES));
					// Closed here because the constructor reopens the file below by its path.
					db.close();
				}
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
			// Opens the file created above.
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		}

		public void onCreate(SQLiteDatabase database) {
		}

		/**
		 * For rss this builds "CREATE TABLE IF NOT EXISTS rss (_id INTEGER PRIMARY KEY
		 * AUTOINCREMENT, recommend_id INTEGER, ...);", joining name and type pairs with ", ".
		 */
		private String createTable(String table, String[] columns,
				String[] types) {
			// Rejects null or empty arrays and unequal lengths, since the loop pairs columns[n]
			// with types[n].
			if (table == null || columns == null || types == null
					|| types.length != columns.length || types.length == 0) {
				throw new IllegalArgumentException(
						"Invalid parameters for creating table " + table);
			}
			StringBuilder stringBuilder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS ");
			stringBuilder.append(table);
			stringBuilder.append(" (");
			int size = columns.length;
			for (int n = 0; n < size; n++) {
				if (n > 0) {
					stringBuilder.append(", ");
				}
				stringBuilder.append(columns[n]).append(' ').append(types[n]);
			}
			stringBuilder.append(");");
			return stringBuilder.toString();
		}

		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}

		/**
		 * Returns the handle opened in the constructor. No new connection is made on each call.
		 */
		public SQLiteDatabase getWritableDatabase() {
			return database;
		}
	}
}
