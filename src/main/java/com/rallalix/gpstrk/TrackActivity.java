/*
 * Hosts the track screen from the activity_track layout, binds the shared TrackManager, locks
 * small screens to portrait and makes the action bar's home arrow close the activity.
 */
package com.rallalix.gpstrk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rallalix.gpstrkmini_android.R;

public class TrackActivity extends AppCompatActivity {

    TrackManager app;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        TrackUtils.noOp();

        super.onCreate( savedInstanceState );
        app = TrackManager.initInstance( getApplicationContext() );
        // A smallest width under 600dp, such as 360 on a typical phone, forces portrait; wider
        // devices follow rotation.
        if( getResources().getConfiguration().smallestScreenWidthDp < 600 ){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        setContentView( R.layout.activity_track);
        ActionBar actionBar = getSupportActionBar();
        // The result is used without a null check, so the theme must supply an action bar.
        actionBar.setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch ( id ){
            // The home arrow only finishes this activity; every other item goes to the default
            // handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
