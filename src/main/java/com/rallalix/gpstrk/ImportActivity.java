package com.rallalix.gpstrk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that imports track files from Dropbox.
 */
public class ImportActivity extends AppCompatActivity
{
    TrackManager app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = TrackManager.initInstance(getApplicationContext());

        // Lock smaller screens to portrait.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_import);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Return to the calling page.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
