/*
 * Builds a dialog showing the progress layout in its own theme, which neither the back key nor an
 * outside tap can dismiss.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.Context;

import com.rallalix.gpstrkmini_android.R;

class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.Theme_ProgressDialog2);

        setContentView(R.layout.dialog_progress);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
