/*
 * Shows one track point's fields as a list of name and value rows, either embedded in an activity
 * that uses the fragment's toolbar as its action bar, or as a dialog with its own toolbar.
 * onCreate reads the track id, point id and index from the fragment arguments or the host intent,
 * and fetches the point from the app's track cache. Next, onCreateView or onCreateDialog builds
 * the same layout and adapter. Between onStart and onStop, three local broadcast receivers rebind
 * the list on settings or point changes and close the screen when the point is deleted. Deletion
 * runs from the menu through a confirmation dialog, the database, the cache and a "PointDeleted"
 * broadcast, which reaches this fragment's own receiver while it is started.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.TextView;

import com.rallalix.gpstrk.decor.ListDividerDecoration;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

/**
 * A fragment to display a track point.
 */
public class PointFragment extends DialogFragment
{
    /**
     * Set by whichever of onCreateView or onCreateDialog builds the layout; only one of them
     * builds it for a given display mode.
     */
    RecyclerView recycler;

    long trackId;
    /**
     * Used only in the title text; lookups and broadcast matching use the point's sequence
     * instead.
     */
    long pointIdx;
    TrackPoint point;

    /**
     * Assigned in onCreate, which runs before the view, dialog and start callbacks that
     * dereference it.
     */
    TrackManager app;

    /**
     * Replaced each time the layout is built; updateUi notifies it to rebind every row.
     */
    PointAdapter adapter;

    /**
     * Created in onCreate(Bundle), registered in onStart() and unregistered in onStop(). Keep those two lists in
     * step.
     */
    BroadcastReceiver settingsReceiver;
    /**
     * Compares the broadcast "pointId" extra with point.sequence, the same value showDeleteDialog
     * puts in that extra.
     */
    BroadcastReceiver pointModifiedReceiver;
    BroadcastReceiver pointDeletedReceiver;

    //
    // Fragment entry points.
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TrackUtils.noOp();

        // When getShowsDialog() holds, the layout is built in onCreateDialog instead, so no second copy is
        // inflated here.
        if (getShowsDialog())
        {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Only the embedded mode takes part in the options menu; the dialog mode inflates the menu
        // into its own toolbar and forwards clicks by hand.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_point, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        recycler = (RecyclerView) v.findViewById(R.id.recycler);

        // Use the toolbar as the action bar of the host activity.
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Joins the Point string and the index with one space, so an index of 5 shows that word
        // followed by " 5".
        getActivity().setTitle(String.format("%s %d", getString(R.string.Point), pointIdx));

        // Add a divider between items.
        recycler.setHasFixedSize(true);
        // The same list setup is repeated in onCreateDialog, so a change to the rows' layout must
        // be made in both places.
        recycler.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Layout the items in a simple linear list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);

        // Create the adapter with the view holders for this view.
        adapter = new PointAdapter();

        recycler.setAdapter(adapter);

