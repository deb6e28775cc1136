/*
 * Runs on the IntentService worker thread and imports one track file. It identifies the URI's
 * content through ImportHelper.detectFileType, opens a fresh stream and passes it to the KML, KMZ
 * or GPX importer, then announces a new track with a local broadcast. Whatever happens, the
 * finally block closes the stream, removes a cache-directory copy, hides the progress indicator
 * and shows exactly one toast. That toast carries the success or unsupported-format message, or a
 * generic failure naming the file.
 */
package com.rallalix.gpstrk;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.rallalix.gpstrkmini_android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports the file given by the intent's data URI.
 */
public class FileImportService extends IntentService {

    boolean busy = false;

    public FileImportService()
    {
        super("FileImportService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        TrackManager dbManager = TrackManager.initInstance(getApplicationContext());

        InputStream is = null;
        Uri uri = intent.getData();
        String path = null;
        String message = null;

        try {
            path = uri.getPath();
            int index = path.lastIndexOf(".");
            // ext is used only in the log line below; the format comes from the content, so a .gpx
            // file holding KML is read as KML. A path with no dot, or with its only dot at index
            // 0, gives an empty ext.
            String ext = index > 0 ? path.substring(index + 1).toLowerCase() : "";
            String what = ImportHelper.detectFileType(uri);
            TrackUtils.discardMessage(String.format("FileImportService onHandleIntent %s ext=%s fileType=%s", intent, ext, what));
            long trackId = -1;
            // detectFileType returns null when it can't tell the format. A switch on a null String
            // throws, so null is mapped to the empty string and lands in default.
            switch (what == null ? "" : what) {
                case "kml":
                    is = getContentResolver().openInputStream(uri);
                    trackId = ImportHelper.parseKml(is);
                    break;
                case "kmz":
                    is = getContentResolver().openInputStream(uri);
                    trackId = ImportHelper.importKmz(is);
                    break;
                case "gpx":
                    is = getContentResolver().openInputStream(uri);
                    trackId = ImportHelper.parseGpx(is);
                    break;
                default:
                    message = getString(R.string.UnsupportedFileFormat);
                    break;
            }

            // Only a positive id counts as an import; the importers return -1 when parsing fails.
            if (0 < trackId) {
                Intent msg = new Intent("TrackAdded");
                msg.putExtra("trackId", trackId);
                dbManager.localBroadcastManager.sendBroadcast(msg);
                message = String.format("%s\n%s", getString(R.string.Imported), uri.getLastPathSegment());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only a temporary copy in the cache, such as a Dropbox download, is deleted; a file the
            // user opened stays.
            if (path != null && path.startsWith(getCacheDir().getPath())) {
                boolean res = new File(path).delete();
                TrackUtils.discardMessage(String.format("delete res %b", res));
            }

            dbManager.hideProgress();
            // Falls back to the failure text whenever no message was set, e.g. after a parse that
            // threw or returned -1. uri may be null here, because a null data URI throws at
            // getPath inside the try.
            message = (message != null && 0 < message.length())
                                ? message
                                : String.format(getString(R.string.FailedToImport), uri != null ? uri.getLastPathSegment() : "");
            TrackUtils.showToast(message);
        }
    }
}
