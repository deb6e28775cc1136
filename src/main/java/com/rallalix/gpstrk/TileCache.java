/*
 * Supplies map tiles to the Google Maps tile provider API, first from files in a "tiles" folder
 * under the app cache directory, else by downloading from the URL chosen by the source, saving the
 * bytes to that folder and returning them. When neither works, it returns the bundled empty tile.
 * setup must run before getTile, since file names and URLs depend on the source. Each newly saved
 * tile may start a background thread that trims the folder to the MapCacheSize preference (default
 * 1000) by deleting files past ever shorter ages.
 */
package com.rallalix.gpstrk;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.rallalix.gpstrkmini_android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

class TileCache implements TileProvider {
	TrackManager app;
	/**
	 * The "tiles" folder; only this last level is created here.
	 */
	File cacheDir;
	/**
	 * Either "osm" or "gsi" to get a URL, and the prefix of every cached file name.
	 */
	String source;
	int width;
	int height;
	/**
	 * Bytes of the raw empty_tile resource; stays null if reading fails, in which case getTile may
	 * return null.
	 */
	byte[] emptyTile;
	/**
	 * True while a trim thread runs, so scheduleCleanup starts no second one.
	 */
	boolean cleaning;
	TileCache() {
		app = TrackManager.getInstance();
		cacheDir = new File(app.appContext.getCacheDir().getPath() + "/tiles");
		if (!cacheDir.isDirectory()) cacheDir.mkdir();
		try {
			InputStream inputStream = app.appContext.getResources().openRawResource(R.raw.empty_tile);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			// Copies the resource in 1024-byte chunks until read returns 0 or -1.
			while ((len = inputStream.read(buf)) > 0)
				outputStream.write(buf, 0, len);
			inputStream.close();
			emptyTile = outputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies until read reports end of stream (-1) and returns the byte count.
	 */
	private static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		long result = 0;
		byte buffer[] = new byte[4096];
		while (true) {
			int readBytes = inputStream.read(buffer);
			if (readBytes == -1) break;
			outputStream.write(buffer, 0, readBytes);
			result += readBytes;
		}
		return result;
	}
	/**
	 * Static, so it rebuilds the folder path itself; it locks the class object, a different
	 * monitor from the instance methods.
	 */
	static synchronized void clearCache() {
		File files = new File(TrackManager.getInstance().appContext.getCacheDir().getPath() + "/tiles");
		if (!files.isDirectory()) return;
		for (File file : files.listFiles()) {
			TrackUtils.discardMessage("delete " + file);
			file.delete();
		}
	}
	private static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		copyStream(inputStream, buffer);
		return buffer.toByteArray();
	}
	// Serves the tile from the cache directory, else downloads and stores it; falls back to the empty tile.
	@Override public final Tile getTile(int x, int y, int z) {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		Tile tile = null;
		// For source "osm", z 12, x 3639, y 1612 the name is "osm_12_3639_1612".
		String fileName = String.format("%s_%d_%d_%d", source, z, x, y);
		File file = new File(cacheDir, fileName);
		if (file.exists()) {
			TrackUtils.discardMessage("found " + fileName);
			try {
				// A cache hit returns here without touching the network; a read error falls
				// through to a download that overwrites the file.
				byte[] bytes = new byte[(int)(file.length())];
				inputStream = new FileInputStream(file);
				inputStream.read(bytes);
				return new Tile(width, height, bytes);
			} catch (IOException e) {
				TrackUtils.logError("EXCEPTION " + e);
			} finally {
				if (inputStream != null) try { inputStream.close(); } catch (IOException e) {
					TrackUtils.logError("EXCEPTION " + e);
				}
			}
		}
		URL url = buildUrl(x, y, z);
		// A missing host or a missing tile (an HTTP error status surfaces as
		// FileNotFoundException) is ignored, leaving the empty tile as result.
		if (url != null)
		try {
			inputStream = url.openStream();
			final byte[] bytes = readAll(inputStream);
			// An empty body is neither cached nor returned.
			if (bytes != null && bytes.length > 0) {
				outputStream = new FileOutputStream(file);
				outputStream.write(bytes);
				TrackUtils.discardMessage("saved " + fileName);
				tile = new Tile(width, height, bytes);
				// Cleanup is only checked after a new file is written, as that is when the folder
				// grows.
				if (!cleaning) scheduleCleanup();
				return tile;
			}
		} catch (UnknownHostException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			TrackUtils.logError("EXCEPTION " + e);
			// A tile written only in part is not kept.
			if (outputStream != null) file.delete();
		} finally {
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				TrackUtils.logError("EXCEPTION " + e);
			}
		}
		// Reached on any download failure or when buildUrl returns null for an unknown source.
		if (tile == null && emptyTile != null)
			tile = new Tile(width, height, emptyTile);
		return tile;
	}
	/**
	 * time is epoch milliseconds; only files modified strictly before it are deleted.
	 */
	synchronized void deleteOlderThan(final long time) {
		File files[] = cacheDir.listFiles(new FileFilter() {
			@Override public boolean accept(File file) {
				return file.lastModified() < time;
			}
		});
		for (File file : files) {
			TrackUtils.discardMessage("delete " + file);
			file.delete();
		}
	}
	void setup(String source, int width, int height) {
		this.source = source;
		this.width = width;
		this.height = height;
	}
	/**
	 * Builds a z/x/y tile URL; returns null for an unknown source.
	 */
	URL buildUrl(int x, int y, int z) {
		String url = null;
		try {
			switch (source) {
				case "osm" :
					url = String.format("http://tile.openstreetmap.org/%d/%d/%d.png", z, x, y);
					break;
				case "gsi" :
					url = String.format("http://cyberjapandata.gsi.go.jp/xyz/std/%d/%d/%d.png", z, x, y);
					break;
			}
			if (url != null) return new URL(url);
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
		return null;
	}
	/**
	 * Deletes by ever shorter ages and stops once the file count is at most maxTiles. With 1000
	 * allowed, 1500 files and 600 of them older than 30 days, the 30-day pass leaves 900 and the
	 * method returns; if 10 minutes is still too much, every file goes.
	 */
	synchronized void trimCache() {
		TrackUtils.noOp();
		int maxTiles = app.prefs.getInt("MapCacheSize", 1000);
		long now = (new Date()).getTime();
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 1 year
		deleteOlderThan(now - 365L * 24 * 60 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 30 days
		deleteOlderThan(now - 30L * 24 * 60 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 1 week
		deleteOlderThan(now - 7 * 24 * 60 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 1 day
		deleteOlderThan(now - 24 * 60 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 1 hour
		deleteOlderThan(now - 60 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		// 10 minutes
		deleteOlderThan(now - 10 * 60 * 1000);
		if (cacheDir.listFiles().length <= maxTiles) return;
		clearCache();
	}
	/**
	 * Starts a trim only when the count exceeds maxTiles; cleaning is set under the lock, and the
	 * thread's trimCache waits for this lock until this method returns.
	 */
	synchronized void scheduleCleanup() {
		TrackUtils.discardMessage("numTiles=" + cacheDir.listFiles().length);
		if (cleaning) return;
		int maxTiles = app.prefs.getInt("MapCacheSize", 1000);
		if (maxTiles < cacheDir.listFiles().length) {
			TrackUtils.discardMessage("==== start cleaning numTiles=" + cacheDir.listFiles().length);
			cleaning = true;
			new Thread(new Runnable() {
				@Override public void run() {
					trimCache();
					// Cleared after trimming so later saves can schedule again.
					cleaning = false;
					TrackUtils.discardMessage("==== end cleaning numTiles=" + cacheDir.listFiles().length);
				}
			}).start();
		}
	}
}
