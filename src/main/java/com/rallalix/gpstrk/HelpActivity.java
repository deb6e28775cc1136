/*
 * Hands the help layout to PageActivity, which inflates it and adds the up button.
 */
package com.rallalix.gpstrk;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that shows the help page.
 */
public class HelpActivity extends PageActivity
{
    public HelpActivity()
    {
        super(R.layout.activity_help);
    }
}
