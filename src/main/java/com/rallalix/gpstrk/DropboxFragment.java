/*
 * Shows the files in the root folder of the user's Dropbox and lets the user download one for
 * import. onStart takes an access token from preferences or from a just-finished OAuth sign-in,
 * builds the Dropbox client and asks the list adapter to load names on a background thread, which
 * posts them back through the main handler. Tapping a row's button downloads that file to a temp
 * file on another thread and hands its URI to FileImportService. A local SettingsChanged
 * broadcast, registered between onStart and onStop, only redraws the list, and signing out clears
 * the stored token and closes the activity.
 */
package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.rallalix.gpstrk.decor.ListDividerDecoration;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.widget.IconButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DropboxFragment extends DialogFragment {

    TrackManager app;
    BroadcastReceiver settingsReceiver;
    RecyclerView recyclerView;

    DbxClientV2 dropboxClient;
    /**
     * Set once the OAuth flow has been launched. onStart runs again when the user comes back from
     * the Dropbox sign-in screen, and this flag stops a second launch if no token arrived. It
     * lives only in this instance and is not saved.
     */
    boolean authStarted = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        TrackUtils.noOp();

        // Without this, onCreateOptionsMenu is not called and the sign-out item never appears.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dropbox, container, false);

        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView)v.findViewById(R.id.recycler);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        recyclerView.setHasFixedSize(true);

        // Add divider
        ListDividerDecoration divider = new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        // The adapter is created here, so onStart's call to loadFileList depends on onCreateView
        // having run first, as the fragment lifecycle orders them.
        adapter = new FileListAdapter();
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtils.noOp();
        app = TrackManager.initInstance(getActivity().getApplicationContext());

        // Only redraws rows from the names already held; it does not fetch the listing again.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackUtils.discardMessage("DropboxFragment.settingsChangedReceiver.onReceive");
                updateUI();
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dropbox, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sign-out item is consumed. Other items return false so the activity or other
        // fragments can handle them.
        boolean bRet = false;

        switch (item.getItemId()) {
            case R.id.action_signout_from_dropbox:
                signOut();
                bRet = true;
                break;
        }

        return bRet;
    }

    void updateUI() {
        // The broadcast can arrive while the fragment is detached; in that case the adapter is
        // left alone.
        if (!isAdded()) {
            TrackUtils.discardMessage("DropboxFragment.updateUI view is not added");
            return;
        }
        adapter.notifyDataSetChanged();
    }

    void signOut() {
        TrackUtils.noOp();
        SharedPreferences.Editor edit = app.prefs.edit();

        // Storing null leaves no usable token, so the next onStart falls back to the SDK result,
        // which is cleared just below.
        edit.putString("DropboxAccessToken", null);
        edit.commit();
        // The SDK keeps the last sign-in's token, which would sign the user in again.
        com.dropbox.core.android.AuthActivity.result = null;

        getActivity().finish();
        TrackUtils.showToast(getString(R.string.SignedOutFromDropbox));
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackUtils.noOp();

        // Registered here and unregistered in onStop. Keep the two paired so the receiver is not left
        // registered.
        app.localBroadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsChanged"));

        // Check if there's an access token saved locally
        String accessToken = app.prefs.getString("DropboxAccessToken", null);
        // An empty string counts as missing. The token the SDK holds after a completed sign-in is
        // copied into preferences, so later starts read it from there; when the SDK has none, null
        // is stored and the check below fails.
        if (accessToken == null || accessToken.length() == 0) {
            accessToken = Auth.getOAuth2Token();
            SharedPreferences.Editor edit = app.prefs.edit();
            edit.putString("DropboxAccessToken", accessToken);
            edit.commit();
        }

        // Example: on first run there is no stored token and no SDK result, so the else branch
        // launches sign-in. When the user returns, onStart runs again, Auth.getOAuth2Token now
        // yields the token, it is saved and the list loads.
        if (accessToken != null && accessToken.length() != 0) {
            // Authenticated. Set up Dropbox client
            DbxRequestConfig requestConfig = new DbxRequestConfig("gpstrk_android/1");
            dropboxClient = new DbxClientV2(requestConfig, accessToken, TrackUtils.dropboxHost());
            adapter.loadFileList();
        } else {
            if (!authStarted) {
                Auth.startOAuth2Authentication(getActivity(), getString(R.string.DropboxKey));
                authStarted = true;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackUtils.noOp();
        app.localBroadcastManager.unregisterReceiver(settingsReceiver);
    }

    FileListAdapter adapter;

    class FileListAdapter extends RecyclerView.Adapter {

        /**
         * Names of the root-folder entries in listing order. loadFileList changes it only on the
         * main thread, directly or through the main handler.
         */
        ArrayList<String> fileNames;

        class FileViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            IconButton downloadButton;

            FileViewHolder(View v) {
                super(v);

                nameText = (TextView)v.findViewById(R.id.nameTxt);
                downloadButton = (IconButton)v.findViewById(R.id.downloadBtn);

                // The name is read from the text view at click time, so a recycled holder
                // downloads whatever row it is currently bound to.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackUtils.discardMessage(nameText.getText());
                        downloadFile(nameText.getText().toString());
                    }
                });
            }
        }

        FileListAdapter() {
            TrackUtils.noOp();
            fileNames = new ArrayList<String>();
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file, parent, false);

            FileViewHolder vh = new FileViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder fvh = (FileViewHolder)holder;
            fvh.nameText.setText(fileNames.get(position));
        }

        void downloadFile(final String fileName) {
            // Only the two failure branches below hide the progress indicator; on success this
            // method leaves it shown.
            app.showProgress(DropboxFragment.this.getActivity());
            new Thread(new Runnable() {
               @Override
                public void run() {
                   FileOutputStream fos = null;
                   try {
                       String prefix = fileName;
                       String suffix = null;
                       // Splits at the last dot. A dot at index 0, as in .gpx, is not taken as an
                       // extension, so the whole name becomes the prefix and the suffix stays
                       // null, for which createTempFile uses .tmp.
                       int extSep = fileName.lastIndexOf(".");
                       if (extSep > 0) {
                           prefix = fileName.substring(0, extSep);
                           suffix = fileName.substring(extSep + 1);
                       }

                       // createTempFile rejects prefixes shorter than three characters, so short
                       // ones are padded with spaces. For a.gpx the prefix a gets the two spaces
                       // from "   ".substring(1).
                       if (prefix.length() < 3) {
                           prefix = prefix + "   ".substring(prefix.length());
                       }

                       File tempFile = File.createTempFile(prefix, suffix);

                       // The path is rooted at the top folder, matching the listFolder("") call
                       // that produced the names.
                       DbxDownloader<FileMetadata> downloader = dropboxClient.files().download("/" + fileName);
                       fos = new FileOutputStream(tempFile);
                       downloader.download(fos);

                       // The application context outlives the screen, which the user may leave
                       // during the download.
                       Intent importIntent = new Intent(app.appContext, FileImportService.class);
                       importIntent.setData(Uri.fromFile(tempFile));
                       app.appContext.startService(importIntent);
                   } catch (DbxException e) {
                       TrackUtils.logError("DbxException: " + e.toString());
                       app.hideProgress();
                   } catch (IOException e) {
                       TrackUtils.logError("IOException: " + e.toString());
                       app.hideProgress();
                   } finally {
                        // The stream is closed on success and failure alike; the temp file itself
                        // is left in place for the import service.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                TrackUtils.logError("IOException: " + e.toString());
                           }
                        }
                   }
               }
            }).start();
        }

        void loadFileList() {
            TrackUtils.noOp();
            // Clearing and redrawing first removes stale names even when there is no client to
            // reload from.
            fileNames.clear();
            notifyDataSetChanged();

            // Null until onStart has a token. Without one the list stays empty and no progress is
            // shown.
            if (dropboxClient == null) {
                return;
            }

            app.showProgress(DropboxFragment.this.getActivity());
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Names are gathered here and handed to the list on the main thread.
                    final ArrayList<String> names = new ArrayList<String>();
                    try {
                        ListFolderResult fileListing =
                                dropboxClient.files().listFolder("");

                        // Dropbox returns the listing in pages. Each follow-up call passes the
                        // previous page's cursor until getHasMore is false. Every entry's name is
                        // kept, folders included.
                        while (true) {
                            for (Metadata m : fileListing.getEntries()) {
                                names.add(m.getName());
                            }

                            if (!fileListing.getHasMore()) {
                                break;
                            }

                            fileListing = dropboxClient.files().listFolderContinue(
                                    fileListing.getCursor());
                        }

                        app.hideProgress();

                        // The adapter's list is changed only on the main thread. On a DbxException
                        // nothing is posted and the list stays empty.
                        app.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fileNames.addAll(names);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (DbxException e) {
                        TrackUtils.logError(String.format("DbxException %s", e.toString()));
                        app.hideProgress();
                    }
                }
            }).start();
        }
    }

}
