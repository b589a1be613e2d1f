/*
 * Defines the contract for the feed content provider: the authority, the content URIs callers
 * address, and the column names for each of the three tables (feeds, recommendations, entries),
 * each with a parallel TYPES array. FeedDataContentProvider pairs COLUMNS[i] with TYPES[i] to
 * build each CREATE TABLE statement, so the two arrays must keep the same length and order.
 */
package com.galnovio.anews.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FeedData {

	public static final String CONTENT = "content://";

	public static final String AUTHORITY = "com.galnovio.anews";

	/**
	 * SQL type fragments that fill only the TYPES arrays below; AUTOINCREMENT keeps SQLite from
	 * reusing the _id of a deleted row.
	 */
	private static final String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String TYPE_TEXT = "TEXT";
	private static final String TYPE_DATETIME = "DATETIME";
	private static final String TYPE_INT = "INTEGER";

	public static final class RssColumns implements BaseColumns {

		private RssColumns() {
		}

		public static final String TOTAL_COUNT = "total_count";
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + AUTHORITY + "/rss");

		public static final String RECOMMEND_ID = "recommend_id";
		public static final String RSS_NAME = "rss_name";
		public static final String RSS_URL = "rss_url";
		public static final String UNREAD_COUNT = "unread_count";
		public static final String LAST_UPDATED = "last_updated";

		/**
		 * Index order matters: TYPES at the same position gives each column its SQL type, so _id
		 * becomes the primary key and unread_count and total_count default to 0.
		 */
		public static final String[] COLUMNS = { _ID, RECOMMEND_ID, RSS_NAME,
				RSS_URL, UNREAD_COUNT, TOTAL_COUNT, LAST_UPDATED };

		/**
		 * last_updated is stored as TEXT with a fixed default string, so a feed inserted without
		 * it gets that value.
		 */
		public static final String[] TYPES = { TYPE_PRIMARY_KEY, TYPE_INT,
				TYPE_TEXT, TYPE_TEXT, TYPE_INT + " DEFAULT (0)",
				TYPE_INT + " DEFAULT (0)",
				TYPE_TEXT + " DEFAULT ('2010-01-01 00:00:00')" };

		public static final Uri CONTENT_URI(long rssId) {
			return Uri.parse(CONTENT + AUTHORITY + "/rss/" + rssId);
		}
	}

	public static final class RecommendColumns implements BaseColumns {
		private RecommendColumns() {
		}

		public static final String TITLE = "title";
		public static final String LINK = "link";
		public static final String CHANNEL = "channel";
		public static final String CATEGORY = "category";
		public static final String CHANNEL_ID = "channel_id";
		public static final String CATEGORY_ID = "category_id";
		public static final String SUB_ID = "sub_id";
		public static final String FLAG = "flag";

		public static final Uri CONTENT_URI = Uri.parse(CONTENT + AUTHORITY
				+ "/recommend");
		/**
		 * channel, category, title and link are TEXT; the three id columns are INTEGER, and flag
		 * defaults to 0.
		 */
		public static final String[] COLUMNS = { _ID, CHANNEL, CATEGORY, TITLE,
				LINK, CHANNEL_ID, CATEGORY_ID, SUB_ID, FLAG };

		public static final String[] TYPES = { TYPE_PRIMARY_KEY, TYPE_TEXT,
				TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_INT, TYPE_INT, TYPE_INT,
				TYPE_INT + " DEFAULT (0)" };
		/**
		 * Raw projection fragments. DISTINCT collapses repeated categories to one row each, and
		 * aliasing category_id as _id gives the result the _id column that Android's CursorAdapter
		 * requires.
		 */
		public static final String[] GROUP_COLUMNS = {
				" DISTINCT category_id as _id", CATEGORY };

		public static final String[] CHILD_COLUMNS = { _ID, TITLE, LINK, FLAG };

		/**
		 * Same pattern per channel: one row for each distinct channel_id, exposed as _id.
		 */
		public static final String[] REC_COLUMNS = { "DISTINCT channel_id AS _id",
				CHANNEL };

		public static final Uri CONTENT_URI(long recommendId) {
			return Uri.parse(CONTENT + AUTHORITY + "/recommend/" + recommendId);
		}
	}

	public static class EntryColumns implements BaseColumns {

		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String LINK = "link";
		public static final String PUBDATE = "pubDate";
		public static final String RSS_ID = "rss_id";
		public static final String IMGURL = "imgurl";
		public static final String READFLAG = "readflag";
		public static final String STARRED = "starred";

		/**
		 * readflag and starred default to 0 when an entry is inserted without them; pubDate is
		 * kept as TEXT.
		 */
		public static final String[] COLUMNS = { _ID, RSS_ID, TITLE,
				DESCRIPTION, PUBDATE, LINK, READFLAG, IMGURL, STARRED };

		public static final String[] TYPES = { TYPE_PRIMARY_KEY, TYPE_INT,
				TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_INT
						+ " DEFAULT (0)", TYPE_TEXT, TYPE_INT + " DEFAULT (0)" };

		public static Uri CONTENT_URI = Uri.parse(CONTENT + AUTHORITY
				+ "/entries");

		/**
		 * Feed-scoped entries: rssId 7 gives .../rss/7/entries. The provider forces rss_id to 7 on
		 * insert there and filters on rss_id for query, update and delete.
		 */
		public static Uri CONTENT_URI(long rssId) {
			return Uri.parse(CONTENT + AUTHORITY + "/rss/" + rssId + "/entries");
		}

		/**
		 * A single entry addressed by its own _id with no feed segment, e.g. .../entries/42.
		 */
		public static Uri ENTRY_CONTENT_URI(long entriesId) {
			return Uri.parse(CONTENT + AUTHORITY + "/entries/" + entriesId);
		}
	}
}
