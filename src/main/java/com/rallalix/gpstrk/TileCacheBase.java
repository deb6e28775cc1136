package com.rallalix.gpstrk;

import android.graphics.Bitmap;

/**
 * Cache operations; tiles are delivered asynchronously through BitmapCallback.
 */
public abstract class TileCacheBase extends com.google.android.gms.maps.SupportMapFragment {
	abstract void zoomOut();
	abstract void trimBefore(long t);
	abstract void deleteOlderThan(long t);
	abstract void requestTile(BitmapCallback callback);
	interface BitmapCallback {
		void onBitmap(Bitmap bitmap);
	}
}
