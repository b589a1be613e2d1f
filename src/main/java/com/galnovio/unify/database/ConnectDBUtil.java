/*
 * SQLite helper for the statistics records. It keeps one shared instance per application context,
 * creates a single table on first open, and offers one insert method for the statistics sender.
 */
package com.galnovio.unify.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 统计 SDK 的本地数据库：保存已发送的统计记录，每个应用一个。
 */
public class ConnectDBUtil extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "statistics.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_RECORDS = "records";

	/**
	 * getInstance replaces this whenever it is given an application context different from the one
	 * the instance was made with.
	 */
	private static ConnectDBUtil instance;
	private final Context appContext;

	private ConnectDBUtil(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	public static synchronized ConnectDBUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Comparing application contexts, not the caller's own context, lets every activity or
		// service of the same app share one instance.
		if (instance == null || instance.appContext != appContext) {
			instance = new ConnectDBUtil(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids keep growing and are never reused; time holds whatever epoch
		// milliseconds the caller passes.
		db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type TEXT, content TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 保存一条统计记录 */
	public long addRecord(String type, String content, long time) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("content", content);
		values.put("time", time);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return getWritableDatabase().insert(TABLE_RECORDS, null, values);
	}
}
