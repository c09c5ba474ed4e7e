/*
 * Opens the app's single SQLite database through one helper shared by the whole process and
 * creates its three tables: classes, styles kept per class, and the cached group list. On a schema
 * version change every table is dropped and created again, so the stored rows act as a cache that
 * can be loaded again.
 */
package com.mirevo.application.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database: the class and style cache (DBColumns) and the user's groups.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mirevo.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which discards every stored row.
	 */
	private static final int DB_VERSION = 1;

	/** The groups of the last GroupAPI.getMyGroupList load, as their JSON, in list order. */
	static final String TABLE_MY_GROUP = "t_my_group";

	private static DBHelper instance;

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the lifelong singleton never holds on to an
			// activity.
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DBColumns.myclass.TABLE_NAME + " (" + DBColumns.myclass.KEY
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DBColumns.myclass.ID + " INTEGER UNIQUE, "
				+ DBColumns.myclass.NAME + " TEXT)");
		// A class ID appears at most once, but a style ID is unique only within its class (CID),
		// so the same style ID may be stored under two classes.
		db.execSQL("CREATE TABLE " + DBColumns.mystyle.TABLE_NAME + " (" + DBColumns.mystyle.KEY
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DBColumns.mystyle.ID + " INTEGER, "
				+ DBColumns.mystyle.NAME + " TEXT, " + DBColumns.mystyle.CID + " INTEGER, "
				+ DBColumns.mystyle.ISHOT + " INTEGER DEFAULT 0, UNIQUE (" + DBColumns.mystyle.CID + ", "
				+ DBColumns.mystyle.ID + "))");
		// groupid is UNIQUE, so a group is stored at most once, and keyid grows with each insert.
		db.execSQL("CREATE TABLE " + TABLE_MY_GROUP
				+ " (keyid INTEGER PRIMARY KEY AUTOINCREMENT, groupid INTEGER UNIQUE, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: all three tables are rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + DBColumns.myclass.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DBColumns.mystyle.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_GROUP);
		onCreate(db);
	}
}
