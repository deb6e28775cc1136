/*
 * Shows an About page in a WebView, either embedded with its toolbar as the action bar or as an
 * AlertDialog with a close button. onCreate obtains the shared TrackManager. Then either
 * onCreateView or onCreateDialog inflates the layout and sets webView. onStart fills webView with
 * HTML built from a raw resource, which it treats as a format string, so onStart depends on
 * whichever of those two paths ran first.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.pm.PackageManager;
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

public class AboutFragment extends DialogFragment {
	/**
	 * Set in onCreate; onCreateDialog reads its appContext to resolve the toolbar colour.
	 */
	TrackManager tracker;

	/** WebView */
	WebView webView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackUtils.discardMessage(String.format("getShowsDialog=%b", getShowsDialog()));
        // In dialog mode the layout is inflated in onCreateDialog instead, so nothing is built
        // here.
        if (getShowsDialog()) {
            // A dialog fragment
            return super.onCreateView(inflater, container, savedInstanceState);
        }

		View view = inflater.inflate(R.layout.fragment_about, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		webView = (WebView) view.findViewById(R.id.webView);

		AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
		// The cast assumes the host activity is an AppCompatActivity; any other host throws
		// ClassCastException.
		appCompatActivity.setSupportActionBar(toolbar);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackUtils.noOp();

        // Runs before onCreateDialog in the fragment lifecycle, so tracker is ready when the
        // dialog toolbar is styled.
        tracker = TrackManager.initInstance(getActivity().getApplicationContext());
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrackUtils.noOp();

        // A null parent is passed because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_about, null);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		webView = (WebView) view.findViewById(R.id.webView);

        toolbar.setTitle(R.string.About);
        toolbar.setBackgroundColor(ContextCompat.getColor(tracker.appContext, R.color.dialogToolbarColor));
        toolbar.setNavigationIcon(
                new IconDrawable(getActivity(), MaterialIcons.md_close)
                        .actionBarSize().colorRes(android.R.color.white));
        // The close icon dismisses the dialog, because the AlertDialog has no buttons of its own.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.noOp();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackUtils.noOp();

        String app = getString(R.string.app_name);
        String lang = Locale.getDefault().getLanguage();
        String version = "No version";
        try {
            // If the package lookup fails, the version stays "No version".
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String flavor = "";
        if ("gpstrkmini".equals("gpstrkmini"))
            flavor = "gpstrkmini";
        else if ("gpstrkmini".equals("gpstrk"))
            flavor = "gpstrk";

        String html = "ERR: Failed to load About.";
        try {
            String text = "";

            InputStream inputStream = getResources().openRawResource(R.raw.about);
            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text += line;
                }
            }

            // The joined text is a format string with five arguments, in order: flavor, app name,
            // version label, version name and a language suffix. The suffix is "/?lang=ja" when
            // the default language is "ja" and empty otherwise. A literal percent sign in the
            // resource must be written as %%.
            html = String.format(text, flavor, app, getString(R.string.Version), "" + version,
                    lang.equals("ja") ? "/?lang=ja" : "");
        }
        catch (IOException e) {
        }
        // With a null base URL the page comes only from the string. If reading failed, the error
        // text is shown instead.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