        return v;
    }

    /**
     * Runs before onCreateView and onCreateDialog, so app, pointIdx and point are ready when the
     * titles and rows are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TrackUtils.noOp();

        // Get a reference to the application context singleton.
        app = TrackManager.initInstance(getActivity().getApplicationContext());

        // The request comes either from the fragment arguments
        // or from the current activity intent.

        long pointId;

        // Arguments take precedence over the intent. A key missing from the arguments reads as 0,
        // while a missing intent extra reads as -1.
        Bundle args = getArguments();
        if (args != null)
        {
            trackId = args.getLong("trackId");
            pointId = args.getLong("pointId");
            pointIdx = args.getLong("pointIdx");
        }
        else
        {
            // Initialize from the current activity intent.
            Intent intent = getActivity().getIntent();

            trackId = intent.getLongExtra("trackId", -1L);
            pointId = intent.getLongExtra("pointId", -1L);
            pointIdx = intent.getLongExtra("pointIdx", -1L);
        }

        // Look up the point in the cache.
        point = app.trackCache.findPoint(pointId);

        // Settings may change how values are formatted, so every row is rebound without checking
        // which setting changed.
        settingsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                TrackUtils.discardMessage("PointFragment.settingsChangedReceiver.onReceive");

                updateUi();
            }
        };

        pointModifiedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A broadcast without the extra reads as -1 and is then compared like any other
                // id.
                long id = intent.getLongExtra("pointId", -1L);

                TrackUtils.discardMessage("PointFragment.pointModifiedReceiver.onReceive " + id);

                if (id == point.sequence)
                {
                    updateUi();
                }
            }
        };

        pointDeletedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                long id = intent.getLongExtra("pointId", -1L);

                TrackUtils.discardMessage("PointFragment.pointDeletedReceiver.onReceive " + id);

                // The fragment closes itself in whichever mode it is shown, even when it sent the
                // broadcast itself from showDeleteDialog.
                if (id == point.sequence)
                {
                    // The point was deleted.
                    if (getShowsDialog())
                    {
                        // For dialog fragment dismiss it.
                        dismiss();
                    }
                    else
                    {
                        // For activity finish it.
                        getActivity().finish();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu, this adds items to the toolbar.
        inflater.inflate(R.menu.menu_point, menu);

        // Assumes the delete action is the first item of menu_point. The colour span covers the
        // whole title, from 0 to its length.
        MenuItem deleteItem = menu.getItem(0);
        SpannableString deleteString = new SpannableString(deleteItem.getTitle().toString());
        deleteString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negativeColor)), 0, deleteString.length(), 0);
        deleteItem.setTitle(deleteString);
    }

    // Handles the toolbar item clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for other items lets the host activity or the framework handle them.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.action_delete:
                // Don't allow deletion of a point of the current track while measuring to that track.
                if ((app.measuringState != 0) && (app.prefs.getLong("CurrentTrackId", -1L) == trackId))
                {
                    TrackUtils.showToast(getString(R.string.CannotDeleteWhileMeasuring));
                }
                else
                {
                    showDeleteDialog();
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Asks for confirmation first. Then it deletes from the database, and the cache and broadcast
     * steps run only when the database call returns true.
     */
    void showDeleteDialog()
    {
        new AlertDialog.Builder(getActivity(), R.style.LightAlertDialog).setMessage(R.string.DeleteThisPoint).setPositiveButton(R.string.Delete,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (!app.database.deletePoint(point.sequence))
                    {
                        TrackUtils.logError("Failed to delete Point " + point.sequence);
                    }
                    else
                    {
                        // Remove the point from the cache.
                        if ((app.trackCache.currentTrack != null) && (app.trackCache.currentTrack.id == trackId))
                        {
                            app.trackCache.removePoint(point.sequence);
                        }

                        // Broadcast a point deleted event.
                        Intent intent = new Intent("PointDeleted");
                        intent.putExtra("trackId", trackId);
                        intent.putExtra("pointId", point.sequence);
                        // Listeners, including this fragment's pointDeletedReceiver, then close or
                        // refresh their views.
                        app.localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }).setNegativeButton(R.string.Cancel, null).show();
    }

    /**
     * Called from onStart and from the receivers. A broadcast can arrive while the fragment is
     * detached, so the adapter is used only while isAdded() holds.
     */
    void updateUi()
    {
        // Calls made while isAdded() is false are dropped without touching the adapter.
        if (!isAdded())
        {
            TrackUtils.discardMessage("PointFragment.updateUI view is not added");
            return;
        }

        adapter.notifyDataSetChanged();
    }

    //
    // Dialog entry point.
    //

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // In dialog mode this replaces onCreateView as the place where the layout is built. The
        // dialog's toolbar gets its own title, colour and close button instead of becoming an
        // action bar.
        TrackUtils.noOp();

        // Inflated with no parent because the view is handed to the dialog builder rather than to
        // a container.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_point, null);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        recycler = (RecyclerView) v.findViewById(R.id.recycler);

        // Same title format as in onCreateView, but set on the toolbar, since a dialog has no
        // action bar.
        toolbar.setTitle(String.format("%s %d", getString(R.string.Point), pointIdx));
        toolbar.setBackgroundColor(ContextCompat.getColor(app.appContext, R.color.dialogToolbarColor));

        toolbar.setNavigationIcon(new IconDrawable(getActivity(), MaterialIcons.md_close).actionBarSize().colorRes(android.R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TrackUtils.noOp();

                // Close the dialog.
                dismiss();
            }
        });
        // onCreateOptionsMenu does not run in this mode, so the delete title here keeps its
        // default colour.
        toolbar.inflateMenu(R.menu.menu_point);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Routes to the same handler as the embedded mode, so the measuring check applies
                // here too.
                return PointFragment.this.onOptionsItemSelected(item);
            }
        });

        // Add a divider between items.
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Layout the items in a simple linear list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);

        adapter = new PointAdapter();

        recycler.setAdapter(adapter);

        // Unlike the delete confirmation, this builder gets no explicit style.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Add the content view to the dialog.
        dialogBuilder.setView(v);

        return dialogBuilder.create();
    }

    //
    // Mainline.
    //

    @Override
    public void onStart()
    {
        // Receivers are registered before updateUi, so the list reflects any change made while the
        // fragment was stopped.
        super.onStart();
        TrackUtils.noOp();

        // Listen for settings changes and for changes to the point.
        app.localBroadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsChanged"));
        app.localBroadcastManager.registerReceiver(pointModifiedReceiver, new IntentFilter("PointModified"));
        app.localBroadcastManager.registerReceiver(pointDeletedReceiver, new IntentFilter("PointDeleted"));

        updateUi();
    }

    @Override
    public void onStop()
    {
        // Unregisters the same three receivers, so none of them can fire after the fragment stops.
        super.onStop();
        TrackUtils.noOp();

        // Mirrors the registrations in onStart.
        app.localBroadcastManager.unregisterReceiver(settingsReceiver);
        app.localBroadcastManager.unregisterReceiver(pointModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointDeletedReceiver);
    }

    /**
     * Shows a fixed list: a spacer at position 0 and seven field rows at positions 1 to 7,
     * whatever the point holds.
     */
    class PointAdapter extends RecyclerView.Adapter
    {
        /**
         * Last adapter position. Adding a row means raising this value and adding a matching case
         * in onBindViewHolder.
         */
        final int pointLastItem = 7;
        /**
         * Counts the positions from 0 to pointLastItem, so 1 + 7 gives 8 rows.
         */
        final int pointItemCount = 1 + pointLastItem;

        @Override
        public int getItemCount()
        {
            return pointItemCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;

            // View type 0 is a name and value row and type 1 is a spacer; getItemViewType produces
            // only these two.
            switch (viewType)
            {
                case 0:
                {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_name_val, parent, false);

                    holder = new NameValueViewHolder(v);
                }
                break;

                case 1:
                {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spacer, parent, false);

                    holder = new SpacerViewHolder(v);
                }
                break;
            }

            return holder;
        }

        class NameValueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView name;
            TextView value;

            NameValueViewHolder(View v)
            {
                super(v);

                name = (TextView) v.findViewById(R.id.nameTxt);
                value = (TextView) v.findViewById(R.id.valueTxt);

                // Set the click event handler.
                v.setOnClickListener(this);
            }

            /**
             * The click listener is attached, but a click has no effect.
             */
            @Override
            public void onClick(View v)
            {
                // Nothing to do on click.
            }
        }

        class SpacerViewHolder extends RecyclerView.ViewHolder
        {
            SpacerViewHolder(View v)
            {
                super(v);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Position 0 maps to the spacer type and every other position to the name and value
            // type. That matches the casts in onBindViewHolder.
            switch (position)
            {
                case 0:
                    // The first slot is a spacer.
                    return 1;

                default:
                    return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            TextView name;
            TextView value;
            FormattedValue summary;

            // Each field case casts the holder to NameValueViewHolder. The cast holds because
            // getItemViewType gives every position other than 0 that type.
            switch (position)
            {
                case 0:
                    // The spacer has no content.
                    return;

                case 1:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Timestamp));
                    value.setText(TrackUtils.formatDateTime(point.timestamp, ""));
                    break;

                case 2:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Latitude));
                    value.setText(TrackUtils.formatLatitude(point.latitude, ""));
                    break;

                case 3:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Longitude));
                    value.setText(TrackUtils.formatLongitude(point.longitude, ""));
                    break;

                case 4:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Altitude));
                    // If the altitude summary has text "12" and unit "m", the row shows "12 m"; if
                    // the text is null, the row is empty.
                    summary = TrackUtils.formatAltitude(point.altitude, null);
                    // Shows an empty value when the summary has no text. Otherwise the text and
                    // unit are joined by one space.
                    value.setText((summary.text == null) ? "" : summary.text + " " + summary.unit);
                    break;

                case 5:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.HorizontalAccuracy));
                    // Same null check and joining as the altitude row, applied to the horizontal
                    // accuracy summary.
                    summary = TrackUtils.formatDistanceShort(point.horizontalAccuracy, null);
                    value.setText((summary.text == null) ? "" : summary.text + " " + summary.unit);
                    break;

                case 6:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Speed));
                    // Same null check and joining as the altitude row, applied to the speed
                    // summary.
                    summary = TrackUtils.formatSpeed(point.speed, null);
                    value.setText((summary.text == null) ? "" : summary.text + " " + summary.unit);
                    break;

                case 7:
                    name = ((NameValueViewHolder) holder).name;
                    value = ((NameValueViewHolder) holder).value;

                    name.setText(PointFragment.this.getString(R.string.Course));
                    // The course is formatted as a plain string, like the timestamp and
                    // coordinates, without the separate unit used by the summary rows.
                    value.setText(TrackUtils.formatDegrees(point.course, ""));
                    break;
            }
        }
    }
}
