/*
 * Each test starts a DropboxServer on port 443 over a folder in the app's files, which stands for
 * the Dropbox account, and points the app at it through gpstrk.dropboxHost; uploads appear as
 * files there and downloads come from files written there. Tests either store a token directly or
 * sign in through signInThroughTheBrowser, which plays the browser's part by hand.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.rallalix.gpstrkmini_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import dropbox.DropboxServer;

/** Dropbox: export from the track screen and while recording, sign-in, import and sign-out. */
public class DropboxTest extends AppTest {
    DropboxServer dropbox;
    File folder;

    @Before
    public void startDropbox() throws Exception {
        folder = new File(app.getFilesDir(), "dropbox");
        // The server takes its TLS key from a PKCS12 keystore bundled as a test resource, opened
        // with the given password.
        dropbox = DropboxServer.start(443, folder, getClass().getResourceAsStream("/dropbox-replacement.p12"), "replacement".toCharArray());
        System.setProperty("gpstrk.dropboxHost", dropbox.host());
    }

    @After
    public void stopDropbox() {
        dropbox.stop();
        System.clearProperty("gpstrk.dropboxHost");
        // The Dropbox SDK keeps the sign-in result in the static AuthActivity.result, so it is
        // reset or it would reach the next test.
        AuthActivity.result = null;
    }

    File uploaded(String suffix) {
        // Returns the first file with the suffix, or null while nothing matching has been
        // uploaded.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
        return files.length > 0 ? files[0] : null;
    }

    /** Opens the import screen and signs in the way the browser ends Dropbox's sign-in: with the redirect. */
    ActivityController<ImportActivity> signInThroughTheBrowser() throws Exception {
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class).setup();
        settle();
        Intent auth = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The import screen is paused and stopped as if the browser covered it.
        screen.pause().stop();
        ActivityController<AuthActivity> authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Uri page = shadowOf(authScreen.get()).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", page.getHost());
        // The redirect carries a fresh token from the server and must echo the state value of the
        // page request, which the sign-in started there checks.
        authScreen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-gpstrkminiapp01://1/connect?oauth_token=oauth2:&oauth_token_secret="
                + dropbox.newToken() + "&uid=42&state=" + page.getQueryParameter("state"))));
        // Restarting and resuming the import screen plays the return from the browser; settle then
        // lets it act on the result.
        screen.restart().resume();
        settle();
        return screen;
    }

    RecyclerView list(ImportActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView binds no rows, so
        // findViewHolderForAdapterPosition would find none; the 320 by 2000 px layout gives the
        // rows room.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list;
    }

    @Test
    public void exportsATrackFromTheTrackScreen() throws Exception {
        // Storing the token skips sign-in; gpx picks the upload's format and so its suffix.
        manager().prefs.edit().putString("DropboxAccessToken", dropbox.newToken()).putString("FormatType", "gpx").commit();
        long trackId = sampleTrack();
        TrackActivity screen = Robolectric.buildActivity(TrackActivity.class, new Intent(app, TrackActivity.class).putExtra("trackId", trackId)).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_export_to_dropbox);
        // String.valueOf turns a missing toast into the text null rather than throwing.
        settleUntil(() -> uploaded(".gpx") != null && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to Dropbox."));
        // Reading the upload back must recreate the track under its name.
        long copy = ImportHelper.parseGpx(new FileInputStream(uploaded(".gpx")));
        assertEquals("Sample", manager().database.getTrack(copy).name);
    }

    @Test
    public void signsInListsEveryPageAndImportsAFile() throws Exception {
        folder.mkdirs();
        for (String name : new String[]{"a-notes.txt", "b-ridge.gpx", "c-lake.kml"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // Only two of the three files are tracks, yet the list must show all three, with
                // b-ridge.gpx at position 1.
                out.write((name.endsWith(".gpx") ? ImportExportTest.GPX : name.endsWith(".kml") ? ImportExportTest.KML : "notes")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        ImportActivity screen = signInThroughTheBrowser().get();
        assertTrue(manager().prefs.getString("DropboxAccessToken", "").length() > 0);
        settleUntil(() -> list(screen).getAdapter().getItemCount() == 3);
        RecyclerView.ViewHolder row = list(screen).findViewHolderForAdapterPosition(1);
        assertEquals("b-ridge.gpx", ((TextView) row.itemView.findViewById(R.id.nameTxt)).getText().toString());
        row.itemView.findViewById(R.id.downloadBtn).performClick();
        // The download imports the GPX, whose trk name Ridge becomes the track name.
        settleUntil(() -> manager().trackCache.tracks.size() == 1);
        assertEquals("Ridge", manager().trackCache.tracks.get(0).name);
    }

    @Test
    public void signOutForgetsTheSignIn() throws Exception {
        ImportActivity screen = signInThroughTheBrowser().get();
        shadowOf(screen).clickMenuItem(R.id.action_signout_from_dropbox);
        settle();
        // Signing out finishes the screen; a new import screen then finds no token and starts the
        // sign-in again.
        assertTrue(screen.isFinishing());
        assertEquals("Signed out from Dropbox.", ShadowToast.getTextOfLatestToast());
        ImportActivity again = Robolectric.buildActivity(ImportActivity.class).setup().get();
        settle();
        assertEquals(null, manager().prefs.getString("DropboxAccessToken", null));
        assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = RecordingTest.GeocoderWithAddress.class)
    public void recordingReportsTheNamedTrackToDropbox() throws Exception {
        // Recording is set to report to Dropbox, with a stored token instead of sign-in.
        manager().prefs.edit().putString("ReportType", "dropbox").putString("DropboxAccessToken", dropbox.newToken()).commit();
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        console.findViewById(R.id.startBtn).performClick();
        // Waits until the start button has put measuringState at 1.
        settleUntil(() -> manager().measuringState == 1);
        // Four fixes 11 s apart: two at one spot, then two moving north by 0.001 degree each, with
        // a settle before the last.
        fix(35.6800, 139.7600);
        fix(35.6800, 139.7600);
        fix(35.6810, 139.7600);
        settle();
        fix(35.6820, 139.7600);
        settleUntil(() -> uploaded(".kmz") != null && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to Dropbox."));
        // The file name ends with the address from the shadowed geocoder.
        assertTrue(uploaded(".kmz").getName().endsWith("_Chiyoda Marunouchi 1.kmz"));
        long copy = ImportHelper.importKmz(new FileInputStream(uploaded(".kmz")));
        // Of the four fixes, the re-imported copy holds 2 POIs and points in all.
        assertEquals(2, TrackUtils.countPoisAndPoints(copy));
    }
}
