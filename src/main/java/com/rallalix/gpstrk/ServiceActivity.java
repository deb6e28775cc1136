package com.rallalix.gpstrk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that shows the service page.
 */
public class ServiceActivity extends AppCompatActivity
{
    TrackManager app;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // app is set in onCreate. When billingHelper is null, the result is not forwarded.
        TrackUtils.discardMessage("SrviceActivity.onActivityResult(" + requestCode + "," + resultCode + "," + data);

        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling.
        if (app.billingHelper != null)
            app.billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Do this first.
        app = TrackManager.initInstance(getApplicationContext());

        // Lock smaller screens to portrait.
        Configuration c = getResources().getConfiguration();
        // Devices under 600dp smallest width are locked to portrait, so 360dp is locked and 600dp
        // is left free.
        if (c.smallestScreenWidthDp < 600)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Runs after app is initialised.
        setContentView(R.layout.activity_service);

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
                // Consumes the event so the home press only finishes this activity.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
