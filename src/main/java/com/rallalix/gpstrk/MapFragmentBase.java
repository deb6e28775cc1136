/*
 * A subclass is still a Google Maps SupportMapFragment, so it is added and found like any
 * fragment, while MapActivity reaches it only through these abstract operations and the one-method
 * SnapshotCallback.
 */
package com.rallalix.gpstrk;

import android.graphics.Bitmap;

/**
 * Map operations that MapActivity calls; a snapshot is delivered asynchronously through
 * SnapshotCallback.
 */
public abstract class MapFragmentBase extends com.google.android.gms.maps.SupportMapFragment {
	abstract void zoomOut();
	abstract void animatePoint(long pointId);
	abstract void selectPoint(long pointId);
	abstract void snapshot(SnapshotCallback callback);
	interface SnapshotCallback {
		void onSnapshot(Bitmap bitmap);
	}
}
