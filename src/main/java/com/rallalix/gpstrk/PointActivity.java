package com.rallalix.gpstrk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.rallalix.gpstrkmini_android.R;

/**
 * Expects the track id in the "trackId" extra. Without it, -1 is used and passed on to loadCurrentTrack.
 */
public class PointActivity extends android.support.v7.app.AppCompatActivity {

    TrackManager app;
    long trackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtils.noOp();

        this.app = TrackManager.initInstance(getApplicationContext());
        this.trackId = getIntent().getLongExtra("trackId", -1);

        // Reload the track if the cached one is not the requested one
        if (app.trackCache.currentTrack == null || app.trackCache.currentTrack.id != trackId) {
            app.trackCache.loadCurrentTrack(trackId);
        }

        // Screens whose smallest width is under 600dp are held in portrait, while wider ones may
        // rotate.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_point);

        //Show up button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button just finishes this activity, going back to whatever started it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
