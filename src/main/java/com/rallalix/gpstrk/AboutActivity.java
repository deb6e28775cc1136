/*
 * Shows the about layout through PageActivity, which adds the up button.
 */
package com.rallalix.gpstrk;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that shows the about page.
 */
public class AboutActivity extends PageActivity
{
    public AboutActivity()
    {
        super(R.layout.activity_about);
    }
}
