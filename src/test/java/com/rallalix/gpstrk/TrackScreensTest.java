/*
 * Robolectric tests for the track, POI and point screens. Each test builds its activity over a
 * fresh sample track through open, acts on rows, dialogs and menu items, settles the main looper,
 * and then checks the database or the track cache. open stores the sample's id in trackId, which
 * the assertions then use, so it must run before any check on trackId. clickRow and confirm drive
 * the list and the dialogs the screens show, and shareAndImport passes an exported file straight
 * back to the importers.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.rallalix.gpstrkmini_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** The track, POI and point screens. */
public class TrackScreensTest extends AppTest {
    /**
     * Set by open to the id of the sample track the current test works on; it stays 0 until open
     * runs.
     */
    long trackId;

    <T extends Activity> T open(Class<T> type, String... extras) throws Exception {
        trackId = sampleTrack();
        Intent intent = new Intent(app, type).putExtra("trackId", trackId);
        // Extras come as name/value pairs and each value goes in as a long, so
        // open(PoiActivity.class, "poiId", "1") adds poiId=1L.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], Long.parseLong(extras[i + 1]));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    void clickRow(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 320 by 2000 pixels so its view holders
        // exist; before a layout findViewHolderForAdapterPosition gives null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Presses the positive button of the latest dialog, the one the delete actions show, then
     * settles so the deletion is done before the asserts.
     */
    void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The file shared with another app, read through its content URI and imported again. */
    Track shareAndImport(TrackActivity activity, String format) throws Exception {
        // commit writes the format at once, so the export started by the menu click below sees it.
        manager().prefs.edit().putString("FormatType", format).commit();
        shadowOf(activity).clickMenuItem(R.id.action_export_to_other);
        // The share intent may be started only after the export work runs, so the test settles
        // until one is queued instead of settling once.
        settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        long id;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Each format goes to its own importer, with kml as the remaining branch, and the
            // returned id picks the new copy from the database.
            id = format.equals("gpx") ? ImportHelper.parseGpx(in) : format.equals("kmz") ? ImportHelper.importKmz(in) : ImportHelper.parseKml(in);
        }
        return manager().database.getTrack(id);
    }

    @Test
    public void editsAndStarsTheTrack() throws Exception {
        TrackActivity activity = open(TrackActivity.class);
        // Row 0 opens the dialog that edits the track's name and star.
        clickRow(activity, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("Morning loop");
        dialog.findViewById(R.id.starBtn).performClick();
        // Dismissing the dialog, not pressing a button, is what the test relies on for the edits
        // to be stored.
        dialog.dismiss();
        settle();
        Track track = manager().database.getTrack(trackId);
        assertEquals("Morning loop", track.name);
        // The star is bit 0 of flags, so the masked value is 1 once starred.
        assertEquals(1, track.flags & 1);
    }

    @Test
    public void deletesTheTrack() throws Exception {
        TrackActivity activity = open(TrackActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        assertNull(manager().database.getTrack(trackId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumesRecordingOnTheTrack() throws Exception {
        signInWithPass();
        TrackActivity activity = open(TrackActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_resume);
        // Resuming does not finish within the click, so the test waits for measuringState 1 before
        // checking which track is current.
        settleUntil(() -> manager().measuringState == 1);
        assertEquals(trackId, manager().prefs.getLong("CurrentTrackId", -1));
        assertEquals(3, TrackUtils.countPoisAndPoints(trackId) - 1);
        assertEquals(2, segments(trackId).size());
    }

    @Test
    public void sharedFilesReadBackInEachFormat() throws Exception {
        TrackActivity activity = open(TrackActivity.class);
        // One activity serves all three exports; each import adds a new copy, which must keep the
        // name and all four POIs and points.
        for (String format : new String[]{"gpx", "kml", "kmz"}) {
            Track copy = shareAndImport(activity, format);
            assertEquals(format, "Sample", copy.name);
            assertEquals(format, 4, TrackUtils.countPoisAndPoints(copy.id));
        }
    }

    @Test
    public void poiScreenEditsOpensThePhotoAndDeletes() throws Exception {
        PoiActivity activity = open(PoiActivity.class, "poiId", "1");
        // Row 2 opens the name dialog, and row 1 opens the photo below.
        clickRow(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("Temple");
        dialog.dismiss();
        settle();
        assertEquals("Temple", manager().trackCache.findPoi(1).name);

        clickRow(activity, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // The shown content must equal jpeg() byte for byte, and a single read must return all
            // of it.
            byte[] photo = jpeg();
            byte[] shown = new byte[photo.length];
            assertEquals(photo.length, in.read(shown));
            assertArrayEquals(photo, shown);
        }

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        // Deleting the POI leaves 3 of the sample's 4 POIs and points.
        assertEquals(3, TrackUtils.countPoisAndPoints(trackId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pointScreenDeletesThePoint() throws Exception {
        // Both extras go in as longs, and pointIdx 2 gives the title "Point 2".
        PointActivity activity = open(PointActivity.class, "pointId", "2", "pointIdx", "2");
        assertEquals("Point 2", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        assertEquals(3, TrackUtils.countPoisAndPoints(trackId));
        assertNull(manager().trackCache.findPoint(2));
        assertTrue(activity.isFinishing());
    }
}
