/*
 * Wraps one writable SQLite handle with read, insert, update and delete operations on four tables:
 * tracks, pois, segments and points. Pois and segments refer to a track through track_id, and
 * points refer to a segment through segment_id. Reads go through visitor loops that fill one
 * reused record per query and turn NULL numeric columns into NaN. Writes turn NaN back into NULL,
 * so a value makes the round trip unchanged. Deletes cascade by hand, from tracks to pois and
 * segments and from segments to points. Only deleteTrack wraps its cascade in a transaction. Every
 * query method is synchronized on this object; the writers are not.
 */
package com.rallalix.gpstrk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Track database handling. Queries are synchronized and hand each record
 * to a visitor. The record object passed to the visitor is reused for every
 * row, so visitors copy what they want to keep.
 * */
public class TrackDatabase {
	/* Database helper and handle */
	TrackDbHelper dbHelper;
	/**
	 * The single writable handle opened in the constructor and used by every operation below.
	 */
	SQLiteDatabase database;

	/* Visitor classes */
	public abstract static class TrackVisitor {
		/**
		 * @return true to continue the loop, or false to break it.
		 * */
		public abstract boolean visit(Track t);
	}

	/**
	 * Each visit gets the same Poi instance, refilled for every row, so a visitor that keeps a poi
	 * must copy it, as TracksCache does with poi.copy().
	 */
	public abstract static class PoiVisitor {
		/**
		 * @return true to continue the loop, or false to break it.
		 * */
		public abstract boolean visit(Poi t);
	}

	/**
	 * Segment is the record type of the segments table, as read and written by the segment methods
	 * below.
	 */
	public abstract static class SegmentVisitor {
		/**
		 * @return true to continue the loop, or false to break it.
		 * */
		public abstract boolean visit(Segment t);
	}

	/**
	 * The TrackPoint passed in is reused like the other records, and its sequence field holds the
	 * row's _id.
	 */
	public abstract static class PointVisitor {
		/**
		 * @return true to continue the loop, or false to break it.
		 * */
		public abstract boolean visit(TrackPoint p);
	}

	/* Constructor */
	TrackDatabase(Context context) {
		/* Get database */
		dbHelper = new TrackDbHelper(context);
		// getWritableDatabase has SQLiteOpenHelper create or upgrade the schema through
		// TrackDbHelper on first open, so the tables exist before any query below runs.
		database = dbHelper.getWritableDatabase();
	}

	/* Track operations */
	synchronized int getMaxIndex() {
		// An aggregate with no GROUP BY yields one row even when tracks is empty, so the -1 below
		// is kept only if moveToFirst finds no row at all.
		String[] tracksMax = new String[] { "MAX(idx)" };
		Cursor cursor = database.query("tracks", tracksMax, null, null,
				null, null, null);
		int maxIndex = -1;
		if (cursor.moveToFirst()) {
			maxIndex = cursor.getInt(0);
		}
		cursor.close();
		return maxIndex;
	}

	/**
	 * Looks up one track by _id and returns a new Track, or null when no row matches. Columns are
	 * read by position, so they must stay in the tracks table's order in TrackDbHelper: _id,
	 * timestamp, name, description, flags, idx, thumbnail.
	 */
	synchronized Track getTrack(long trackId) {
		Track track = null;
		String idHolder[] = new String[1];
		// The id is bound as a string to the ? placeholder; the INTEGER affinity of _id lets
		// SQLite compare it as a number.
		idHolder[0] = String.format("%d", trackId);
		Cursor cursor = database.query("tracks", null,
				"_id = ?", idHolder, null, null, null, null);
		if (cursor.moveToFirst()) {
			track = new Track();
			track.id = cursor.getLong(0);
			// A NULL timestamp becomes NaN, the inverse of insertTrack and updateTrack writing NaN
			// as NULL.
			track.timestamp = cursor.isNull(1) ? Double.NaN : cursor.getDouble(1);
			track.name = cursor.getString(2);
			track.description = cursor.getString(3);
			track.flags = cursor.getInt(4);
			track.index = cursor.getInt(5);
			track.thumbnail = cursor.getBlob(6);
		}
		cursor.close();
		return track;
	}

