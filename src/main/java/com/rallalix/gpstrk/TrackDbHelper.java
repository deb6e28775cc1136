/*
 * Creates and versions the SQLite file behind TrackDatabase. The constructor names the file and
 * the schema version. onCreate builds the four tables and indexes the column each is looked up by.
 * onUpgrade discards every table and index and calls onCreate again. The column order in each
 * create statement fixes the positions TrackDatabase reads by index.
 */
package com.rallalix.gpstrk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class.
 * */
class TrackDbHelper extends SQLiteOpenHelper {

	public TrackDbHelper(Context context) {
		// Raising the version number above 4 makes SQLiteOpenHelper call onUpgrade on the next
		// open, and that deletes all stored tracks.
		super(context, "TrackDB.sql", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/* Create tables for tracks, points of interest (pois), segments
		 * and their points. Records are keyed by "_id", and the columns
		 * used for lookups are indexed. */
		db.execSQL("create table if not exists tracks (_id INTEGER PRIMARY KEY, "
			+ "timestamp REAL, name TEXT, description TEXT, flags INTEGER, "
			+ "idx INTEGER UNIQUE, thumbnail BLOB)");
		db.execSQL("create index if not exists tracks_idx_index on tracks (idx)");
		db.execSQL("create table if not exists pois (_id INTEGER PRIMARY KEY, "
			    + "track_id INTEGER, timestamp REAL, latitude REAL, "
			    + "longitude REAL, altitude REAL, horizontal_accuracy REAL, "
			    + "vertical_accuracy REAL, name TEXT, description TEXT, photo BLOB)");
		db.execSQL("create index if not exists pois_track_index on pois (track_id)");
		db.execSQL("create table if not exists segments (_id INTEGER PRIMARY KEY, "
			    + "track_id INTEGER)");
		db.execSQL("create index if not exists segments_track_index on segments (track_id)");
		db.execSQL("create table if not exists points (_id INTEGER PRIMARY KEY, "
				+ "segment_id INTEGER, timestamp REAL, latitude REAL, longitude REAL, "
				+ "altitude REAL, horizontal_accuracy REAL, vertical_accuracy REAL, "
				+ "speed REAL, course REAL)");
		db.execSQL("create index if not exists points_segment_index on points (segment_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/* Just drop tables and recreate new ones */
		db.execSQL("drop index if exists trackIndex");
		db.execSQL("drop index if exists segmentIndex");
		db.execSQL("drop index if exists tracks_idx_index");
		db.execSQL("drop index if exists pois_track_index");
		db.execSQL("drop index if exists segments_track_index");
		db.execSQL("drop index if exists points_segment_index");
		db.execSQL("drop table if exists tracks");
		db.execSQL("drop table if exists pois");
		db.execSQL("drop table if exists segments");
		db.execSQL("drop table if exists points");
		onCreate(db);
	}


}
