package com.rallalix.gpstrk;

import android.location.Location;

class TrackStats {
	TrackManager app;
	double startTime;
	TrackPoint lastPoint;
	double distance;

	/* Ctors */
	TrackStats() {
		// TrackManager.getInstance() must already return a usable instance with a database,
		// because loadTrack reads from it.
		app = TrackManager.getInstance();
		reset();
	}

	/* Loading statistics */
	void reset() {
		/* Reset values */
		startTime = Double.NaN;
		lastPoint = null;
		distance = 0;
	}

	void loadTrack(long trackId) {
		reset();
		// lastPoint is not reset between segments, so the distance includes the gap from the end
		// of one segment to the start of the next.
		app.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
			@Override
			public boolean visit(Segment segment) {
				app.database.forEachPoint(segment.id, new TrackDatabase.PointVisitor() {
					@Override
					public boolean visit(TrackPoint point) {
						addPoint(point);
						return true;
					}
				});
				return true;
			}
		});
	};

	/**
	 * startTime is the first non-NaN timestamp seen. Distance is in metres from results[0]. A copy
	 * is kept because database visitors reuse the point object.
	 */
	void addPoint(TrackPoint point) {
		float results[] = new float[3];
		/* Update start time */
		if (!Double.isNaN(point.timestamp) && Double.isNaN(startTime)) {
			startTime = point.timestamp;
		}
		/* Update distance and keep a copy of the last point */
		if (null != lastPoint) {
			/* Compute distance */
			Location.distanceBetween(lastPoint.latitude, lastPoint.longitude,
				point.latitude, point.longitude,
				results);
			// A step to or from a point without a position adds nothing.
			if (!Double.isNaN(results[0]))
				distance += results[0];
		}
		lastPoint = point.copy();
	}

	/* Statistical metrics */
	double getDuration() {
		if (Double.isNaN(startTime)||(null == lastPoint)
				||Double.isNaN(lastPoint.timestamp)) {
			return Double.NaN;
		}
		// Example: a start of 100 and a last timestamp of 160 give 60, in the timestamps' own
		// units.
		return lastPoint.timestamp - startTime;
	}

	double getDistance() {
		return distance;
	}

	double getSpeed() {
		if (null == lastPoint) {
			return Double.NaN;
		}
		return lastPoint.speed;
	}

	double getAltitude() {
		if (null == lastPoint) {
			return Double.NaN;
		}
		return lastPoint.altitude;
	}
}
