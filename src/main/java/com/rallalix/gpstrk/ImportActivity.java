/*
 * Hands the import layout to PageActivity; DropboxTest drives its file list, sign-in and sign-out.
 */
package com.rallalix.gpstrk;

import com.rallalix.gpstrkmini_android.R;

/**
 * An activity that imports track files from Dropbox.
 */
public class ImportActivity extends PageActivity
{
    public ImportActivity()
    {
        super(R.layout.activity_import);
    }
}
