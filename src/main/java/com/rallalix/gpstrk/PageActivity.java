/*
 * A subclass passes only its layout id; onCreate fetches the TrackManager, locks small screens to
 * portrait, inflates that layout and turns on the up arrow, whose press onOptionsItemSelected
 * answers by finishing the page.
 */
package com.rallalix.gpstrk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity that shows one page from its layout, with an up button back to the calling page.
 */
public abstract class PageActivity extends AppCompatActivity
{
    TrackManager app;
    private final int layout;

    PageActivity(int layout)
    {
        this.layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = TrackManager.initInstance(getApplicationContext());

        // Lock smaller screens to portrait.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600)
        {
            // smallestScreenWidthDp is the shorter side in dp whatever the rotation, so a 411 dp
            // wide phone is locked while a 600 dp tablet is not.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(layout);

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

        // Any other item falls through to AppCompatActivity, so a subclass overriding this should
        // call super to keep the up arrow working.
        return super.onOptionsItemSelected(item);
    }
}
