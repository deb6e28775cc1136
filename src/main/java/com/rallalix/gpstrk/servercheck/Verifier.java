/*
 * verify reads the gpstrk.baseUrl system property and writes exactly one warning under the log tag
 * gpstrk: one when the property is absent, one naming the URL when java.net.URL parses it, and one
 * when parsing throws.
 */
package com.rallalix.gpstrk.servercheck;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks the server setup of a build that talks to a GPS-Trk Net server other than the production
 * one. It only warns in the log and blocks nothing.
 */
public final class Verifier {
    private Verifier() {
    }

    public static void verify() {
        // The same setting TrackUtils.baseUrl reads; without it the URL built into the app is used.
        String url = System.getProperty("gpstrk.baseUrl");
        if (url == null) {
            Log.w("gpstrk", "The built-in server URL is not the production server.");
            return;
        }
        try {
            new URL(url);
            Log.w("gpstrk", "Using the server at " + url + " instead of the production server.");
        } catch (MalformedURLException e) {
            Log.w("gpstrk", "The server URL setting is not a valid URL: " + url);
        }
    }
}
