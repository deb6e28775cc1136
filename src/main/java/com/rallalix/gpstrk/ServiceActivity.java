package com.rallalix.gpstrk;

import android.content.Intent;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that shows the service page.
 */
public class ServiceActivity extends PageActivity
{
    public ServiceActivity()
    {
        super(R.layout.activity_service);
    }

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
}
