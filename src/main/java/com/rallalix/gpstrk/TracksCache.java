/*
 * Keeps in-memory copies of the track list and of one current track's pois, segments with their
 * points, and statistics, all read through TrackDatabase. reload fills tracks from forEachTrack in
 * idx order and drops the current track. loadCurrentTrack picks a track from that list, copies its
 * pois, segments and points, then rebuilds stats. The add and remove methods change only these
 * lists, not the database. Every record is copied because the database visitors reuse one object
 * per query.
 */
package com.rallalix.gpstrk;

import java.util.ArrayList;

class TracksCache {
	/* Initialization parameters */
	TrackManager app;

	/* Tracks list */
	ArrayList<Track> tracks;
	/**
	 * Refers to the element of tracks that findTrack returns, not a copy, so changes made through
	 * it show in the list.
	 */
	Track currentTrack;
	ArrayList<Poi> pois;
	ArrayList<Segment> segments;
	TrackStats stats;

	/* Constructors */
	TracksCache() {
		/* Get app instance */
		app = TrackManager.getInstance();
		// The lists and stats must exist before reload, which clears them through clearCurrent.
		tracks = new ArrayList<Track>();
		pois = new ArrayList<Poi>();
		segments = new ArrayList<Segment>();
		stats = new TrackStats();
		reload();
	}

	/* Lookup utilities */
	Track findTrack(long id) {
		// Scans from the end, so when ids are duplicated the last entry wins.
		for (int index = tracks.size()-1; index >= 0; index--) {
			Track track = tracks.get(index);
			if (track.id == id) {
				return track;
			}
		}
		return null;
	}


	/* Interface methods */
	void reload() {
		/* Clear list and update from database */
		tracks.clear();
		clearCurrent();
		app.database.forEachTrack(new TrackDatabase.TrackVisitor() {
			@Override
			public boolean visit(Track track) {
				tracks.add(track.copy());
				return true;
			}
		});
	}

	boolean addTrack(Track track) {
		tracks.add(track);
		return true;
	}

	boolean addPoi(Poi poi) {
		pois.add(poi);
		return true;
	}

	boolean addPoint(TrackPoint point) {
		// Points always go into the last segment, so addSegment must come first. Stats are updated
		// in the same step.
		if (0 >= segments.size()) {
			TrackUtils.logError("ERR: TracksCache.addPointToCurrentTrack"
				+ " to empty currentSegments.");
		    return false;
		}
		Segment segment = segments.get(segments.size()-1);
	    segment.points.add(point);
		stats.addPoint(point);
		return true;
	}

	boolean addSegment(Segment segment) {
		segments.add(segment);
		return true;
	}

	/* Current track accessors */
	void clearCurrent() {
		currentTrack = null;
		pois.clear();
		segments.clear();
		stats.reset();
	}

	boolean removeTrack(long id) {
		/* Remove track from set */
		for (int index = tracks.size()-1; index >= 0; index--) {
			Track track = tracks.get(index);
			if (track.id == id) {
				tracks.remove(index);
			}
		}
		/* Remove from current if same */
		if ((null != currentTrack)&&(currentTrack.id == id)) {
			clearCurrent();
		}
		return true;
	}

	boolean loadCurrentTrack(long trackId) {
		clearCurrent();

		/* Find track and load pois and points */
		currentTrack =  findTrack(trackId);
		if (null == currentTrack) {
			TrackUtils.logError("ERR: TracksCache.loadCurrentTrack invalid trackId "
				+ trackId);
			return false;
		}
		app.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
			@Override
			public boolean visit(Poi poi) {
				pois.add(poi.copy());
				return true;
			}
		});
		/* Re-create segments and points by copying what is in the
		 * database. That way, loading the current track doesn't change
		 * the tracks list. */
		app.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
			@Override
			public boolean visit(Segment sourceSegment) {
				final Segment destSegment = sourceSegment.copy();
				app.database.forEachPoint(sourceSegment.id, new TrackDatabase.PointVisitor() {
					@Override
					public boolean visit(TrackPoint point) {
						destSegment.points.add(point.copy());
						return true;
					}
				});
				segments.add(destSegment);
				return true;
			}
		});
		// Stats are computed again from the database, not from the segments just copied.
		stats.loadTrack(trackId);
		return true;
	}

	Poi findPoi(long id) {
		for (int index = 0; index < pois.size(); index++) {
			Poi poi = pois.get(index);
			if (poi.id == id) {
				return poi;
			}
		}
		return null;
	}

	boolean removePoi(long id) {
		// Only the first poi with a matching id is removed.
		for (int index = 0; index < pois.size(); index++) {
			Poi poi = pois.get(index);
			if (poi.id == id) {
				pois.remove(index);
				return true;
			}
		}
		return false;
	}

	TrackPoint findPoint(long id) {
		/* Find point by searching through all segments */
		Segment segment;
		for (int segmentIter = segments.size()-1; segmentIter >= 0; segmentIter--) {
			segment = segments.get(segmentIter);
			TrackPoint point;
			for (int pointIter = segment.points.size()-1; pointIter >= 0; pointIter--) {
				point = segment.points.get(pointIter);
				if (point.sequence == id) {
					return point;
				}
			}
		}
		return null;
	}

	boolean removePoint(long id) {
		/* Remove point by searching through all segments */
		Segment segment;
		for (int segmentIter = segments.size()-1; segmentIter >= 0; segmentIter--) {
			segment = segments.get(segmentIter);
			TrackPoint point;
			for (int pointIter = segment.points.size()-1; pointIter >= 0; pointIter--) {
				point = segment.points.get(pointIter);
				if (point.sequence == id) {
					segment.points.remove(pointIter);
					/* Reload stats */
					stats.loadTrack(currentTrack.id);
					return true;
				}
			}
		}
		return false;
	}
}
