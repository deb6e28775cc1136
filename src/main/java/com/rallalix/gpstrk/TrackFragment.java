/*
 * Shows one stored track as a scrolling list built from app.trackCache: a summary row, a header
 * and one row per point of interest, then a header and, for each segment, a segment row followed
 * by its points. onCreate loads the track named by the hosting activity's "trackId" extra and
 * builds broadcast receivers that onStart registers and onStop removes. Most receivers just call
 * updateUI, which rebinds the whole list, while a TrackDeleted for this track closes the activity.
 * The options menu opens the map, edits name, description and star flag, deletes the track,
 * resumes measuring into it, or exports it to Dropbox or to another app through a share intent.
 * Edits and deletes write to app.database and then broadcast TrackModified or TrackDeleted, which
 * reach this fragment's own receivers and any other registered listeners.
 */
package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.rallalix.gpstrk.decor.ListDividerDecoration;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class TrackFragment extends android.support.v4.app.Fragment {

    /**
     * Shared TrackManager set by initInstance in onCreate; list rows, preferences, database writes
     * and both exports all go through it, so it must be set before onCreateView or any receiver
     * runs.
     */
    TrackManager app;
    /**
     * The cache's currentTrack, taken once in onCreate. Receivers compare broadcast ids against
     * track.id and the edit dialog mutates this object in place, while the adapter reads
     * app.trackCache.currentTrack and its pois and segments afresh on every bind.
     */
    Track   track;

    RecyclerView recyclerView;
    TrackAdapter adapter;

    /**
     * Built once in onCreate and live only between onStart and onStop. Each filters on its
     * broadcast's "trackId" extra, except the state and settings receivers, which refresh for any
     * broadcast of their action.
     */
    BroadcastReceiver stateChangedReceiver;
    BroadcastReceiver settingsChangedReceiver;
    BroadcastReceiver trackModifiedReceiver;
    BroadcastReceiver trackDeletedReceiver;
    BroadcastReceiver poiAddedReceiver;
    BroadcastReceiver poiModifiedReceiver;
    BroadcastReceiver poiDeletedReceiver;
    BroadcastReceiver segmentAddedReceiver;
    BroadcastReceiver segmentModifiedReceiver;
    BroadcastReceiver segmentDeletedReceiver;
    BroadcastReceiver pointAddedReceiver;
    BroadcastReceiver pointModifiedReceiver;
    BroadcastReceiver pointDeletedReceiver;

    /**
     * Order matters here: the TrackManager must exist before trackCache is used, and
     * loadCurrentTrack must run before currentTrack is copied into track.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        TrackUtils.noOp();
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Initialise the TrackManager and load the track
        app = TrackManager.initInstance(getActivity().getApplicationContext());
        // A missing extra yields -1, which is passed on to loadCurrentTrack unchanged.
        long trackId = getActivity().getIntent().getLongExtra("trackId", -1);
        app.trackCache.loadCurrentTrack(trackId);
        track = app.trackCache.currentTrack;

        stateChangedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                TrackUtils.discardMessage("TrackFragment.stateChangedReceiver.onReceive");
                updateUI();
            }
        };

        settingsChangedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                TrackUtils.discardMessage("TrackFragment.settingsChangedReceiver.onReceive");
                updateUI();
            }
        };

        trackModifiedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.trackModifiedReceiver.onReceive " + trackId);
                // Broadcasts for other tracks are ignored; the -1 default for a missing extra
                // matches only if track.id itself is -1.
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        trackDeletedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.trackDeletedReceiver.onReceive " + trackId);
                if (trackId == track.id) {
                    // A deletion of the shown track, whether from confirmDelete here or from
                    // elsewhere, closes the host activity instead of refreshing the list.
                    getActivity().finish();
                }
            }
        };

        poiAddedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.poiAddedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        poiModifiedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.poiModifiedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        poiDeletedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.poiDeletedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        segmentAddedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.segmentAddedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        segmentModifiedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.segmentModifiedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        segmentDeletedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.segmentDeletedReceiver.onReceive");
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        pointAddedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("TrackFragment.pointAddedReceiver.onReceive trackId=%d", trackId));
                if (trackId == track.id) {
                    updateUI();
                }
                // This block runs on every PointAdded intent, after the trackId check. For
                // example, lastFullyVisiblePos 10 and lastVisiblePos 11 satisfy the test and pass
                // 9 to recyclerView.smoothScrollToPosition.
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // These are adapter positions, so they count the info, header, POI and segment
                // rows as well as point rows.
                int lastFullyVisiblePos = llm.findLastCompletelyVisibleItemPosition();
                int lastVisiblePos = llm.findLastVisibleItemPosition();
                if (0 < lastFullyVisiblePos && lastFullyVisiblePos < lastVisiblePos + 3) {
                    recyclerView.smoothScrollToPosition(lastFullyVisiblePos - 1);
                }
            }
        };

        pointModifiedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.pointModifiedReceiver.onReceive " + trackId);
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };

        pointDeletedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage("TrackFragment.pointDeletedReceiver.onReceive " + trackId);
                if (trackId == track.id) {
                    updateUI();
                }
            }
        };
    }

    @Override public void onDestroy() {
        super.onDestroy();
        TrackUtils.noOp();
    }

    /**
     * recyclerView and adapter are assigned only here, so updateUI depends on its getView() check
     * to avoid touching them before the view exists.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_track, container, false);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The pointAddedReceiver casts the layout manager back to LinearLayoutManager, so
        // replacing it with another type would break that cast.
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);

        // The scroller needs both the RecyclerView reference and the scroll listener added below
        // so that its handle follows scrolling done by touch or by smoothScrollToPosition.
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fastScroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        return rootView;
    }

    // Options menu callbacks

    @Override public void onPrepareOptionsMenu(Menu menu) {
        TrackUtils.noOp();
        // Enable the second item only while not measuring
        menu.getItem(1).setEnabled(app.measuringState == 0);
    }

    /**
     * Items are addressed by position, 1 and 5, so these lines depend on the item order in
     * R.menu.menu_track; reordering the menu changes which items are tinted here and which item
     * onPrepareOptionsMenu enables.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.menu_track, menu);

        // Color the item titles
        MenuItem item = menu.getItem(1);
        // Wrapping the title in a SpannableString with one ForegroundColorSpan over its whole
        // length, flags 0, recolors the text without changing the item's id or action.
        SpannableString s = new SpannableString(item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.positiveColor)), 0, s.length(), 0);
        item.setTitle(s);

        item = menu.getItem(5);
        s = new SpannableString(item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negativeColor)), 0, s.length(), 0);
        item.setTitle(s);
    }

    /**
     * Each handled id returns true so the event stops here; ids not listed fall through the empty
     * default to false, leaving them to the activity or other fragments.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Menu item callback

        int id = item.getItemId();
        switch (id) {
            case (R.id.action_map):
                openMap();
                return true;
            case (R.id.action_delete):
                // Disallow deleting a measuring track
                if ((app.measuringState != 0) &&
                        (app.prefs.getLong("CurrentTrackId", -1) == track.id)) {
                    // Deletion is refused only when measuring is active and the CurrentTrackId
                    // preference names this track; a stopped measurement, or measuring into
                    // another track, goes straight to the confirmation dialog.
                    TrackUtils.showToast(getString(R.string.CannotDeleteWhileMeasuring));
                } else {
                    confirmDelete();
                }
                return true;
            case R.id.action_edit:
                showEditDialog();
                return true;
            case (R.id.action_resume):
                resumeTrack();
                return true;
            case (R.id.action_export_to_dropbox):
                exportToDropbox();
                return true;
            case (R.id.action_export_to_other):
                exportToOther();
                return true;
            default:
        }
        return false;
    }

    @Override public void onStart() {
        super.onStart();
        TrackUtils.discardMessage("TrackFragment.onStart");

        // Each receiver registered here is unregistered by the same instance in onStop, so the two
        // lists must stay paired. While unregistered, broadcasts are missed, and the closing
        // updateUI call catches up on any changes made meanwhile.
        app.localBroadcastManager.registerReceiver(stateChangedReceiver, new IntentFilter("StateChanged"));
        app.localBroadcastManager.registerReceiver(settingsChangedReceiver, new IntentFilter("SettingsChanged"));
        app.localBroadcastManager.registerReceiver(trackModifiedReceiver, new IntentFilter("TrackModified"));
        app.localBroadcastManager.registerReceiver(trackDeletedReceiver, new IntentFilter("TrackDeleted"));
        app.localBroadcastManager.registerReceiver(poiAddedReceiver, new IntentFilter("POIAdded"));
        app.localBroadcastManager.registerReceiver(poiModifiedReceiver, new IntentFilter("POIModified"));
        app.localBroadcastManager.registerReceiver(poiDeletedReceiver, new IntentFilter("POIDeleted"));
        app.localBroadcastManager.registerReceiver(segmentAddedReceiver, new IntentFilter("SegmentAdded"));
        app.localBroadcastManager.registerReceiver(segmentModifiedReceiver, new IntentFilter("SegmentModified"));
        app.localBroadcastManager.registerReceiver(segmentDeletedReceiver, new IntentFilter("SegmentDeleted"));
        app.localBroadcastManager.registerReceiver(pointAddedReceiver, new IntentFilter("PointAdded"));
        app.localBroadcastManager.registerReceiver(pointModifiedReceiver, new IntentFilter("PointModified"));
        app.localBroadcastManager.registerReceiver(pointDeletedReceiver, new IntentFilter("PointDeleted"));

        updateUI();
    }

    @Override public void onStop() {
        super.onStop();
        TrackUtils.discardMessage("TrackFragment.onStop");

        // Mirrors onStart receiver for receiver, all thirteen; a receiver added there but not here
        // would stay registered and keep refreshing, scrolling or finishing the activity after the
        // fragment stops.
        app.localBroadcastManager.unregisterReceiver(stateChangedReceiver);
        app.localBroadcastManager.unregisterReceiver(settingsChangedReceiver);
        app.localBroadcastManager.unregisterReceiver(trackModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(trackDeletedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiDeletedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentDeletedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointDeletedReceiver);
    }

    /**
     * Picks up the result of the Dropbox sign-in started by exportToDropbox: on return,
     * Auth.getOAuth2Token yields the token, which is stored only if it differs from the saved one,
     * so the sign-in toast appears once per new token rather than on every resume.
     */
    @Override public void onResume() {
        super.onResume();

        // Get token
        String strToken = app.prefs.getString("DropboxAccessToken", null);
        String accessToken = Auth.getOAuth2Token();
        if ((accessToken != null) && !accessToken.equals(strToken)) {
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putString("DropboxAccessToken", accessToken);
            // commit writes synchronously, so the token is in prefs before exportToDropbox next
            // reads it.
            editor.commit();
            TrackUtils.showToast(getString(R.string.SignedInToDropbox));
        }
    }

    /**
     * Holder for the single summary row at adapter position 0; tapping anywhere on the row opens
     * the same edit dialog as the menu's edit item.
     */
    class InfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText;
        public TextView durationText;
        public TextView distanceText;
        public TextView timestampText;
        public TextView flagsText;
        public TextView descriptionText;

        InfoViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.nameTxt);
            durationText = (TextView) view.findViewById(R.id.durationTxt);
            distanceText = (TextView) view.findViewById(R.id.distanceTxt);
            timestampText = (TextView) view.findViewById(R.id.timestampTxt);
            flagsText = (TextView) view.findViewById(R.id.flagsTxt);
            descriptionText = (TextView) view.findViewById(R.id.descriptionTxt);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            showEditDialog();
        }
    }

    /**
     * Shared by both header rows, the POI header at position 1 and the points header after the
     * last POI; onBindViewHolder sets its text.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder  {

        public TextView headerText;

        HeaderViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.headerTxt);
        }
    }

    class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Assigned on each bind, so a recycled holder opens whichever POI it currently shows.
         */
        public Poi poi;

        public ImageView photoView;
        public TextView nameText;
        public TextView dateTimeText;
        public TextView descriptionText;

        PoiViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.photoImg);
            nameText = (TextView) view.findViewById(R.id.nameTxt);
            dateTimeText = (TextView) view.findViewById(R.id.dateTimeTxt);
            descriptionText = (TextView) view.findViewById(R.id.descriptionTxt);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a smallest width of 600dp or more the POI opens as a dialog fragment over this
            // screen; narrower screens start PoiActivity. Both receive the same "trackId" and
            // "poiId" keys.
            if (600 <= TrackFragment.this.getResources().getConfiguration().smallestScreenWidthDp) {
                POIFragment fragment = new POIFragment();
                Bundle args = new Bundle();
                args.putLong("trackId", track.id);
                args.putLong("poiId", poi.id);
                fragment.setArguments(args);
                fragment.show(TrackFragment.this.getActivity().getSupportFragmentManager(), "poi");
            } else {
                Intent intent = new Intent(TrackFragment.this.getActivity(), PoiActivity.class);
                intent.putExtra("trackId", track.id);
                intent.putExtra("poiId", poi.id);
                TrackFragment.this.startActivity(intent);
            }
        }
    }

    class SegmentViewHolder extends RecyclerView.ViewHolder  {

        public TextView idxText;

        SegmentViewHolder(View view) {
            super(view);
            idxText = (TextView) view.findViewById(R.id.idxTxt);
        }
    }

    class PointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Assigned on each bind, like PoiViewHolder.poi, so clicks use the point now shown.
         */
        public TrackPoint point;

        public TextView idxText;
        public TextView latitudeText;
        public TextView longitudeText;
        public TextView dateTimeText;

        PointViewHolder(View view) {
            super(view);
            idxText = (TextView) view.findViewById(R.id.idxTxt);
            latitudeText = (TextView) view.findViewById(R.id.latitudeTxt);
            longitudeText = (TextView) view.findViewById(R.id.longitudeTxt);
            dateTimeText = (TextView) view.findViewById(R.id.dateTimeTxt);

            view.setOnClickListener(this);
         }

        @Override
        public void onClick(View v) {
            // The index is read back from idxText, which onBindViewHolder fills with the point's
            // 1-based position across all segments, for example "4" for the first point of a
            // second segment that follows a three-point segment. The "pointId" key carries
            // point.sequence instead.
            String idx = idxText.getText().toString();
            long pointIdx = Long.parseLong(idx);
            if (600 <= TrackFragment.this.getResources().getConfiguration().smallestScreenWidthDp) {
                PointFragment fragment = new PointFragment();
                Bundle args = new Bundle();
                args.putLong("trackId", track.id);
                args.putLong("pointId", point.sequence);
                args.putLong("pointIdx", pointIdx);
                fragment.setArguments(args);
                fragment.show(TrackFragment.this.getActivity().getSupportFragmentManager(), "point");
            } else {
                Intent intent = new Intent(TrackFragment.this.getActivity(), PointActivity.class);
                intent.putExtra("trackId", track.id);
                intent.putExtra("pointId", point.sequence);
                intent.putExtra("pointIdx", pointIdx);
                TrackFragment.this.startActivity(intent);
            }
        }
    }

    /**
     * Row layout: 0 info, 1 POI header, one row per POI, the points header, then for each segment
     * a segment row followed by one row per point. getItemCount, getItemViewType and
     * onBindViewHolder each walk this same layout independently, so a change to one must be made
     * in all three.
     */
    class TrackAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // 0 - Info
            // 1 - Header
            // 2 - POI
            // 3 - Segment
            // 4 - Point

            if (position == 0) {
                return 0;
            }

            // Each step subtracts the rows already passed. With 2 POIs and segments of 3 and 2
            // points, position 10 becomes 9, then 8, then 6 after the POIs, 5 after the points
            // header, 1 after the first segment row and its 3 points, and 0 after the second
            // segment row, which is below 2 and gives type 4.
            position -= 1;
            if (position == 0) {
                return 1;
            }

            position -= 1;
            if (position < app.trackCache.pois.size()) {
                return 2;
            }

            position -= app.trackCache.pois.size();
            if (position == 0) {
                return 1;
            }

            position -= 1;
            for (int segIdx = 0; segIdx < app.trackCache.segments.size(); ++segIdx) {
                if (position == 0) {
                    return 3;
                }

                position -= 1;
                Segment segment = app.trackCache.segments.get(segIdx);
                if (position < segment.points.size()) {
                    return 4;
                }

                position -= segment.points.size();
            }

            // Reached only when position is at or beyond the total that getItemCount computes from
            // the same cache.
            TrackUtils.logError("TrackFragemnt.getItemViewType -1");
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder vh = null;
            View view;

            // Each view type inflates its own layout without attaching it, since RecyclerView
            // attaches holders itself; the holder class created here is the one onBindViewHolder
            // casts to for the same position.
            switch (viewType) {
                case 0: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_info, parent, false);
                    vh = new InfoViewHolder(v);
                } break;

                case 1: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_header, parent, false);
                    vh = new HeaderViewHolder(v);
                } break;

                case 2: {
                     view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_poi, parent, false);
                    vh = new PoiViewHolder(view);
                } break;

                case 3: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_segment, parent, false);
                    vh = new SegmentViewHolder(view);
                } break;

                case 4: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_point, parent, false);
                    vh = new PointViewHolder(view);
                } break;

                default: break;
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            String text;

            // Binding repeats the position walk of getItemViewType, casting holder to the class
            // that type created.
            if (position == 0) {
                // This local shadows the field and reads the cache's current track at bind time.
                Track track = app.trackCache.currentTrack;

                // Info
                InfoViewHolder h = (InfoViewHolder) holder;
                h.nameText.setText(track.name);

                // Measuring
                String measuringIcon = "";
                // The recording marker uses the same test that blocks deletion: measuring is
                // active and the CurrentTrackId preference names this track.
                if ((app.measuringState != 0) &&
                        (app.prefs.getLong("CurrentTrackId", -1) == track.id)) {
                    int color = app.appContext.getResources().getColor(R.color.accentColor);
                    // color & 0xFFFFFF drops the alpha byte so %06x writes six hex digits of RGB;
                    // an opaque 0xFF3366CC becomes "3366cc", giving "{ion-record #3366cc} " in
                    // front of the duration.
                    measuringIcon = String.format("{ion-record #%06x} ", (color & 0xFFFFFF));
                }

                double duration = app.trackCache.stats.getDuration();
                if (Double.isNaN(duration)) duration = 0.0;
                h.durationText.setText(measuringIcon + TrackUtils.formatDuration(duration, ""));

                FormattedValue summary = TrackUtils.formatDistanceLong(app.trackCache.stats.getDistance(), "--");
                h.distanceText.setText(TrackUtils.styleUnitSpan(summary, 0.7f));
                h.timestampText.setText(TrackUtils.formatRelativeDay(track.timestamp, "N/A"));

                // Other
                if (0 != (track.flags & 0x0001)) {
                    int color = app.appContext.getResources().getColor(R.color.starColor);
                    h.flagsText.setText(String.format("{md-star #%06x} ", (color & 0xFFFFFF)));
                } else {
                    h.flagsText.setText("");
                }

                h.descriptionText.setText(track.description);

            } else {
                int pos2 = position - 1;
                if (pos2 == 0) {
                    // POIs

                    HeaderViewHolder h = (HeaderViewHolder) holder;
                    // The header text embeds the POI count, so POI adds and deletes rely on the
                    // full refresh from updateUI to keep it current.
                    text = String.format("{ion-ios-location}  %s (%d)", TrackFragment.this.getString(R.string.POIs), app.trackCache.pois.size());
                    h.headerText.setText(text);

                } else {
                    pos2 -= 1;
                    if (pos2 < app.trackCache.pois.size()) {
                        PoiViewHolder h = (PoiViewHolder) holder;
                        Poi poi = app.trackCache.pois.get(pos2);
                        h.poi = poi;
                        // Holders are reused across POIs, so the image is cleared when this POI
                        // has no photo bytes; otherwise the previous POI's picture would stay
                        // visible.
                        if ((poi.photo != null) && (poi.photo.length > 0)) {
                            Bitmap bm = BitmapFactory.decodeByteArray(poi.photo, 0, poi.photo.length);
                            bm = TrackUtils.centerCropSquare(bm, 160);
                            h.photoView.setImageBitmap(bm);
                        } else {
                            h.photoView.setImageBitmap(null);
                        }
                        h.nameText.setText(poi.name);
                        h.dateTimeText.setText(TrackUtils.formatDateTime(poi.timestamp, "N/A"));
                        h.descriptionText.setText(poi.description);

                    } else {
                        pos2 -= app.trackCache.pois.size();
                        if (pos2 == 0) {
                            // Points

                            int nPoints = 0;
                            for (int segIdx = 0; segIdx < app.trackCache.segments.size(); ++segIdx) {
                                nPoints += app.trackCache.segments.get(segIdx).points.size();
                            }
                            HeaderViewHolder h = (HeaderViewHolder) holder;
                            text = String.format("{ion-ios-circle-filled} %s (%d)", TrackFragment.this.getString(R.string.Points), nPoints);
                            h.headerText.setText(text);

                        } else {
                            pos2 -= 1;
                            // firstPointIdx accumulates the point counts of earlier segments so
                            // idxText shows a running 1-based number across the whole track rather
                            // than restarting per segment.
                            int firstPointIdx = 0;
                            for (int segIdx = 0; segIdx < app.trackCache.segments.size(); ++segIdx) {
                                if (pos2 == 0) {
                                    SegmentViewHolder h = (SegmentViewHolder) holder;
                                    // Segment rows show their 1-based index over the total, for
                                    // example "2 / 2" for the second of two segments.
                                    h.idxText.setText(String.format("%d / %d", segIdx + 1, app.trackCache.segments.size()));
                                    return;
                                }

                                pos2 -= 1;
                                Segment segment = app.trackCache.segments.get(segIdx);
                                if (pos2 < segment.points.size()) {
                                    PointViewHolder h = (PointViewHolder) holder;
                                    TrackPoint point = segment.points.get(pos2);
                                    h.point = point;
                                    // Tracing position 10 of the example layout: pos2 reaches 0 in
                                    // the second segment with firstPointIdx 3, so the text is 3 +
                                    // 1 + 0 = "4".
                                    h.idxText.setText(String.format("%d", firstPointIdx + 1 + pos2));
                                    h.latitudeText.setText(TrackUtils.formatLatitude(point.latitude, ""));
                                    h.longitudeText.setText(TrackUtils.formatLongitude(point.longitude, ""));
                                    h.dateTimeText.setText(TrackUtils.formatDateTime(point.timestamp, "N/A"));
                                    return;
                                }

                                pos2 -= segment.points.size();
                                firstPointIdx += segment.points.size();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Counts the rows the other methods walk: 1 info, 1 header, P POIs, 1 header, and 1 plus
         * its points per segment. With 2 POIs and segments of 3 and 2 points that is 1 + 1 + 2 + 1
         * + 4 + 3 = 12, positions 0 to 11.
         */
        @Override
        public int getItemCount() {
            int nItems = 0;

            // Info
            nItems += 1;

            // POIs
            nItems += 1;
            nItems += app.trackCache.pois.size();

            // Points
            nItems += 1;
            for (int segIdx = 0; segIdx < app.trackCache.segments.size(); ++segIdx) {
                nItems += 1;
                nItems += app.trackCache.segments.get(segIdx).points.size();
            }

            return nItems;
        }
    }

    /**
     * Changes are saved in the dismiss listener, so any way of closing the dialog commits an edit;
     * the star button changes track.flags at once, while name and description are copied only on
     * dismiss.
     */
    void showEditDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getView() is passed as parent only so the inflated layout gets matching layout
        // parameters; attachToRoot false leaves the dialog to own the view.
        View view = inflater.inflate(R.layout.dialog_track, (ViewGroup) getView(), false);

        final EditText nameEdit = (EditText) view.findViewById(R.id.nameEdit);
        final EditText descriptionEdit = (EditText) view.findViewById(R.id.descriptionEdit);
        final ImageButton starBtn = (ImageButton) view.findViewById(R.id.starBtn);

        dialog.setView(view);

        // Populate edits
        nameEdit.setText(track.name);
        descriptionEdit.setText(track.description);
        Drawable drawable;
        if (0 != (track.flags & 0x0001)) {
            drawable = new IconDrawable(getActivity(), MaterialIcons.md_star)
                    .actionBarSize().colorRes(R.color.starColor);
        } else {
            drawable = new IconDrawable(getActivity(), MaterialIcons.md_star_border)
                    .actionBarSize();
        }
        starBtn.setImageDrawable(drawable);
        // Snapshot taken before the star button can change the flags; because the click handler
        // flips track.flags directly, the dismiss check compares against this copy to notice a
        // toggled star.
        final int flags = track.flags;

        starBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // XOR flips only bit 0x0001, so pressing twice restores the snapshot value and the
                // dismiss check then sees no star change.
                track.flags ^= 0x0001;
                Drawable drawable;
                if (0 != (track.flags & 0x0001)) {
                    drawable = new IconDrawable(getActivity(), MaterialIcons.md_star)
                            .actionBarSize().colorRes(R.color.starColor);
                } else {
                    drawable = new IconDrawable(getActivity(), MaterialIcons.md_star_border)
                            .actionBarSize();
                }
                starBtn.setImageDrawable(drawable);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Nothing is written unless name, description or flags differ, so opening and
                // closing the dialog unchanged causes no database write, broadcast or service
                // call.
                if (!nameEdit.getText().toString().equals(track.name) ||
                        !descriptionEdit.getText().toString().equals(track.description) ||
                        track.flags != flags) {
                    track.name = nameEdit.getText().toString();
                    track.description = descriptionEdit.getText().toString();

                    // Update DB
                    boolean ok = app.database.updateTrack(track, false);
                    // TrackModified is broadcast only after a successful update; while registered,
                    // this fragment's own trackModifiedReceiver then refreshes the list.
                    if (!ok) {
                        TrackUtils.logError(String.format("Failed to update track %s", track.id));

                    } else {
                        // Report modified track
                        Intent intent = new Intent("TrackModified");
                        intent.putExtra("trackId", track.id);
                        app.localBroadcastManager.sendBroadcast(intent);

                        // Tell the service
                        String reportType = app.prefs.getString("ReportType", "");
                        // The service is asked to update the server copy only when ReportType is
                        // "gpstrknet", this is the current track, and a non-empty server track id
                        // is saved. Putting the whole track in the intent requires Track to be
                        // Serializable or Parcelable.
                        if (reportType.equals("gpstrknet") && (track.id == app.prefs.getLong("CurrentTrackId", -1))) {
                            // Get saved server id if any
                            String serverTrackId = app.prefs.getString("CurrentServerTrackId", null);
                            if ((serverTrackId != null) && (serverTrackId.length() > 0)) {
                                Intent serviceIntent = new Intent(getActivity(), ExportService.class);
                                serviceIntent.putExtra("Cmd", "updateCurrentTrack");
                                serviceIntent.putExtra("track", track);
                                getActivity().startService(serviceIntent);
                            }
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * On confirmation the steps run in a fixed order: database row, cache entry, CurrentTrackId
     * preference, then the TrackDeleted broadcast, so listeners run after the stored state is
     * already updated.
     */
    void confirmDelete() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.LightAlertDialog);
        builder
                .setMessage(R.string.DeleteThisTrack)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.database.deleteTrack(track.id);
                        // The cache entry is dropped only when the cache currently holds this
                        // track; the null check covers a cache with no current track.
                        if (app.trackCache.currentTrack != null) {
                            if (app.trackCache.currentTrack.id == track.id) {
                                app.trackCache.removeTrack(track.id);
                            }
                        }

                        // If this was the current track, clear the current track id
                        if (app.prefs.getLong("CurrentTrackId", -1) == track.id) {
                            // Resetting to -1 means the measuring checks in this file, which
                            // compare the preference to track.id, no longer match the deleted
                            // track.
                            SharedPreferences.Editor editor = app.prefs.edit();
                            editor.putLong("CurrentTrackId", -1);
                            editor.commit();
                        }

                        // Notify listeners
                        Intent intent = new Intent("TrackDeleted");
                        intent.putExtra("trackId", track.id);
                        // This fragment's trackDeletedReceiver receives this same broadcast and
                        // finishes the host activity.
                        app.localBroadcastManager.sendBroadcast(intent);
                    }
                })
                .setNegativeButton(R.string.Cancel, null);

        builder.show();
    }

    void updateUI() {
        // Nothing is refreshed while getView() returns null. Receivers may fire at such times, so this
        // check must come before touching adapter.
        if (getView() == null) {
            TrackUtils.discardMessage("TrackFragment.updateUI view is null");
            return;
        }

        // A full refresh rather than targeted item notifications, because every row position is
        // derived by walking the cache and one added point or POI shifts all later positions.
        adapter.notifyDataSetChanged();
    }

    void openMap() {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("trackId", track.id);
        startActivity(intent);
    }

    /**
     * The current track id is committed first, then recording stats are loaded for this track and
     * exporter progress cleared, and resumeMeasuring runs last with preference and stats already
     * pointing at this track.
     */
    void resumeTrack() {
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putLong("CurrentTrackId", track.id);
        editor.commit();

        app.recordingStats.loadTrack(track.id);

        app.exporter.clearProgress();

        app.resumeMeasuring(getActivity());
    }

    /**
     * Uses the stored token, or one from a just-finished sign-in; with none it starts the OAuth
     * flow instead, and onResume stores the resulting token on return, so the user has to choose
     * the export again.
     */
    void exportToDropbox() {
        // Get token
        String accessToken = app.prefs.getString("DropboxAccessToken", null);
        if ((accessToken == null) || (accessToken.length() == 0)) {
            // When nothing is stored, the token from Auth is saved even if it is null or empty,
            // and the check below then sends the user to sign in.
            accessToken = Auth.getOAuth2Token();
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putString("DropboxAccessToken", accessToken);
            editor.commit();
        }

        // Create Dropbox client if signed in
        if ((accessToken != null) && (accessToken.length() != 0)) {
            String USER_AGENT = "gpstrk_android/1";
            DbxRequestConfig config = new DbxRequestConfig(USER_AGENT);
            final DbxClientV2 dbxClient = new DbxClientV2(config, accessToken, TrackUtils.dropboxHost());

            // showProgress runs on the UI thread before the worker starts; the worker's finally
            // block calls hideProgress on every path out of its try.
            app.showProgress(getActivity());

            // Conversion, file writing and upload run on a separate thread because Android forbids
            // network calls on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = null;
                    File file = null;
                    try {
                        String text = null;

                        // Prepare files
                        String formatType = app.prefs.getString("FormatType", "");
                        // Text formats are written to the external cache directory under
                        // buildFileName plus the extension; the kmz formats get a finished file
                        // from FileConverter and leave text null, so the write step below is
                        // skipped for them.
                        switch (formatType) {
                            case ("gpx"):
                                file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".gpx");
                                text = FileConverter.toGpxString(track.id);
                                break;
                            case ("kml"):
                                file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                                text = FileConverter.toKmlString(track.id, false);
                                break;
                            case ("ekml"):
                                file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                                text = FileConverter.toExtendedKmlString(track.id, false);
                                break;
                            case ("kmz"):
                                file = FileConverter.toKmzFile(track.id);
                                text = null;
                                break;
                            case ("ekmz"):
                                file = FileConverter.toExtendedKmzFile(track.id);
                                text = null;
                                break;
                            default:
                                break;
                        }

                        if (text != null) {
                            PrintWriter printWriter = new PrintWriter(file, "UTF-8");
                            printWriter.write(text);
                            printWriter.close();
                        }

                        // An unknown format, or a KMZ that could not be built, gives no file.
                        if (file == null)
                            throw new IOException("No file to export.");
                        FileMetadata metadata;
                        try (InputStream in = new FileInputStream(file)) {
                            // Uploads to the Dropbox root under the file's own name; OVERWRITE
                            // replaces an earlier export with the same name instead of failing on
                            // a conflict. The try-with-resources closes the stream even if the
                            // upload throws.
                            metadata = dbxClient.files().uploadBuilder("/" + file.getName())
                                    .withMode(WriteMode.OVERWRITE)
                                    .uploadAndFinish(in);
                        }
                        CharSequence message = null;
                        if (metadata != null) {
                            message = String.format("%s\n%s", getString(R.string.ExportedToDropbox), file.getName());
                        } else {
                            message = getString(R.string.FailedToExportTrack);
                        }
                        TrackUtils.showToast(message);

                    } catch (FileNotFoundException e) {
                        TrackUtils.logError("FileNotFoundException " + e.toString());
                        errorMessage = e.toString();
                    } catch (UnsupportedEncodingException e) {
                        TrackUtils.logError("UnsupportedEncodingException " + e.toString());
                        errorMessage = e.toString();
                    } catch (IOException e) {
                        TrackUtils.logError("IOException " + e.toString());
                        errorMessage = e.toString();
                    } catch (DbxException e) {
                        TrackUtils.logError("DbxException " + e.toString());
                        e.printStackTrace();
                        errorMessage = e.toString();
                    } finally {
                        // The local file is deleted whether or not the upload worked, since it
                        // only exists to be uploaded.
                        app.hideProgress();
                        if (file != null) {
                            file.delete();
                        }
                    }

                    // Each catch only logs and sets errorMessage, so every caught failure ends in
                    // the same generic toast after cleanup.
                    if (errorMessage != null) {
                        TrackUtils.showToast(getString(R.string.FailedToExportTrack));
                    }
                }
            }).start();

        } else {
            // Start the OAuth flow
            Auth.startOAuth2Authentication(getActivity(), getString(R.string.DropboxKey));
        }
    }

    /**
     * Same conversion as exportToDropbox, but the file is handed to another app through
     * ACTION_SEND with a MIME type matching the chosen format. It is not deleted on success,
     * because the receiving app reads it after this thread has finished.
     */
    void exportToOther() {
        // Create shareable file
        app.showProgress(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                String mimeType = null;
                try {
                    String text = null;

                    String formatType = app.prefs.getString("FormatType", "");
                    switch (formatType) {
                        case ("gpx"):
                            mimeType = "application/gpx+xml";
                            file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".gpx");
                            text = FileConverter.toGpxString(track.id);
                            break;
                        case ("kml"):
                            mimeType = "application/vnd.google-earth.kml+xml";
                            file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                            text = FileConverter.toKmlString(track.id, false);
                            break;
                        case ("ekml"):
                            mimeType = "application/vnd.google-earth.kml+xml";
                            file = new File(app.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                            text = FileConverter.toExtendedKmlString(track.id, false);
                            break;
                        case ("kmz"):
                            mimeType = "application/vnd.google-earth.kmz";
                            file = FileConverter.toKmzFile(track.id);
                            text = null;
                            break;
                        case ("ekmz"):
                            mimeType = "application/vnd.google-earth.kmz";
                            file = FileConverter.toExtendedKmzFile(track.id);
                            text = null;
                            break;
                        default: break;
                    }

                    if (text != null) {
                        PrintWriter printWriter = new PrintWriter(file, "UTF-8");
                        printWriter.write(text);
                        printWriter.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // On a write failure the partial file is deleted and file set to null, which
                    // routes to the failure toast below.
                    if (file != null) file.delete();
                    file = null;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (file != null) file.delete();
                    file = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (file != null) file.delete();
                    file = null;
                } finally {
                    app.hideProgress();
                }

                // An unrecognised FormatType also leaves file null, since no case assigns it.
                if (file == null) {
                    String message = getString(R.string.FailedToExportTrack);
                    TrackUtils.logError(message);
                    TrackUtils.showToast(message);
                    return;
                }

                // Share the file with another app
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType(mimeType);

                // The subject is added only when the track has a name.
                if (track.name != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, track.name);
                }

                Uri fileUri = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    fileUri = Uri.fromFile(file);
                } else {
                    fileUri = FileProvider.getUriForFile(getActivity(),
                            "com.rallalix.gpstrkmini_android.provider", file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(intent);
            }
        }).start();
    }
}
