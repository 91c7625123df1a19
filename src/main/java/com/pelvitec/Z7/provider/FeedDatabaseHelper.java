/*
 * Creates the SQLite file z7feed.db at schema version 1 with three tables: feedchannels, feeditems
 * whose channel_id refers to a feedchannels _id, and feedsearch holding only a title and link.
 * Date columns are INTEGER and receive millisecond times from the provider.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for creating database tables 
 *
 */
class FeedDatabaseHelper extends SQLiteOpenHelper {

	public FeedDatabaseHelper(Context context) {
		super(context, "z7feed.db", null, 1);
	}

	/**
	 * Runs only when the database file does not exist yet, so edits here never reach installs that
	 * already have the tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create Channels table
		db.execSQL("create table feedchannels ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,subDate INTEGER, title TEXT, feedLink TEXT, "
				+ "link TEXT, description TEXT, language TEXT, copyright TEXT, pubDate INTEGER, lastBuildDate INTEGER,"
				+ " category TEXT, ttl INTEGER, image_url TEXT, isNew BOOLEAN, created INTEGER, modified INTEGER);");
		
		// Create Items table
		db.execSQL("create table feeditems ("  
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,channel_id INTEGER, title TEXT, link TEXT, description TEXT, "
				+ "pubDate INTEGER, category TEXT, image_url TEXT, isUnread BOOLEAN, created INTEGER,"
				+ " modified INTEGER, FOREIGN KEY (channel_id) REFERENCES feedchannels (_id) );");
		
		// Create search results table
		db.execSQL("create table feedsearch ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT, link TEXT);");
	}

	/**
	 * Empty, so raising the version number above 1 leaves existing tables and data exactly as they
	 * were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
	}
}