	/**
	 * Visits tracks in ascending idx order, refilling one Track for every row. Returns true in
	 * every case, including an empty table, where the visitor is never called.
	 */
	synchronized boolean forEachTrack(TrackVisitor visitor) {
		/* Iterate through all records in the database, calling the given
		 * visitor for each track up until visitor returns false.
		 */
		Track track = new Track();
		Cursor cursor = database.query("tracks", null,
				null, null, null,
				null, "idx", null);
		boolean isMore = cursor.moveToFirst();
		while (isMore) {
			track.id = cursor.getLong(0);
			track.timestamp = cursor.isNull(1) ? Double.NaN : cursor.getDouble(1);
			track.name = cursor.getString(2);
			track.description = cursor.getString(3);
			track.flags = cursor.getInt(4);
			track.index = cursor.getInt(5);
			if (cursor.isNull(6)) {
				track.thumbnail = null;
			} else {
				track.thumbnail = cursor.getBlob(6);
			}
			// The cursor advances only after the visitor returns true, so a false ends the loop on
			// the row just visited and the cursor is still closed below.
			isMore = visitor.visit(track);
			if (isMore) {
				isMore = cursor.moveToNext();
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Visits the segments whose track_id equals trackId, with no ORDER BY. Only the _id and
	 * track_id columns are copied into the reused Segment.
	 */
	synchronized boolean forEachSegment(long trackId, SegmentVisitor visitor) {
		Segment segment = new Segment();
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", trackId);
		Cursor cursor = database.query("segments", null,
				"track_id = ?", idHolder, null, null, null, null);
		boolean isMore = cursor.moveToFirst();
		while (isMore) {
			segment.id = cursor.getLong(0);
			segment.trackId = cursor.getLong(1);
			isMore = visitor.visit(segment);
			if (isMore) {
				isMore = cursor.moveToNext();
			}

		}
		cursor.close();
		return true;
	}

	/**
	 * Visits the pois of one track. Columns 2 to 7 map NULL to NaN, while name, description and
	 * photo are read as stored. Positions follow the pois table in TrackDbHelper.
	 */
	synchronized boolean forEachPoi(long trackId, PoiVisitor visitor) {
		Poi poi = new Poi();
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", trackId);
		Cursor cursor = database.query("pois", null,
				"track_id = ?", idHolder, null, null, null, null);
		boolean isMore = cursor.moveToFirst();
		while (isMore) {
			poi.id = cursor.getLong(0);
			poi.trackId = cursor.getLong(1);
			poi.timestamp = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
			poi.latitude = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
			poi.longitude = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
			poi.altitude = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
			poi.horizontalAccuracy = cursor.isNull(6) ? Double.NaN : cursor.getDouble(6);
			poi.verticalAccuracy = cursor.isNull(7) ? Double.NaN : cursor.getDouble(7);
			poi.name = cursor.getString(8);
			poi.description = cursor.getString(9);
			poi.photo = cursor.getBlob(10);
			isMore = visitor.visit(poi);
			if (isMore) {
				isMore = cursor.moveToNext();
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Starts at the zero-based row position fromIndex instead of the first row. moveToPosition
	 * returns false for a negative value or one at or past the row count, and then nothing is
	 * visited. With five pois, fromIndex 3 visits positions 3 and 4.
	 */
	synchronized boolean forEachPoi(long trackId, int fromIndex, PoiVisitor visitor) {
		Poi poi = new Poi();
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", trackId);
		Cursor cursor = database.query("pois", null,
				"track_id = ?", idHolder, null, null, null, null);
		boolean isMore = cursor.moveToPosition(fromIndex);
		while (isMore) {
			poi.id = cursor.getLong(0);
			poi.trackId = cursor.getLong(1);
			poi.timestamp = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
			poi.latitude = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
			poi.longitude = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
			poi.altitude = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
			poi.horizontalAccuracy = cursor.isNull(6) ? Double.NaN : cursor.getDouble(6);
			poi.verticalAccuracy = cursor.isNull(7) ? Double.NaN : cursor.getDouble(7);
			poi.name = cursor.getString(8);
			poi.description = cursor.getString(9);
			poi.photo = cursor.getBlob(10);
			isMore = visitor.visit(poi);
			if (isMore) {
				isMore = cursor.moveToNext();
			}

		}
		cursor.close();
		return true;
	}

	/**
	 * Visits the points of one segment. The _id column lands in point.sequence, the value
	 * insertPoint writes back and findPoint in TracksCache matches on.
	 */
	synchronized boolean forEachPoint(long segmentId, PointVisitor visitor) {
		TrackPoint point = new TrackPoint();
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", segmentId);
		Cursor cursor = database.query("points", null,
				"segment_id = ?", idHolder, null, null, null, null);
		boolean isMore = cursor.moveToFirst();
		while (isMore) {
			point.sequence = cursor.getLong(0);
			point.segmentId = cursor.getLong(1);
			point.timestamp = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
			point.latitude = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
			point.longitude = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
			point.altitude = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
			point.horizontalAccuracy = cursor.isNull(6) ? Double.NaN : cursor.getDouble(6);
			point.verticalAccuracy = cursor.isNull(7) ? Double.NaN : cursor.getDouble(7);
			point.speed = cursor.isNull(8) ? Double.NaN : cursor.getDouble(8);
			point.course = cursor.isNull(9) ? Double.NaN : cursor.getDouble(9);
			isMore = visitor.visit(point);
			if (isMore) {
				isMore = cursor.moveToNext();
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Starts at row position fromIndex. With ten rows, fromIndex 9 visits only the last row, and
	 * fromIndex 10 visits none.
	 */
	synchronized boolean forEachPoint(long segmentId, int fromIndex, PointVisitor visitor) {
		TrackPoint point = new TrackPoint();
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", segmentId);
		Cursor cursor = database.query("points", null,
				"segment_id = ?", idHolder, null, null, null, null);
		boolean isMore = cursor.moveToPosition(fromIndex);
		while (isMore) {
			point.sequence = cursor.getLong(0);
			point.segmentId = cursor.getLong(1);
			point.timestamp = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
			point.latitude = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
			point.longitude = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
			point.altitude = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
			point.horizontalAccuracy = cursor.isNull(6) ? Double.NaN : cursor.getDouble(6);
			point.verticalAccuracy = cursor.isNull(7) ? Double.NaN : cursor.getDouble(7);
			point.speed = cursor.isNull(8) ? Double.NaN : cursor.getDouble(8);
			point.course = cursor.isNull(9) ? Double.NaN : cursor.getDouble(9);
			isMore = visitor.visit(point);
			if (isMore) {
				isMore = cursor.moveToNext();
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Places the new track after all others by giving it an idx one past the current maximum: with
	 * idx values 0, 1 and 4, the new track gets 5. The row id and idx are written back into track
	 * only on success. When insert reports failure with -1, track is left unchanged and false is
	 * returned.
	 */
	boolean insertTrack(Track track) {
		int trackIndex = 1 + getMaxIndex();
		ContentValues values = new ContentValues();
		if (Double.isNaN(track.timestamp)) {
			values.putNull("timestamp");
		} else {
			values.put("timestamp", track.timestamp);
		}
		values.put("name", track.name);
		values.put("description", track.description);
		values.put("flags", track.flags);
		values.put("idx", trackIndex);
		values.put("thumbnail", track.thumbnail);
		long id = database.insert("tracks", null, values);
		if (0 > id) {
			return false;
		}
		track.id = id;
		track.index = trackIndex;
		return true;
	}

	/**
	 * Rewrites every column of the row whose _id is track.id, including idx, so changing
	 * track.index moves the track in forEachTrack's order. Since idx is UNIQUE, giving two tracks
	 * the same index makes the update fail. Returns true whether or not a row changed.
	 */
	boolean updateTrack(Track track, boolean doUpdateThumbnail) {
		ContentValues values = new ContentValues();
		if (Double.isNaN(track.timestamp)) {
			values.putNull("timestamp");
		} else {
			values.put("timestamp", track.timestamp);
		}
	    values.put("name", track.name);
	    values.put("description", track.description);
	    values.put("flags", track.flags);
	    values.put("idx", track.index);
	    /* Only save thumbnail if its value is determined */
	    if (doUpdateThumbnail) {
	    	values.put("thumbnail", track.thumbnail);
	    }
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", track.id);
		database.update("tracks", values, "_id = ?", idHolder);
		return true;
	}

	/**
	 * Empties pois, then segments with their points, then tracks, without a transaction. A false
	 * from either helper stops before any track is removed.
	 */
	boolean deleteAllTracks() {
		if (false == deleteAllPois()) {
			return false;
		}
		if (false == deleteAllSegments()) {
			return false;
		}
		database.delete("tracks", null, null);
		return true;
	}

	/**
	 * Deletes a track's pois, its segments with their points, and the track row inside one
	 * transaction. If a helper returns false, the return runs the finally block without
	 * setTransactionSuccessful, so endTransaction rolls back every delete made so far.
	 */
	boolean deleteTrack(long trackId) {
		database.beginTransaction();
		try {
			/* Delete associated pois and segments */
			if (false == deletePoisOfTrack(trackId)) {
				return false;
			}
			if (false == deleteSegmentsOfTrack(trackId)) {
				return false;
			}
			/* Delete the track itself */
			String idHolder[] = new String[1];
			idHolder[0] = String.format("%d", trackId);
			database.delete("tracks", "_id = ?", idHolder);
			/* Mark transaction successful */
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/* Poi operations */
	boolean insertPoi(Poi poi) {
		// Takes track_id from poi as is; nothing here checks that the track exists. On success the
		// new row id goes into poi.id; a -1 from insert gives false.
		ContentValues values = new ContentValues();
		/* Use provided trackId */
		values.put("track_id", poi.trackId);
		// Each NaN field is stored as NULL, the inverse of the NULL-to-NaN reads in forEachPoi.
		if (Double.isNaN(poi.timestamp)) {
			values.putNull("timestamp");
		} else {
			values.put("timestamp", poi.timestamp);
		}
		if (Double.isNaN(poi.latitude)) {
			values.putNull("latitude");
		} else {
			values.put("latitude", poi.latitude);
		}
		if (Double.isNaN(poi.longitude)) {
			values.putNull("longitude");
		} else {
		    values.put("longitude", poi.longitude);
		}
		if (Double.isNaN(poi.altitude)) {
			values.putNull("altitude");
		} else {
			values.put("altitude", poi.altitude);
		}
		if (Double.isNaN(poi.horizontalAccuracy)) {
			values.putNull("horizontal_accuracy");
		} else {
			values.put("horizontal_accuracy", poi.horizontalAccuracy);
		}
		if (Double.isNaN(poi.verticalAccuracy)) {
			values.putNull("vertical_accuracy");
		} else {
			values.put("vertical_accuracy", poi.verticalAccuracy);
		}
		values.put("name", poi.name);
		values.put("description", poi.description);
		values.put("photo", poi.photo);
		long id = database.insert("pois", null, values);
		if (0 > id) {
			return false;
		}
		poi.id = id;
		return true;
	}

	/**
	 * Rewrites the row whose _id is poi.id, including track_id, so it can move a poi to another
	 * track. With updatePhoto false, the photo column is left out of values and the stored blob is
	 * kept. Returns true even when no row has that id.
	 */
	boolean updatePoi(Poi poi, boolean updatePhoto) {
		ContentValues values = new ContentValues();
		/* Do not alter poiId */
		/* But do update trackId */
		values.put("track_id", poi.trackId);
		if (Double.isNaN(poi.timestamp)) {
			values.putNull("timestamp");
		} else {
			values.put("timestamp", poi.timestamp);
		}
		if (Double.isNaN(poi.latitude)) {
			values.putNull("latitude");
		} else {
			values.put("latitude", poi.latitude);
		}
		if (Double.isNaN(poi.longitude)) {
			values.putNull("longitude");
		} else {
			values.put("longitude", poi.longitude);
		}
		if (Double.isNaN(poi.altitude)) {
			values.putNull("altitude");
		} else {
			values.put("altitude", poi.altitude);
		}
		if (Double.isNaN(poi.horizontalAccuracy)) {
			values.putNull("horizontal_accuracy");
		} else {
			values.put("horizontal_accuracy", poi.horizontalAccuracy);
		}
		if (Double.isNaN(poi.verticalAccuracy)) {
			values.putNull("vertical_accuracy");
		} else {
			values.put("vertical_accuracy", poi.verticalAccuracy);
		}
	    values.put("name", poi.name);
	    values.put("description", poi.description);
	    /* Only save photo if its value is determined */
	    if (updatePhoto) {
		    values.put("photo", poi.photo);
	    }
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", poi.id);
		database.update("pois", values, "_id = ?", idHolder);
		return true;
	}

	boolean deleteAllPois() {
		database.delete("pois", null, null);
		return true;
	}

	boolean deletePoi(long poiId) {
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", poiId);
		database.delete("pois", "_id = ?", idHolder);
		return true;
	}

	boolean deletePoisOfTrack(long trackId) {
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", trackId);
		database.delete("pois", "track_id = ?", idHolder);
		return true;
	}

	/* Segment operation */
	boolean insertSegment(Segment segment) {
		// Stores only track_id and lets SQLite assign _id. On success _id is copied into
		// segment.id, so points can then be inserted with it as their segment_id.
		ContentValues values = new ContentValues();
		/* Use provided trackId */
		values.put("track_id", segment.trackId);
		long id = database.insert("segments", null, values);
		if (0 > id) {
			return false;
		}
		segment.id = id;
		return true;
	}

	/**
	 * Changes only track_id. The segment's points follow it, because they refer to the segment and
	 * not to the track.
	 */
	boolean updateSegment(Segment segment) {
		ContentValues values = new ContentValues();
		/* Do not alter segmentId */
		/* But do update trackId */
		values.put("track_id", segment.trackId);
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", segment.id);
		database.update("segments", values, "_id = ?", idHolder);
		return true;
	}

	/**
	 * Points are removed before segments, the same order deleteSegmentsOfTrack uses for a single
	 * track.
	 */
	boolean deleteAllSegments() {
		if (false == deleteAllPoints()) {
			return false;
		}
		database.delete("segments", null, null);
		return true;
	}

	/**
	 * Deletes the points of each segment while iterating the track's segments, then deletes the
	 * segments. The order matters: once the segment rows are gone, their ids can no longer be
	 * looked up. The point deletes run inside forEachSegment, which holds this object's lock and
	 * an open cursor on segments.
	 */
	boolean deleteSegmentsOfTrack(final long trackId) {
		forEachSegment(trackId, new SegmentVisitor() {
			@Override
			public boolean visit(Segment segment) {
				/* Cascade the operation */
				deletePointsOfSegment(segment.id);
				return true;
			}
		});
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", trackId);
		database.delete("segments", "track_id = ?", idHolder);
		return true;
	}

	/* Point operation */
	boolean insertPoint(TrackPoint point) {
		// Stores the point under point.segmentId. The new row id becomes point.sequence, the key
		// that deletePoint takes.
		ContentValues values = new ContentValues();
		/* Use provided segmentId */
		values.put("segment_id", point.segmentId);
		if (Double.isNaN(point.timestamp)) {
			values.putNull("timestamp");
		} else {
			values.put("timestamp", point.timestamp);
		}
		if (Double.isNaN(point.latitude)) {
			values.putNull("latitude");
		} else {
			values.put("latitude", point.latitude);
		}
		if (Double.isNaN(point.longitude)) {
			values.putNull("longitude");
		} else {
			values.put("longitude", point.longitude);
		}
		if (Double.isNaN(point.altitude)) {
			values.putNull("altitude");
		} else {
			values.put("altitude", point.altitude);
		}
		if (Double.isNaN(point.horizontalAccuracy)) {
			values.putNull("horizontal_accuracy");
		} else {
			values.put("horizontal_accuracy", point.horizontalAccuracy);
		}
		if (Double.isNaN(point.verticalAccuracy)) {
			values.putNull("vertical_accuracy");
		} else {
			values.put("vertical_accuracy", point.verticalAccuracy);
		}
		if (Double.isNaN(point.speed)) {
			values.putNull("speed");
		} else {
			values.put("speed", point.speed);
		}
		if (Double.isNaN(point.course)) {
			values.putNull("course");
		} else {
			values.put("course", point.course);
		}
		long id = database.insert("points", null, values);
		if (0 > id) {
			return false;
		}
		point.sequence = id;
		return true;
	}

	boolean deleteAllPoints() {
		database.delete("points", null, null);
		return true;
	}

	/**
	 * pointId is a point's sequence, since that field holds its _id.
	 */
	boolean deletePoint(long pointId) {
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", pointId);
		database.delete("points", "_id = ?", idHolder);
		return true;
	}

	boolean deletePointsOfSegment(long segmentId) {
		String idHolder[] = new String[1];
		idHolder[0] = String.format("%d", segmentId);
		database.delete("points", "segment_id = ?", idHolder);
		return true;
	}
}
