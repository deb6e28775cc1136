/*
 * Shows one recorded track on a map, with a statistics panel, a speed and altitude chart, playback
 * and stepping controls, and a map options dialog. onCreate makes sure app.trackCache holds the
 * requested track, adds or recovers the map fragment, and wires the button, chart and broadcast
 * handlers. onStart registers the local broadcast receivers and applies the settings, and onStop
 * unregisters them and cancels playback. The options dialog writes preferences and sends a
 * "SettingsChanged" broadcast, which comes back through settingsReceiver into applyMapSettings.
 * Playback, stepping and chart taps share playbackIndex, a running ordinal over every point of
 * every segment that serves both as the chart x value and as the argument to pointIdAtOrdinal.
 */
package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends android.support.v7.app.AppCompatActivity
{
    // MEMBERS
    TrackManager app;

    /**
     * Taken from app.trackCache.currentTrack after any reload; its id filters out point broadcasts
     * that belong to other tracks.
     */
    Track track;
    /**
     * Set true around clearCheck on the other map type group, so that group's listener does not
     * react to the change it causes.
     */
    boolean ignoreCheckChanges;
    /**
     * Returned by startPhotoCapture and saved under "PhotoFile" in the instance state, so that the
     * result handler for request code 1 still has it after the activity is recreated.
     */
    File photoFile;

    /**
     * Created on first launch, or looked up again by "MapFragmentTag" after recreation.
     */
    MapFragmentBase mapFragment;
    FrameLayout mapContainer;
    /**
     * All six receivers are created in onCreate, registered in onStart and unregistered in onStop,
     * so they only fire while the activity is started.
     */
    BroadcastReceiver stateReceiver;
    BroadcastReceiver settingsReceiver;
    BroadcastReceiver mapDeselectedReceiver;
    BroadcastReceiver pointAddedReceiver;
    BroadcastReceiver pointModifiedReceiver;
    BroadcastReceiver pointDeletedReceiver;

    /**
     * Speed bars go on the left axis and altitude on the right; the x value of each entry is the
     * point's running ordinal.
     */
    CombinedChart chart;
    TextView durationText;
    TextView distanceText;
    TextView speedText;
    TextView altitudeText;
    IconButton zoomOutBtn;
    IconButton backBtn;
    IconButton settingsBtn;
    IconButton playBtn;
    IconButton prevBtn;
    IconButton nextBtn;

    // Playback
    int playbackIndex;      // Current point index during playback.
    /**
     * Set by startPhotoCapture's sibling startPlayback to pointCount / 128, with a floor of 1. For
     * example, 1000 points give a step of 7, so ordinals 0, 7, ..., 994 are shown: 143 ticks at 50
     * ms, about 7 seconds.
     */
    int playbackStep;       // Number of points to skip per iteration.
    /**
     * Non-null only while playback runs. The deselect receiver reads it to keep Play hidden during
     * playback.
     */
    Timer playbackTimer;    // Used for timed playback.

    // METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize and retrieve state.
        app = TrackManager.initInstance(getApplicationContext());
        // This is -1 when the extra is absent, and that value is passed on to loadCurrentTrack as is.
        long trackId = getIntent().getLongExtra("trackId", -1);

        TrackUtils.discardMessage("trackId=" + trackId + " savedInstanceState=" + savedInstanceState);
        // Only photoFile is restored by hand; the map fragment is recovered from the fragment
        // manager below.
        if(savedInstanceState != null)
        {
            photoFile = (File)savedInstanceState.getSerializable("PhotoFile");
        }

        // Load the track if necessary.
        if((app.trackCache.currentTrack == null) || (app.trackCache.currentTrack.id != trackId))
        {
            // Reloads only when nothing is cached or the cached track has another id, so
            // recreating the activity for the same track reuses the cache.
            app.trackCache.loadCurrentTrack(trackId);
        }
        track = app.trackCache.currentTrack;

        // Initialize the user interface.
        setContentView(R.layout.activity_map);

        // These lookups must follow setContentView, because before it the views do not exist yet.
        mapContainer = (FrameLayout)findViewById(R.id.mapFragmentContainer);
        durationText = (TextView)findViewById(R.id.durationTxt);
        distanceText = (TextView)findViewById(R.id.distanceTxt);
        speedText = (TextView)findViewById(R.id.speedTxt);
        altitudeText = (TextView)findViewById(R.id.altitudeTxt);
        zoomOutBtn = (IconButton)findViewById(R.id.zoomOutBtn);
        backBtn = (IconButton)findViewById(R.id.backBtn);
        settingsBtn = (IconButton)findViewById(R.id.settingsBtn);
        playBtn = (IconButton)findViewById(R.id.playBtn);
        prevBtn = (IconButton)findViewById(R.id.prevBtn);
        nextBtn = (IconButton)findViewById(R.id.nextBtn);
        chart = (CombinedChart)findViewById(R.id.chart);

        // Nest the specified map fragment.
        if(savedInstanceState == null)
        {
            // Create the map fragment.
            mapFragment = new TrackMapFragment();
            // The fragment receives the saved map type (default "normal") and the track id as
            // arguments.
            Bundle args = new Bundle();
            args.putString("mapType", app.prefs.getString("MapType", "normal"));
            args.putLong("trackId", track.id);
            mapFragment.setArguments(args);

            // Show the map.
            getSupportFragmentManager().beginTransaction().add(R.id.mapFragmentContainer, mapFragment, "MapFragmentTag").commit();
        }
        else
        {
            // After recreation the fragment manager restores the fragment by itself, so it is
            // found by its tag rather than added a second time.
            mapFragment = (MapFragmentBase)getSupportFragmentManager().findFragmentByTag("MapFragmentTag");
            TrackUtils.discardMessage("savedInstanceState is non-NULL. mapFragment=" + mapFragment);
        }

        // Hook-up the control buttons.
        zoomOutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapFragment.zoomOut();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMapOptions();
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startPlayback();
            }
        });

        // Prev and Next are driven through RepeatClickListener with 1000 and 100 as its arguments
        // instead of a plain click listener. Both buttons start hidden and only appear once seekTo
        // finds a valid point.
        prevBtn.setOnTouchListener(new RepeatClickListener(1000, 100, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stepBack();
            }
        }));
        prevBtn.setVisibility(View.INVISIBLE);

        nextBtn.setOnTouchListener(new RepeatClickListener(1000, 100, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stepForward();
            }
        }));
        nextBtn.setVisibility(View.INVISIBLE);

        // Listen for user interaction with the chart.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry e, Highlight h)
            {
                TrackUtils.discardMessage(e.toString());
                TrackUtils.discardMessage(h.toString());

                // The highlight x is the running ordinal that setupChart used as the entry x, so
                // truncating it gives the index to seek to.
                seekTo((int)h.getX());
            }

            @Override
            public void onNothingSelected()
            {
            }
        });

        // Set the event handlers.
        stateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                TrackUtils.noOp();

                updateStats();
            }
        };

        settingsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                TrackUtils.noOp();

                applyMapSettings();
            }
        };

        mapDeselectedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reset the playback state.
                TrackUtils.noOp();
                // A data set index of -1 clears every highlight on the chart.
                chart.highlightValue(0.0f, -1);
                // Play stays hidden while a timer exists, so a second playback cannot be started
                // on top of a running one.
                playBtn.setVisibility(playbackTimer != null ? View.INVISIBLE : View.VISIBLE);
                prevBtn.setVisibility(View.INVISIBLE);
                nextBtn.setVisibility(View.INVISIBLE);
            }
        };

        pointAddedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Get the broadcast values.
                long trackId = intent.getLongExtra("trackId", -1);
                long pointId = intent.getLongExtra("pointId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                // Broadcasts for points of other tracks are ignored.
                if(trackId == track.id)
                {
                    // Add the point to the chart.
                    IntPair i = TrackUtils.findPointIndex(pointId);
                    TrackPoint p = TrackUtils.pointAt(i);
                    int flatIndex = TrackUtils.flatIndexOf(i);
                    addChartPoint(p, flatIndex);
                }
            }
        };

        pointModifiedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Get the broadcast values.
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if(trackId == track.id)
                {
                    // Refresh the chart.
                    applyMapSettings();
                }
            }
        };

        pointDeletedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Get the broadcast values.
                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if(trackId == track.id)
                {
                    // Refresh the chart.
                    applyMapSettings();
                }
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        TrackUtils.noOp();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Read back in onCreate so a pending photo capture keeps its target file across
        // recreation.
        state.putSerializable("PhotoFile", photoFile);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        TrackUtils.noOp();

        // Start listening to broadcast events.
        app.localBroadcastManager.registerReceiver(stateReceiver, new IntentFilter("StateChanged"));
        app.localBroadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsChanged"));
        app.localBroadcastManager.registerReceiver(mapDeselectedReceiver, new IntentFilter("MapDeselected"));
        app.localBroadcastManager.registerReceiver(pointAddedReceiver, new IntentFilter("PointAdded"));
        app.localBroadcastManager.registerReceiver(pointModifiedReceiver, new IntentFilter("PointModified"));
        app.localBroadcastManager.registerReceiver(pointDeletedReceiver, new IntentFilter("PointDeleted"));

        // Apply the current settings.
        applyMapSettings();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        TrackUtils.noOp();

        // Cancel any pending playback, leaving Play to start it again.
        if(playbackTimer != null)
        {
            // Without the cancel, the Timer thread would keep posting advancePlayback ticks to the
            // main handler after the activity stops.
            playbackTimer.cancel();
            playbackTimer = null;
            playBtn.setVisibility(View.VISIBLE);
        }

        // Stop listening to broadcast events.
        app.localBroadcastManager.unregisterReceiver(stateReceiver);
        app.localBroadcastManager.unregisterReceiver(settingsReceiver);
        app.localBroadcastManager.unregisterReceiver(mapDeselectedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointDeletedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        TrackUtils.noOp();

        // Call the parent implementation.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle some of the parameters.
        switch(requestCode)
        {
            // Request code 1 is the only one handled; it passes along the photoFile remembered
            // across recreation.
            case 1:
            {
                app.handleImageCapture(this, resultCode, data, photoFile);
                break;
            }

            default: break;
        }
    }

    /**
     * Fills the four labels from app.trackCache.stats. Speed and altitude are only shown while
     * this track is recording and are blank otherwise.
     */
    void updateStats()
    {
        // Prefix the duration with a recording indicator while this track is being recorded.
        TrackStats s = app.trackCache.stats;
        // Recording means a nonzero measuringState and a "CurrentTrackId" preference equal to this
        // track's id, so another track being recorded does not count.
        boolean recording = app.measuringState != 0 && app.prefs.getLong("CurrentTrackId", -1) == track.id;
        // Masking with 0x00ffffff drops the alpha byte so that %06x prints exactly six hex digits.
        // For example, 0xff2979ff becomes "2979ff" in the icon token's color.
        String recordingStr = recording ? String.format("{ion-record #%06x} ", app.appContext.getResources().getColor(R.color.accentColor) & 0x00ffffff) : "";

        // Show the values.
        double duration = s.getDuration();
        // A NaN duration is shown as zero, while missing distance, speed and altitude are shown as
        // "--".
        if(Double.isNaN(duration))
        {
            duration = 0;
        }
        durationText.setText(recordingStr + TrackUtils.formatDuration(duration, ""));

        FormattedValue ds = TrackUtils.formatDistanceLong(s.getDistance(), "--");
        distanceText.setText(TrackUtils.styleUnitSpan(ds, 0.8f));

        if(recording)
        {
            FormattedValue ss = TrackUtils.formatSpeed(s.getSpeed(), "--");
            speedText.setText(TrackUtils.styleUnitSpan(ss, 0.8f));

            FormattedValue as = TrackUtils.formatAltitude(s.getAltitude(), "--");
            altitudeText.setText(TrackUtils.styleUnitSpan(as, 0.8f));
        }
        else
        {
            speedText.setText(null);
            altitudeText.setText(null);
        }
    }

    /**
     * Builds the map options dialog, wires each control to its preference, then sets every control
     * from the stored values before showing it. Because check and setChecked also fire the
     * listeners, those listeners compare against the stored value before writing anything.
     */
    void showMapOptions()
    {
        // Construct the dialog.
        final android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the root view with attachToRoot false lets the layout resolve its layout params
        // without being attached; the dialog attaches it through setView.
        View layout = inflater.inflate(R.layout.dialog_map, (ViewGroup)getWindow().getDecorView().getRootView(), false);

        dlg.setView(layout);

        // Setup the toolbar menu.
        Toolbar t = (Toolbar)layout.findViewById(R.id.toolbar);
        final SegmentedGroup mapType1 = (SegmentedGroup)layout.findViewById(R.id.mapTypeSeg1);
        final SegmentedGroup mapType2 = (SegmentedGroup)layout.findViewById(R.id.mapTypeSeg2);
        final RadioButton pointNumber = (RadioButton)layout.findViewById(R.id.pointNumberBtn);
        final RadioButton pointTime = (RadioButton)layout.findViewById(R.id.pointTimestampBtn);
        final RadioButton pointSpeed = (RadioButton)layout.findViewById(R.id.pointSpeedBtn);
        final RadioButton pointAltitude = (RadioButton)layout.findViewById(R.id.pointAltitudeBtn);
        final SegmentedGroup trackColor = (SegmentedGroup)layout.findViewById(R.id.trackColorSeg);
        final SegmentedGroup autoScroll = (SegmentedGroup)layout.findViewById(R.id.autoScrollSeg);
        final IconButton chartEnable = (IconButton)layout.findViewById(R.id.chartBtn);

        t.inflateMenu(R.menu.menu_map);
        // Icons are assigned by menu position 0, 1 and 2, so they follow the item order of
        // menu_map.
        t.getMenu().getItem(0).setIcon(new IconDrawable(this, MaterialIcons.md_place).actionBarSize().colorRes(R.color.accentColor));
        t.getMenu().getItem(1).setIcon(new IconDrawable(this, MaterialIcons.md_photo_camera).actionBarSize().colorRes(R.color.accentColor));
        t.getMenu().getItem(2).setIcon(new IconDrawable(this, MaterialIcons.md_share).actionBarSize().colorRes(R.color.accentColor));

        t.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem m)
            {
                // True is returned only for the three handled item ids, so other items fall
                // through to default handling.
                boolean retval = false;

                TrackUtils.discardMessage(m.toString());

                switch(m.getItemId())
                {
                    case R.id.action_poi:
                    {
                        // Add a point of interest.
                        dlg.dismiss();
                        app.showAddPoiDialog(MapActivity.this);
                        retval = true;
                        break;
                    }

                    case R.id.action_camera:
                    {
                        // Take a photo.
                        photoFile = app.startPhotoCapture(MapActivity.this, null);
                        dlg.dismiss();
                        retval = true;
                        break;
                    }

                    case R.id.action_share:
                    {
                        // Share the map as an image.
                        dlg.dismiss();
                        shareMapSnapshot();
                        retval = true;
                        break;
                    }

                    default: break;
                }

                return retval;
            }
        });

        // The two map type groups together act as one choice: checking a button in either group
        // clears the other group and stores that button's map type.
        mapType1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId)
            {
                if(!ignoreCheckChanges)
                {
                    // clearCheck reports -1, so negative ids are skipped and no map type is
                    // written for a cleared group.
                    if(0 <= checkedId)
                    {
                        // Clear the radio buttons in group 2.
                        ignoreCheckChanges = true;
                        mapType2.clearCheck();
                        ignoreCheckChanges = false;

                        // Update the map type setting.
                        String newMapType;

                        switch(checkedId)
                        {
                            // Any unexpected id falls through to "normal" because default shares
                            // the first case.
                            default:
                            case R.id.stdBtn: newMapType = "normal"; break;
                            case R.id.satBtn: newMapType = "satellite"; break;
                            case R.id.hybBtn: newMapType = "hybrid"; break;
                            case R.id.trnBtn: newMapType = "terrain"; break;
                        }

                        // The setting is written and broadcast only when it changes. This also
                        // keeps the check call at the end of this method from sending a redundant
                        // "SettingsChanged".
                        if(!newMapType.equals(app.prefs.getString("MapType", "")))
                        {
                            SharedPreferences.Editor e = app.prefs.edit();
                            e.putString("MapType", newMapType);
                            e.commit();
                            app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                        }
                    }
                }
            }
        });


        mapType2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId)
            {
                if(!ignoreCheckChanges)
                {
                    if(0 <= checkedId)
                    {
                        // Clear the radio buttons in group 1.
                        ignoreCheckChanges = true;
                        mapType1.clearCheck();
                        ignoreCheckChanges = false;

                        // Update the map type setting.
                        String newMapType;

                        // Unknown ids in this group fall back to "osm".
                        switch(checkedId)
                        {
                            default:
                            case R.id.osmBtn: newMapType = "osm"; break;
                            case R.id.gsiBtn: newMapType = "gsi"; break;
                        }

                        if(!newMapType.equals(app.prefs.getString("MapType", "")))
                        {
                            SharedPreferences.Editor e = app.prefs.edit();
                            e.putString("MapType", newMapType);
                            e.commit();
                            app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                        }
                    }
                }
            }
        });

        // "MapPointInfo" is a bit set: 0x1 is used by the number button, 0x2 by time, 0x4 by speed
        // and 0x8 by altitude. Each click flips one bit; for example, flags 0x5 with a click on
        // time become 0x7.
        pointNumber.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int flags = app.prefs.getInt("MapPointInfo", 0);
                int newFlags = ((flags & 0x1) != 0) ? (flags & ~0x1) : (flags | 0x1);
                // The color is chosen from the old flags: a bit that was set is being cleared, so
                // the button turns to the disabled color.
                int textColor = ((flags & 0x1) != 0) ? getResources().getColor(R.color.disabledColor) : getResources().getColor(R.color.accentColor);
                pointNumber.setTextColor(textColor);

                SharedPreferences.Editor e = app.prefs.edit();
                e.putInt("MapPointInfo", newFlags);
                e.commit();
                app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
            }
        });

        pointTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int flags = app.prefs.getInt("MapPointInfo", 0);
                int newFlags = ((flags & 0x2) != 0) ? (flags & ~0x2) : (flags | 0x2);
                int textColor = ((flags & 0x2) != 0) ? getResources().getColor(R.color.disabledColor) : getResources().getColor(R.color.accentColor);
                pointTime.setTextColor(textColor);

                SharedPreferences.Editor e = app.prefs.edit();
                e.putInt("MapPointInfo", newFlags);
                e.commit();
                app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
            }
        });

        pointSpeed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int flags = app.prefs.getInt("MapPointInfo", 0);
                int newFlags = ((flags & 0x4) != 0) ? (flags & ~0x4) : (flags | 0x4);
                int textColor = ((flags & 0x4) != 0) ? getResources().getColor(R.color.disabledColor) : getResources().getColor(R.color.accentColor);
                pointSpeed.setTextColor(textColor);

                SharedPreferences.Editor e = app.prefs.edit();
                e.putInt("MapPointInfo", newFlags);
                e.commit();
                app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
            }
        });

        pointAltitude.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int flags = app.prefs.getInt("MapPointInfo", 0);
                int newFlags = ((flags & 0x8) != 0) ? (flags & ~0x8) : (flags | 0x8);
                int textColor = ((flags & 0x8) != 0) ? getResources().getColor(R.color.disabledColor) : getResources().getColor(R.color.accentColor);
                pointAltitude.setTextColor(textColor);

                SharedPreferences.Editor e = app.prefs.edit();
                e.putInt("MapPointInfo", newFlags);
                e.commit();
                app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
            }
        });

        // This group has no -1 guard, so a cleared selection maps to "none" through the default
        // case.
        trackColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId)
            {
                String newTrackColor;

                switch(checkedId)
                {
                    default:
                    case R.id.noColorBtn: newTrackColor = "none"; break;
                    case R.id.speedBtn: newTrackColor = "speed"; break;
                    case R.id.altitudeBtn: newTrackColor = "altitude"; break;
                }

                // The equality check makes the setChecked call in the restore step below a no-op,
                // so it does not write or broadcast anything.
                if(!newTrackColor.equals(app.prefs.getString("MapTrackColor", "")))
                {
                    SharedPreferences.Editor e = app.prefs.edit();
                    e.putString("MapTrackColor", newTrackColor);
                    e.commit();
                    app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }
        });

        autoScroll.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId)
            {
                String newScroll;

                switch(checkedId)
                {
                    default:
                    case R.id.noScrollBtn: newScroll = "none"; break;
                    case R.id.directionBtn: newScroll = "direction"; break;
                    case R.id.northBtn: newScroll = "north"; break;
                }

                // This follows the same change-only write as the track color; unknown ids fall
                // back to "none".
                if(!newScroll.equals(app.prefs.getString("MapAutoMove", "")))
                {
                    SharedPreferences.Editor e = app.prefs.edit();
                    e.putString("MapAutoMove", newScroll);
                    e.commit();
                    app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
                }
            }
        });

        chartEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chart flag defaults to true, so the first click on a fresh install turns the
                // chart off.
                boolean newChart = !app.prefs.getBoolean("MapChart", true);
                int textColor = newChart ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
                chartEnable.setTextColor(textColor);

                SharedPreferences.Editor e = app.prefs.edit();
                e.putBoolean("MapChart", newChart);
                e.commit();

                // The chart is shown or hidden right away. The broadcast that follows also reaches
                // this activity's settingsReceiver, which rebuilds the chart again through
                // applyMapSettings.
                if(newChart)
                {
                    // Rebuild the chart data.
                    setupChart();
                    chart.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Remove the chart data.
                    chart.setVisibility(View.GONE);
                    clearChart();
                }

                app.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
            }
        });

        // Apply the settings.
        switch(app.prefs.getString("MapType", "normal"))
        {
            case "normal": mapType1.check(R.id.stdBtn); break;
            case "satellite": mapType1.check(R.id.satBtn); break;
            case "hybrid": mapType1.check(R.id.hybBtn); break;
            case "terrain": mapType1.check(R.id.trnBtn); break;
            case "osm": mapType2.check(R.id.osmBtn); break;
            case "gsi": mapType2.check(R.id.gsiBtn); break;
            default: break;
        }

        // Here the colors show the current bits (set means accent), the reverse of the click
        // handlers, which color from the bit as it was before the flip.
        int flags = app.prefs.getInt("MapPointInfo", 0);
        int textColor = ((flags & 0x1) != 0) ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
        pointNumber.setTextColor(textColor);
        textColor = ((flags & 0x2) != 0) ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
        pointTime.setTextColor(textColor);
        textColor = ((flags & 0x4) != 0) ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
        pointSpeed.setTextColor(textColor);
        textColor = ((flags & 0x8) != 0) ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
        pointAltitude.setTextColor(textColor);

        switch(app.prefs.getString("MapTrackColor", "none"))
        {
            // Checking the button directly also fires the group's listener, which the stored-value
            // comparison turns into a no-op.
            case "none": ((RadioButton)trackColor.findViewById(R.id.noColorBtn)).setChecked(true); break;
            case "speed": ((RadioButton)trackColor.findViewById(R.id.speedBtn)).setChecked(true); break;
            case "altitude": ((RadioButton)trackColor.findViewById(R.id.altitudeBtn)).setChecked(true); break;
            default: break;
        }

        switch(app.prefs.getString("MapAutoMove", "none"))
        {
            case "none": ((RadioButton)autoScroll.findViewById(R.id.noScrollBtn)).setChecked(true); break;
            case "direction": ((RadioButton)autoScroll.findViewById(R.id.directionBtn)).setChecked(true); break;
            case "north": ((RadioButton)autoScroll.findViewById(R.id.northBtn)).setChecked(true); break;
            default: break;
        }

        textColor = app.prefs.getBoolean("MapChart", true) ? getResources().getColor(R.color.accentColor) : getResources().getColor(R.color.disabledColor);
        chartEnable.setTextColor(textColor);

        // Show the dialog.
        dlg.show();
    }

    /**
     * Styles the chart and rebuilds its data from every point in app.trackCache.segments, in
     * segment order. Speed becomes bars and altitude becomes a line.
     */
    void setupChart()
    {
        TrackUtils.noOp();

        // Set up the rendering properties.
        Description d = new Description();
        d.setText("");
        chart.setDescription(d);
        chart.setBackgroundColor(Color.WHITE);
        chart.setBorderColor(0xffbbbbbb);
        chart.setExtraOffsets(0.0f, 0.0f, 0.0f, 5.0f);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawBarShadow(false);
        // Bars are drawn first, so the altitude line is painted over them.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]
        {
            CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });
        // Zooming is turned off in both directions, so the x range always spans the whole track.
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 keeps x labels on whole ordinals, which the formatter below converts
        // back to points.
        xAxis.setGranularity(1.0f);
        xAxis.setValueFormatter(new IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, AxisBase axis)
            {
                // Negative ordinals, and ordinals with no matching point, get an empty label
                // instead of a time.
                String retval = "";

                // Get the timestamp of the point.
                if(0 <= value)
                {
                    TrackPoint p = TrackUtils.pointAtOrdinal((int)value);
                    if(p != null)
                    {
                        retval = TrackUtils.formatHourMinute(p.timestamp, "");
                    }
                }

                return retval;
            }
        });

        YAxis y1 = chart.getAxisLeft();
        YAxis y2 = chart.getAxisRight();

        y1.setTextSize(10);
        y2.setTextSize(10);
        y1.setGranularity(1.0f);
        y2.setGranularity(1.0f);
        y1.setDrawGridLines(false);
        y2.setDrawGridLines(false);
        // Only the speed axis is pinned at zero; the altitude axis takes its range from the data.
        y1.setAxisMinimum(0);
        y1.setLabelCount(4, false);
        y2.setLabelCount(4, false);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        // Set the data object.
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        ArrayList<Entry> lineEntries = new ArrayList<>();
        // The index goes up for every point, even when speed or altitude is NaN, so x always
        // equals the running ordinal. For example, speeds 3, NaN and 5 produce bars at x 0 and 2.
        int index = 0;

        for(int i = 0; i < app.trackCache.segments.size(); i++)
        {
            Segment segment = app.trackCache.segments.get(i);
            for(int j = 0; j < segment.points.size(); j++)
            {
                TrackPoint p = segment.points.get(j);

                if(!Double.isNaN(p.speed))
                {
                    // The number plotted is the value returned by formatSpeed, not the raw speed;
                    // the axis label takes its unit text from the "SpeedUnit" preference.
                    FormattedValue s = TrackUtils.formatSpeed(p.speed, null);
                    barEntries.add(new BarEntry(index, (float)s.value));
                }

                if(!Double.isNaN(p.altitude))
                {
                    FormattedValue s = TrackUtils.formatAltitude(p.altitude, null);
                    lineEntries.add(new Entry(index, (float)s.value));
                }

                index++;
            }
        }

        String speedDesc = String.format("%s (%s)", getString(R.string.Speed), app.prefs.getString("SpeedUnit", ""));
        BarDataSet barSet = new BarDataSet(barEntries, speedDesc);
        barSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        barSet.setDrawValues(false);
        barSet.setColor(0xff2979ff);
        barSet.setHighLightColor(0xffff0000);
        // A set with no entries is hidden. addChartPoint makes it visible again when the first
        // value arrives.
        barSet.setVisible(0 < barEntries.size());

        BarData bd = new BarData(barSet);

        String altitudeDesc = String.format("%s (%s)", getString(R.string.Altitude), app.prefs.getString("AltitudeUnit", ""));
        LineDataSet lineSet = new LineDataSet(lineEntries, altitudeDesc);
        lineSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        lineSet.setColor(0xffef4e3a);
        lineSet.setHighLightColor(0xffff0000);
        lineSet.setLineWidth(1.5f);
        lineSet.setDrawValues(false);
        lineSet.setDrawCircles(false);
        lineSet.setVisible(0 < lineEntries.size());

        LineData ld = new LineData(lineSet);

        CombinedData cd = new CombinedData();
        cd.setData(bd);
        cd.setData(ld);

        chart.setData(cd);
        chart.invalidate();
    }

    void clearChart()
    {
        TrackUtils.noOp();
        // The null check lets this run before onCreate has looked up the chart.
        if(chart != null)
        {
            chart.clear();
        }
    }

    /**
     * Rebuilds the chart from the cache when the "MapChart" preference is on, sets the label color
     * for the map type, and refreshes the stats. This runs from onStart, on settings changes, and
     * when a point is modified or deleted.
     */
    void applyMapSettings()
    {
        TrackUtils.noOp();

        clearChart();

        // Apply new chart settings.
        if(app.prefs.getBoolean("MapChart", true))
        {
            chart.setVisibility(View.VISIBLE);
            setupChart();
        }
        else
        {
            chart.setVisibility(View.GONE);
        }

        // Set the label color.
        int labelColor;
        // Satellite and hybrid maps use accentColor5. Every other value, including unknown ones,
        // uses accentColor because default shares the first case.
        switch(app.prefs.getString("MapType", "normal"))
        {
            default:
            case "normal":
            case "osm":
            case "gsi":
            {
                labelColor = getResources().getColor(R.color.accentColor);
                break;
            }

            case "satellite":
            case "hybrid":
            {
                labelColor = getResources().getColor(R.color.accentColor5);
                break;
            }
        }

        durationText.setTextColor(labelColor);
        distanceText.setTextColor(labelColor);
        speedText.setTextColor(labelColor);
        altitudeText.setTextColor(labelColor);

        // Update the statistics.
        updateStats();
    }

    /**
     * Appends one point to the existing chart data without rebuilding it, then refreshes the
     * stats. A hidden chart is left as it is, since setupChart rebuilds everything when the chart
     * is shown again.
     */
    void addChartPoint(TrackPoint point, int index)
    {
        // Add the points to the chart.
        if(chart.getVisibility() == View.VISIBLE)
        {
            CombinedData cd = chart.getData();
            BarData bd = cd.getBarData();
            LineData ld = cd.getLineData();

            // Data set 0 of each sub-data is the single set that setupChart created, so setupChart
            // must have run before this is called.
            BarDataSet speed = (BarDataSet)bd.getDataSets().get(0);
            if(!Double.isNaN(point.speed))
            {
                FormattedValue s = TrackUtils.formatSpeed(point.speed, null);
                speed.addEntry(new BarEntry(index, (float)s.value));
                // The set is made visible again because setupChart hides it when it starts out
                // empty.
                speed.setVisible(true);
            }

            LineDataSet altitude = (LineDataSet)ld.getDataSets().get(0);
            if(!Double.isNaN(point.altitude))
            {
                FormattedValue s = TrackUtils.formatAltitude(point.altitude, null);
                altitude.addEntry(new Entry(index, (float)s.value));
                altitude.setVisible(true);
            }

            // Update the data object.
            cd.notifyDataChanged();
            // The combined data recomputes its ranges first, then the chart recomputes its layout,
            // and invalidate redraws it.
            chart.notifyDataSetChanged();
            chart.invalidate();
        }

        // Update the UI.
        updateStats();
    }

    void startPlayback()
    {
        TrackUtils.noOp();

        // pointCount is read once and passed to every tick, so points added during playback are
        // not played.
        final int pointCount = TrackUtils.totalPointCount();
        playbackStep = Math.max(1, pointCount / 128);
        playbackIndex = 0;

        playBtn.setVisibility(View.INVISIBLE);
        prevBtn.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.INVISIBLE);
        playbackTimer = new Timer();
        // The Timer runs on its own thread, so each tick is posted to app.mainHandler and views
        // are only touched on the main thread. The first tick runs at once and the next every 50
        // ms.
        playbackTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                app.mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        advancePlayback(pointCount);
                    }
                });
            }
        }, 0, 50);
    }

    /**
     * Shows the point at playbackIndex on the labels, the map and the chart, then moves forward by
     * playbackStep. Once the index reaches pointCount it stops the timer and restores the normal
     * view.
     */
    void advancePlayback(int pointCount)
    {
        TrackUtils.discardMessage(String.format("%d / %d", playbackIndex, pointCount));

        // End playback when all points were played.
        if(pointCount <= playbackIndex)
        {
            // Reset to initial state.
            playBtn.setVisibility(View.VISIBLE);

            if(playbackTimer != null)
            {
                playbackTimer.cancel();
                playbackTimer = null;
            }

            updateStats();
            // -1 is passed to animatePoint when playback ends, in the place of a point id.
            mapFragment.animatePoint(-1);

            // Clear the chart highlight.
            if(chart.getVisibility() == View.VISIBLE)
            {
                chart.highlightValue(0, -1);
            }
            return;
        }

        // Show the current point.
        long pointId = TrackUtils.pointIdAtOrdinal(playbackIndex);
        // A negative id means no point was found; nothing is shown for that tick, but the index
        // still advances.
        if(0 <= pointId)
        {
            TrackPoint p = app.trackCache.findPoint(pointId);

            // Display the point time, speed, and altitude.
            durationText.setText(TrackUtils.formatDateTime(p.timestamp, "N/A"));
            distanceText.setText(null);

            FormattedValue s = TrackUtils.formatSpeed(p.speed, "--");
            speedText.setText(TrackUtils.styleUnitSpan(s, 0.8f));
            s = TrackUtils.formatAltitude(p.altitude, "--");
            altitudeText.setText(TrackUtils.styleUnitSpan(s, 0.8f));

            // Update the map.
            mapFragment.animatePoint(pointId);

            // Select the matching chart entry.
            if(chart.getVisibility() == View.VISIBLE)
            {
                // The x is the ordinal, matching the entry x values from setupChart; y is left as
                // NaN and data index 0 is set on the highlight.
                Highlight h = new Highlight(playbackIndex, Float.NaN, 0);
                h.setDataIndex(0);
                chart.highlightValue(h);
            }
        }

        playbackIndex += playbackStep;
    }

    /**
     * Moves the selection back one ordinal, ignoring playbackStep. Nothing changes at ordinal 0 or
     * when the previous id is negative.
     */
    void stepBack()
    {
        if(0 < playbackIndex)
        {
            // Step to the previous point.
            long pointId = TrackUtils.pointIdAtOrdinal(playbackIndex - 1);
            if(0 <= pointId)
            {
                playbackIndex--;
                mapFragment.selectPoint(pointId);

                // Select the matching chart entry.
                if(chart.getVisibility() == View.VISIBLE)
                {
                    Highlight h = new Highlight(playbackIndex, Float.NaN, 0);
                    h.setDataIndex(0);
                    chart.highlightValue(h);
                }
            }
        }
    }

    void stepForward()
    {
        final int pointCount = TrackUtils.totalPointCount();
        // The upper bound is pointCount - 1, so with no points the bound is -1 and no step
        // happens.
        if(playbackIndex < (pointCount - 1))
        {
            // Step to the next point.
            long pointId = TrackUtils.pointIdAtOrdinal(playbackIndex + 1);
            if(0 <= pointId)
            {
                playbackIndex++;
                mapFragment.selectPoint(pointId);

                // Select the matching chart entry.
                if(chart.getVisibility() == View.VISIBLE)
                {
                    Highlight h = new Highlight(playbackIndex, Float.NaN, 0);
                    h.setDataIndex(0);
                    chart.highlightValue(h);
                }
            }
        }
    }

    /**
     * Sets playbackIndex to the chart position even when no point matches, so later steps start
     * from there. Prev and Next appear only for a valid point id, and the deselect receiver hides
     * them again.
     */
    void seekTo(final int index)
    {
        // Ensure the correct buttons are visible.
        playBtn.setVisibility(View.INVISIBLE);

        // Perform the seek.
        playbackIndex = index;
        long pointId = TrackUtils.pointIdAtOrdinal(index);
        if(0 <= pointId)
        {
            prevBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);

            mapFragment.selectPoint(pointId);
        }
    }

    /**
     * Shows a progress indicator, asks the map fragment for a snapshot off the main thread, then
     * on another thread scales it, writes it as a PNG and starts an ACTION_SEND intent. Every path
     * after the snapshot hides the progress indicator.
     */
    void shareMapSnapshot()
    {
        TrackUtils.noOp();
        app.showProgress(this);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mapFragment.snapshot(new MapFragmentBase.SnapshotCallback()
                {
                    @Override
                    public void onSnapshot(final Bitmap snapshot)
                    {
                        TrackUtils.discardMessage("snapshot done");
                        // A null bitmap means no snapshot was produced; the user gets a toast and
                        // nothing is written.
                        if(snapshot == null)
                        {
                            // No snapshot was produced.
                            app.hideProgress();
                            TrackUtils.showToast("Failed to generate map image.");
                            return;
                        }

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Send "share" intent
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);

                                    // The bitmap is scaled to fit within 640 by 640 before
                                    // encoding.
                                    Bitmap scaledBitmap = TrackUtils.scaleToFit(snapshot, 640, 640);
                                    share.setType("image/png");
                                    // The same "map.png" in the external cache directory is
                                    // overwritten on each share.
                                    File file = new File(getExternalCacheDir(), "map.png");
                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        // PNG is lossless, so the quality argument of 90 has no
                                        // effect. The try-with-resources closes the stream before
                                        // the file is shared.
                                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                    }
                                    TrackUtils.discardMessage("snapshot encode done");

                                    // Attach the image file.
                                    share.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT < 21 ?
                                        Uri.fromFile(file) :
                                        FileProvider.getUriForFile(MapActivity.this, "com.rallalix.gpstrkmini_android.provider", file));
                                    startActivity(share);
                                }
                                catch(Exception ex)
                                {
                                    TrackUtils.logError(ex.toString());
                                    TrackUtils.showToast("Failed to generate map image.");
                                }
                                finally
                                {
                                    // Runs on success and on failure, so the progress indicator
                                    // from the start of shareMapSnapshot is always hidden once the
                                    // snapshot exists.
                                    app.hideProgress();
                                }
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }
}
