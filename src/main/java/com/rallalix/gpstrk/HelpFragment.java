/*
 * Shows the bundled help HTML in a WebView. When embedded, it uses its own toolbar layout; when
 * shown as a dialog, it sits inside an AlertDialog whose toolbar has a close button. Whichever
 * path created the WebView, onStart reads the raw help resource, the Japanese one when the default
 * locale's language is ja, formats it with the build type and loads it.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class HelpFragment extends DialogFragment {

    TrackManager app;
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // In dialog mode the view comes from onCreateDialog instead, which also sets webView, so
        // onStart works in both modes.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_help, container, false);
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            webView = (WebView) v.findViewById(R.id.webView);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = TrackManager.initInstance(getActivity().getApplicationContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_about, null);
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        webView = (WebView)v.findViewById(R.id.webView);

        toolbar.setTitle(R.string.Help);
        toolbar.setBackgroundColor(ContextCompat.getColor(app.appContext, R.color.dialogToolbarColor));

        toolbar.setNavigationIcon(new IconDrawable(getActivity(), MaterialIcons.md_close).actionBarSize().colorRes(android.R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.noOp();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        String buildType = "";
        // Both comparisons are between literals and the first one is true, so buildType always
        // ends up as gpstrkmini.
        if ("gpstrkmini".equals("gpstrkmini")) {
            buildType = "gpstrkmini";
        } else if ("gpstrkmini".equals("gpstrk")) {
            buildType = "gpstrk";
        }

        String helpText = "";
        // If reading the resource throws an IOException, it is swallowed and this error text is
        // loaded instead.
        String loadedHelpStr = "ERR: Failed to load Help.";
        try {
            int resId = R.raw.help;

            if (Locale.getDefault().getLanguage().equals("ja")) {
                resId = R.raw.help_ja;
            }

            InputStream helpInputStream = getResources()
                    .openRawResource(resId);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(helpInputStream, "utf8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with their line breaks dropped.
                    helpText += line;
                }
            }
            // The help text serves as the format string and buildType as its argument, so a
            // literal percent sign in the resource must be written as %%.
            loadedHelpStr = String.format(
                    helpText, buildType);
        } catch (IOException e) {
        }

        webView.loadDataWithBaseURL(
                null, loadedHelpStr,
                "text/html", "UTF-8", null);
    }
}
