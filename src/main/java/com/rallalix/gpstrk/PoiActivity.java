package com.rallalix.gpstrk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.rallalix.gpstrkmini_android.R;

// shows the POIs of a track

public class PoiActivity extends android.support.v7.app.AppCompatActivity
{
    TrackManager app;
    long trackId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = TrackManager.initInstance(getApplicationContext());

        // use current track from trackcache, load it if another track is cached
        trackId = getIntent().getLongExtra("trackId", -1);
        // With no "trackId" extra the id is -1, so loadCurrentTrack(-1) runs unless the cached track has
        // id -1.
        if (app.trackCache.currentTrack == null || app.trackCache.currentTrack.id != trackId)
            app.trackCache.loadCurrentTrack(trackId);

        // for smaller screens only portrait display
        if (getResources().getConfiguration().smallestScreenWidthDp < 600)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_poi);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {

            // The home button closes this activity instead of opening a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
