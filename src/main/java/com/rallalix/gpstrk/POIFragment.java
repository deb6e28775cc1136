/*
 * Shows one point of interest, found by id in the track cache, as a fixed list of nine rows: a
 * spacer, the photo, then seven name-value rows ending with the description. onCreate reads the
 * ids from the fragment arguments, or from the host activity's intent when there are none, and
 * builds three receivers; onStart registers them and onStop unregisters them. Editing and deleting
 * write to app.database and then send "POIModified" or "POIDeleted" broadcasts, which this
 * fragment's own receivers also get. Through them the list is refreshed or the screen closed, just
 * as for changes made elsewhere. The adapter reads the shared poi field each time it binds, so a
 * refresh only needs notifyDataSetChanged.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalix.gpstrk.decor.ListDividerDecoration;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows one POI as a fixed list of rows, built either as a dialog (onCreateDialog) or as an inline view, and
 * refreshed by three local broadcasts.
 */
public class POIFragment extends android.support.v4.app.DialogFragment {

    /**
     * App-wide manager from initInstance; supplies the track cache, database, preferences,
     * measuring state and local broadcast manager used throughout.
     */
    TrackManager app;
    long trackId;
    /**
     * The POI shown; the adapter reads it at bind time and the edit dialog writes name and
     * description into it in place.
     */
    Poi poi;
    RecyclerView recyclerView;
    /**
     * Set by whichever of onCreateDialog or onCreateView builds the list; updateUI relies on it
     * being set before onStart.
     */
    POIFragment.PoiAdapter adapter;
    /**
     * These three receivers are created once in onCreate and are active only between onStart and
     * onStop.
     */
    BroadcastReceiver settingsReceiver;
    BroadcastReceiver poiModifiedReceiver;
    BroadcastReceiver poiDeletedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtils.noOp();
        // Passes the application context, which outlives the host activity, to the shared manager.
        app = TrackManager.initInstance(getActivity().getApplicationContext());
        // Stays -1 only on the intent path; with arguments, Bundle.getLong returns 0 when "poiId"
        // is missing, so the lookup then uses 0.
        long id = -1;
        Bundle b = getArguments();
        if (b != null) {
            trackId = b.getLong("trackId");
            id = b.getLong("poiId");
        } else {
            // Without arguments the id comes from the activity's launch intent and trackId keeps
            // its default of 0.
            id = getActivity().getIntent().getLongExtra("poiId", -1);
        }
        // Looked up once; every receiver and both dialogs act on this object and compare broadcast
        // ids against its id.
        poi = app.trackCache.findPoi(id);

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackUtils.discardMessage("POIFragment.settingsChangedReceiver.onReceive");
                // Rows are formatted only at bind time, so a full rebind applies whatever the
                // formatting helpers now read.
                updateUI();
            }
        };

        poiModifiedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra("poiId", -1);
                TrackUtils.discardMessage("POIFragment.poiModifiedReceiver.onReceive " + id);
                // Broadcasts about other POIs are ignored by comparing the id extra with the shown
                // POI's id.
                if (id == poi.id) updateUI();
            }
        };

        poiDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra("poiId", -1);
                TrackUtils.discardMessage("POIFragment.poiDeletedReceiver.onReceive " + id);
                // The deleted POI is the one shown, so the screen closes: via dismiss() when getShowsDialog() holds,
                // otherwise by finishing the host activity.
                if (id == poi.id) {
                    if (getShowsDialog()) dismiss();
                    else getActivity().finish();
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_poi, menu);
        // Takes the second item of menu_poi by index and tints its title with negativeColor;
        // reordering the menu resource changes which item is tinted. This runs only in the inline
        // form, where setHasOptionsMenu(true) is called.
        MenuItem item = menu.getItem(1);
        SpannableString s = new SpannableString(item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negativeColor)), 0, s.length(), 0);
        item.setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids return false so the framework keeps dispatching the click.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                showEditDialog();
                break;

            case R.id.action_delete:
                // Deletion is blocked only while measuring and when the POI belongs to the track
                // saved as CurrentTrackId; for example, while measuring track 5 a POI of track 5
                // gets the toast, and a POI of track 3 gets the confirm dialog.
                if ((app.measuringState != 0) &&
                        (app.prefs.getLong("CurrentTrackId", -1) == poi.trackId)) {
                    TrackUtils.showToast(getString(R.string.CannotDeleteWhileMeasuring));
                } else {
                    showDeleteDialog();
                }
                break;

            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    void updateUI() {
        // Broadcasts can arrive while the fragment is not attached; the adapter is then left
        // alone.
        if (!isAdded()) {
            TrackUtils.discardMessage("POIFragment.updateUI view is not added.");
            return;
        }
        adapter.notifyDataSetChanged();
    }

    void showEditDialog() {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        View dv = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_poi, null);
        final ImageView imageView = (ImageView) dv.findViewById(R.id.poiImg);
        // The dialog_poi layout has an image view that this edit dialog hides.
        imageView.setVisibility(View.GONE);
        final EditText nameEdit = (EditText) dv.findViewById(R.id.nameEdit);
        final EditText descriptionEdit = (EditText) dv.findViewById(R.id.descriptionEdit);
        dialog.setView(dv);
        // A null name or description is shown as an empty field.
        nameEdit.setText((poi.name == null) ? "" : poi.name);
        descriptionEdit.setText((poi.description == null) ? "" : poi.description);

        // Changes are saved when the dialog is dismissed, not by a button, so any way of closing
        // it saves them. If the name is null and the field is left empty, "".equals(null) is
        // false, so the POI is still saved with an empty name.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if ((!nameEdit.getText().toString().equals(poi.name)) ||
                        (!descriptionEdit.getText().toString().equals(poi.description))) {
                    // The in-memory poi is changed before updatePoi runs and keeps the new text
                    // even when the update returns false.
                    poi.name = nameEdit.getText().toString();
                    poi.description = descriptionEdit.getText().toString();
                    if (!app.database.updatePoi(poi, false)) {
                        TrackUtils.logError(String.format("Failed to update POI %s", poi.id));
                    } else {
                        // This fragment's poiModifiedReceiver gets this broadcast too, which is
                        // how the list shows the edit.
                        Intent intent = new Intent("POIModified");
                        intent.putExtra("trackId", poi.trackId);
                        intent.putExtra("poiId", poi.id);
                        app.localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        });

        dialog.show();
    }

    void showDeleteDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                R.style.LightAlertDialog);
        builder.setMessage(R.string.DeleteThisPOI)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row is deleted first; the cache is updated only when the
                        // POI belongs to the cache's current track.
                        if (!app.database.deletePoi(poi.id)) {
                            TrackUtils.logError("Failed to delete POI " + poi.id);
                        } else {
                            if ((app.trackCache.currentTrack != null) &&
                                    (app.trackCache.currentTrack.id == poi.trackId)) {
                                app.trackCache.removePoi(poi.id);
                            }
                            // This fragment's poiDeletedReceiver gets this broadcast and closes
                            // the screen.
                            Intent intent = new Intent("POIDeleted");
                            intent.putExtra("trackId", poi.trackId);
                            intent.putExtra("poiId", poi.id);
                            app.localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }).setNegativeButton(R.string.Cancel, null).show();
    }

    /**
     * Dialog form: the toolbar carries the same menu_poi menu, and its clicks are routed to
     * onOptionsItemSelected, so the edit and delete checks are the same in both forms.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrackUtils.noOp();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_poi, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        toolbar.setTitle(getString(R.string.POI));
        // Colors the toolbar with dialogToolbarColor and gives it a white close icon that
        // dismisses the dialog.
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(app.appContext,
                R.color.dialogToolbarColor));
        toolbar.setNavigationIcon(new IconDrawable(getActivity(), MaterialIcons.md_close)
                .actionBarSize().colorRes(android.R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.noOp();
                dismiss();
            }
        });
        // The dialog has no action bar, so the menu is inflated straight into the toolbar;
        // onCreateOptionsMenu does not run here, so the second item keeps its plain title.
        toolbar.inflateMenu(R.menu.menu_poi);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return POIFragment.this.onOptionsItemSelected(item);
            }
        });

        // Same list setup as in onCreateView; the two must stay in step because each sets
        // recyclerView and adapter for its own form.
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new POIFragment.PoiAdapter();
        recyclerView.setAdapter(adapter);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackUtils.noOp();
        // When getShowsDialog() holds, the view built in onCreateDialog is used and nothing is inflated here; otherwise the
        // layout is inflated inline and the toolbar is handed to the host activity.
        if (getShowsDialog()) return super.onCreateView(inflater, container, savedInstanceState);

        // Only the inline form asks for options-menu callbacks, which then come through the
        // activity's support action bar.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_poi, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new POIFragment.PoiAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        // The receivers stay unregistered until the fragment has started.
        super.onStart();

        TrackUtils.discardMessage("POIFragment.onStart");

        // Receivers are registered in onStart and unregistered in onStop, so these two sets must stay
        // paired. updateUI then catches any change made while they were not registered.
        app.localBroadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsChanged"));
        app.localBroadcastManager.registerReceiver(poiModifiedReceiver, new IntentFilter("POIModified"));
        app.localBroadcastManager.registerReceiver(poiDeletedReceiver, new IntentFilter("POIDeleted"));
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackUtils.discardMessage("POIFragment.onStop");
        // Mirrors the three registrations in onStart; unregistering a receiver that was never
        // registered would fail.
        app.localBroadcastManager.unregisterReceiver(settingsReceiver);
        app.localBroadcastManager.unregisterReceiver(poiModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiDeletedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.noOp();
    }

    /**
     * Fixed layout: getItemViewType chooses the holder type from the position, and
     * onBindViewHolder picks the row content from position minus one.
     */
    class PoiAdapter extends RecyclerView.Adapter {

        class NameValueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameView;
            TextView valueView;
            /**
             * Set on every bind, because a holder recycled from another row must not keep that
             * row's key for click handling.
             */
            String rowKey;

            NameValueViewHolder(View rowView) {
                super(rowView);
                nameView = (TextView) rowView.findViewById(R.id.nameTxt);
                valueView = (TextView) rowView.findViewById(R.id.valueTxt);
                rowView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Only the name and description rows open the edit dialog; clicks on any other row
                // do nothing.
                if (rowKey.equals("name") || rowKey.equals("description")) {
                    showEditDialog();
                }
            }
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView photoView;

            PhotoViewHolder(View rowView) {
                super(rowView);
                photoView = (ImageView) rowView.findViewById(R.id.photoImg);
                rowView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                TrackUtils.discardMessage("ViewHolder.onClick " + poi.name + " "
                        + TrackUtils.formatDateTime(poi.timestamp, "N/A"));
                // The photo is written to the same file name in the external cache directory on
                // every click, replacing the earlier copy, so a viewer can open it.
                File file = new File(POIFragment.this.getActivity().getExternalCacheDir(), "photo.jpg");
                try {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // A null photo makes write throw, and the catch below logs it; the row is
                        // hidden in that case anyway.
                        fos.write(poi.photo);
                    }
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri photoURI = null;
                    // Below API 21 a file Uri is used; otherwise FileProvider builds a content
                    // Uri, and its authority must match a provider declared in the manifest.
                    if (android.os.Build.VERSION.SDK_INT < 21) {
                        photoURI = Uri.fromFile(file);
                    } else {
                        photoURI = android.support.v4.content.FileProvider.
                                getUriForFile(POIFragment.this.getActivity(), "com.rallalix.gpstrkmini_android.provider", file);
                    }
                    intent.setDataAndType(photoURI, "image/*");
                    // Lets the receiving viewer read the content Uri; setFlags replaces any flags
                    // already on the intent.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    POIFragment.this.getActivity().startActivity(intent);
                } catch (Exception e) {
                    TrackUtils.logError("POIFragment PhotoViewHolder.onClick " + e.toString());
                }
            }
        }

        class SpacerViewHolder extends RecyclerView.ViewHolder {
            SpacerViewHolder(View rowView) {
                super(rowView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the spacer at position 0, type 1 is the photo at position 1, and type 0 is
            // a name-value row at every later position.
            int viewType = 0;
            if (position == 0) viewType = 2; // top spacer
            else if (position == 1) viewType = 1; // photo
            else viewType = 0; // name-value pair
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Only types 0 to 2 come from getItemViewType; any other type would return null.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 0:
                    View row = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_name_val, viewGroup, false);
                    viewHolder = new NameValueViewHolder(row);
                    break;
                case 1:
                    View photoRow = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_photo, viewGroup, false);
                    viewHolder = new PhotoViewHolder(photoRow);
                    break;
                case 2:
                    View spacerRow = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_spacer, viewGroup, false);
                    viewHolder = new SpacerViewHolder(spacerRow);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Shifting by one skips the spacer: position 0 gives -1, falls to default and binds
            // nothing, position 1 binds the photo, and position 8 binds the description.
            switch (position - 1) {
                case 0:
                    POIFragment.PoiAdapter.PhotoViewHolder photoVH =
                            (POIFragment.PoiAdapter.PhotoViewHolder) viewHolder;
                    // BitmapFactory returns null for bytes it cannot decode, leaving the row
                    // visible with no image.
                    if ((poi.photo != null) && (poi.photo.length > 0)) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(poi.photo, 0, poi.photo.length);
                        photoVH.itemView.setVisibility(View.VISIBLE);
                        photoVH.photoView.setImageBitmap(bmp);
                    } else {
                        // With no photo the whole row collapses rather than showing an empty
                        // frame.
                        photoVH.itemView.setVisibility(View.GONE);
                        photoVH.photoView.setImageBitmap(null);
                    }
                    break;

                case 1:
                    NameValueViewHolder nameRowVH = (NameValueViewHolder) viewHolder;
                    nameRowVH.rowKey = "name";
                    // The label is made visible on each bind because the description row hides it,
                    // and name-value holders are recycled among these rows.
                    nameRowVH.nameView.setVisibility(View.VISIBLE);
                    nameRowVH.nameView.setText(POIFragment.this.getString(R.string.Name));
                    nameRowVH.valueView.setText((poi.name == null) ? "" : poi.name);
                    break;

                case 2:
                    NameValueViewHolder tsRowVH = (NameValueViewHolder) viewHolder;
                    tsRowVH.rowKey = "timestamp";
                    tsRowVH.nameView.setVisibility(View.VISIBLE);
                    tsRowVH.nameView.setText(POIFragment.this.getString(R.string.Timestamp));
                    tsRowVH.valueView.setText(TrackUtils.formatDateTime(poi.timestamp, ""));
                    break;

                case 3:
                    NameValueViewHolder latRowVH = (NameValueViewHolder) viewHolder;
                    latRowVH.rowKey = "latitude";
                    latRowVH.nameView.setVisibility(View.VISIBLE);
                    latRowVH.nameView.setText(POIFragment.this.getString(R.string.Latitude));
                    latRowVH.valueView.setText(TrackUtils.formatLatitude(poi.latitude, ""));
                    break;

                case 4:
                    NameValueViewHolder lonRowVH = (NameValueViewHolder) viewHolder;
                    lonRowVH.rowKey = "longitude";
                    lonRowVH.nameView.setVisibility(View.VISIBLE);
                    lonRowVH.nameView.setText(POIFragment.this.getString(R.string.Longitude));
                    lonRowVH.valueView.setText(TrackUtils.formatLongitude(poi.longitude, ""));
                    break;

                case 5:
                    NameValueViewHolder altRowVH = (NameValueViewHolder) viewHolder;
                    altRowVH.rowKey = "altitude";
                    altRowVH.nameView.setVisibility(View.VISIBLE);
                    altRowVH.nameView.setText(POIFragment.this.getString(R.string.Altitude));
                    FormattedValue altitude = TrackUtils.formatAltitude(poi.altitude, null);
                    // A null formatted text shows an empty value; otherwise the value and its unit
                    // are joined with a space.
                    altRowVH.valueView.setText((altitude.text == null) ? "" :
                            altitude.text + " " + altitude.unit);
                    break;

                case 6:
                    NameValueViewHolder accRowVH = (NameValueViewHolder) viewHolder;
                    accRowVH.rowKey = "horizontalAccuracy";
                    accRowVH.nameView.setVisibility(View.VISIBLE);
                    accRowVH.nameView.setText(POIFragment.this.getString(R.string.HorizontalAccuracy));
                    FormattedValue accuracy =
                            TrackUtils.formatDistanceShort(poi.horizontalAccuracy, null);
                    accRowVH.valueView.setText((accuracy.text == null) ? "" :
                            accuracy.text + " " + accuracy.unit);
                    break;

                case 7:
                    NameValueViewHolder descRowVH = (NameValueViewHolder) viewHolder;
                    descRowVH.rowKey = "description";
                    // The description row has no label; an empty or null description shows the
                    // Description string in angle brackets as a placeholder.
                    descRowVH.nameView.setVisibility(View.GONE);
                    if ((poi.description != null) && (poi.description.length() > 0)) {
                        descRowVH.valueView.setText(poi.description);
                    } else {
                        descRowVH.valueView.setText(String.format("<%s>",
                                POIFragment.this.getString(R.string.Description)));
                    }
                    break;

                default:
            }
        }

        @Override
        public int getItemCount() {
            // Nine rows: spacer, photo and seven name-value rows. Adding a row means changing this
            // count, getItemViewType and the bind switch together.
            return 9;
        }
    } // PoiAdapter
}
