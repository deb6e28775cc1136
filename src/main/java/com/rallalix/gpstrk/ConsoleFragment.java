/*
 * Console screen that shows live duration, distance, speed and altitude, with buttons for POI,
 * photo, start, resume and stop that delegate to the shared TrackManager. onCreate builds six
 * receivers. onStart registers them on the tracker's local broadcast manager and onStop
 * unregisters them, so updates arrive only while the fragment is started. Most broadcasts call
 * updateUI, which derives button states and text colour from measuringState, the stored
 * CurrentTrackId and bit 0 of SystemStatus, then calls updateStats. photoFile survives recreation
 * so that a camera result can still be matched to its file.
 */
package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallalix.gpstrkmini_android.R;

import java.io.File;
import java.text.DateFormat;

public class ConsoleFragment extends Fragment {
	TrackManager tracker;
	/**
	 * Set by startPhotoCapture when the camera button is pressed. It is saved and restored through
	 * the instance state and handed on in onActivityResult.
	 */
	File photoFile;

	/** Broadcast receiver */
	BroadcastReceiver stateChangedReceiver;
	BroadcastReceiver settingsChangedReceiver;
	BroadcastReceiver currentPointReceiver;
	BroadcastReceiver trackAddedReceiver;
	BroadcastReceiver trackDeletedReceiver;
	BroadcastReceiver pointAddedReceiver;

	/** Duration */
	TextView durationText;

	/** Distance */
	TextView distanceText;

	/** Speed */
	TextView speedText;

	/** Altitude */
	TextView altitudeText;

	/** POI button. */
	Button poiButton;

	/** Camera button. */
	Button cameraButton;

	/** Start button. */
	Button startButton;

	/** Resume button. */
	Button resumeButton;

	/** Stop button. */
	Button stopButton;

	@Override
	public void onDestroy() {
		super.onDestroy();

		TrackUtils.discardMessage("ConsoleFragment.onDestroy");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TrackUtils.discardMessage("ConsoleFragment.onCreateView");
		View view = inflater.inflate(R.layout.fragment_console, container,
				false);

		/** Duration */
		durationText = (TextView) view.findViewById(R.id.durationTxt);

		/** Distance */
		distanceText = (TextView) view.findViewById(R.id.distanceTxt);

		/** Speed */
		speedText = (TextView) view.findViewById(R.id.speedTxt);

		/** Altitude */
		altitudeText = (TextView) view.findViewById(R.id.altitudeTxt);

		/** POI button */
		poiButton = (Button) view.findViewById(R.id.poiBtn);
		poiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tracker.showAddPoiDialog(getActivity());
			}
		});

		/** Camera button */
		cameraButton = (Button) view.findViewById(R.id.cameraBtn);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				photoFile = tracker.startPhotoCapture(getActivity(),
                        ConsoleFragment.this);
			}
		});

		/** Start button */
		startButton = (Button) view.findViewById(R.id.startBtn);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tracker.startMeasuring(getActivity());
			}
		});

		/** Resume button */
		resumeButton = (Button) view.findViewById(R.id.resumeBtn);
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tracker.resumeMeasuring(getActivity());
			}
		});

		/** Stop button */
		stopButton = (Button) view.findViewById(R.id.stopBtn);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tracker.stopMeasuring(getActivity());
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TrackUtils.noOp();
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the photo capture started from the camera button
		if (requestCode == 1)
			tracker.handleImageCapture(getActivity(), resultCode, data, photoFile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TrackUtils.discardMessage("ConsoleFragment.onCreate");
		super.onCreate(savedInstanceState);
		if ("gpstrkmini".equals("gpstrk")) {
			setHasOptionsMenu(true);
		}

		// Must be set here, before onStart registers the receivers on
		// tracker.localBroadcastManager.
		tracker = TrackManager.initInstance(getActivity().getApplicationContext());

		// Restores the file saved in onSaveInstanceState, so a capture result that arrives after
		// recreation still finds its file.
		if (savedInstanceState != null)
			photoFile = (File) savedInstanceState.getSerializable("PhotoFile");

		// Initialize broadcast receiver
		stateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils
						.discardMessage("ConsoleFragment.stateChangedReceiver.onReceive");
				updateUI();
			}
		};

		settingsChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils
						.discardMessage("ConsoleFragment.settingsChangedReceiver.onReceive");
				updateUI();
			}
		};

		currentPointReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The point comes as the serializable extra "point". If a broadcast lacks it,
				// currentPoint is null and the next line throws.
				TrackPoint currentPoint = (TrackPoint) intent
						.getSerializableExtra("point");
				// The factor 1e3 treats timestamp as seconds and converts it to milliseconds for
				// DateFormat, so 1.5 becomes 1500.0. The formatted time is only used in the
				// discarded message.
				double gmTimestamp = currentPoint.timestamp * 1e3;
				String gmTimeString = DateFormat.getDateTimeInstance().format(
						gmTimestamp);

				TrackUtils.discardMessage(String.format(
						"%s %f %f %f %f",
						gmTimeString,
						currentPoint.latitude,
						currentPoint.longitude,
						currentPoint.speed,
						currentPoint.course));

				/** Speed */
                FormattedValue summary;
				// Each point refreshes only speed and altitude; duration and distance change
				// through updateStats when PointAdded arrives. "--" is the fallback text passed to
				// the formatter.
				summary = TrackUtils.formatSpeed(currentPoint.speed, "--");
				speedText.setText(TrackUtils.styleUnitSpan(summary, 0.7f));

				/** Altitude */
				summary = TrackUtils.formatAltitude(currentPoint.altitude, "--");
				altitudeText.setText(TrackUtils.styleUnitSpan(summary, 0.7f));
			}
		};

		trackAddedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils
						.discardMessage("ConsoleFragment.trackAddedReceiver.onReceive");
				updateUI();
			}
		};

		trackDeletedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils
						.discardMessage("ConsoleFragment.trackDeletedReceiver.onReceive");
				updateUI();
			}
		};

		pointAddedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils
						.discardMessage("ConsoleFragment.pointAddedReceiver.onReceive");
				// A new point changes only the figures, so updateStats is called and button states
				// are left alone.
				updateStats();
			}
		};
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		TrackUtils.noOp();

		// Only i == 1 does anything, so the map item is updated once whenever the menu has at
		// least one item.
		for (int i = 1; i <= menu.size(); ++i) {
			switch (i) {
			case 1:
				/** MAP */
				long currentTrackId = tracker.prefs.getLong("CurrentTrackId",
						-1);
				// CurrentTrackId defaults to -1, so the map is enabled only when a track id of 0
				// or more is stored.
				menu.findItem(R.id.action_map).setEnabled(
						(0 <= currentTrackId));
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_console, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TrackUtils.discardMessage("ConsoleFragment.onOptionsItemSelected "
				+ item);
		switch (item.getItemId()) {
		case R.id.action_map:
			// openMap passes the stored id, which is -1 when no track has been set.
			openMap();
			return true;
		}

		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Pairs with the restore in onCreate; photoFile may be null when no capture was started.
		outState.putSerializable("PhotoFile", photoFile);
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackUtils.discardMessage("ConsoleFragment.onStart");

		// Each registration here is matched by an unregister in onStop, which keeps updateUI from
		// running between stop and the next start.
		tracker.localBroadcastManager.registerReceiver(stateChangedReceiver,
				new IntentFilter("StateChanged"));
		tracker.localBroadcastManager.registerReceiver(settingsChangedReceiver,
				new IntentFilter("SettingsChanged"));
		tracker.localBroadcastManager.registerReceiver(currentPointReceiver, new IntentFilter(
				"currentPoint"));
		tracker.localBroadcastManager.registerReceiver(trackAddedReceiver, new IntentFilter(
				"TrackAdded"));
		tracker.localBroadcastManager.registerReceiver(trackDeletedReceiver,
				new IntentFilter("TrackDeleted"));
		tracker.localBroadcastManager.registerReceiver(pointAddedReceiver, new IntentFilter(
				"PointAdded"));

		// Refreshes the screen to catch up on any broadcasts sent while the receivers were
		// unregistered.
		updateUI();
	}

	@Override
	public void onStop() {
		super.onStop();
		TrackUtils.discardMessage("ConsoleFragment.onStop");

		tracker.localBroadcastManager.unregisterReceiver(stateChangedReceiver);
		tracker.localBroadcastManager.unregisterReceiver(settingsChangedReceiver);
		tracker.localBroadcastManager.unregisterReceiver(currentPointReceiver);
		tracker.localBroadcastManager.unregisterReceiver(trackAddedReceiver);
		tracker.localBroadcastManager.unregisterReceiver(trackDeletedReceiver);
		tracker.localBroadcastManager.unregisterReceiver(pointAddedReceiver);
	}

	/**
	 * Reads all four figures from tracker.recordingStats. It is called at the end of updateUI and
	 * for each PointAdded broadcast.
	 */
	void updateStats() {

		/** Duration */
		double duration = tracker.recordingStats.getDuration();
		// A NaN duration is shown as zero rather than passed to the formatter.
		if (Double.isNaN(duration))
			duration = 0;
		durationText.setText(TrackUtils.formatDuration(duration, ""));

		/** Distance */
		FormattedValue distanceSummary = TrackUtils.formatDistanceLong(
                tracker.recordingStats.getDistance(), "--");
		// Distance passes 0.6 as the span factor, while speed and altitude pass 0.7.
		distanceText.setText(TrackUtils.styleUnitSpan(distanceSummary, 0.6f));

		/** Speed */
		FormattedValue speedSummary = TrackUtils.formatSpeed(
                tracker.recordingStats.getSpeed(), "--");
		speedText.setText(TrackUtils.styleUnitSpan(speedSummary, 0.7f));

		/** Altitude */
		FormattedValue altitudeSummary = TrackUtils.formatAltitude(
                tracker.recordingStats.getAltitude(), "--");
		altitudeText.setText(TrackUtils.styleUnitSpan(altitudeSummary, 0.7f));

	}

	void updateUI() {
		// getActivity and getResources below need an attached fragment; when it is detached,
		// nothing is updated.
		if (!isAdded()) {
			TrackUtils
					.discardMessage("ConsoleFragment.updateUI view is not added.");
			return;
		}

		boolean cameraExists = getActivity().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean measuring = (tracker.measuringState != 0);
		long currentTrackId = tracker.prefs.getLong("CurrentTrackId", -1);

		// Invalidating the menu makes onPrepareOptionsMenu run again, so the map item follows the
		// current track id.
		getActivity().invalidateOptionsMenu();

		// The figures use the accent colour while measuring and the default dark-theme text colour
		// otherwise.
		int textColor = (measuring) ? getResources().getColor(R.color.accentColor) : getResources()
                .getColor(R.color.primary_text_default_material_dark);
		durationText.setTextColor(textColor);
		distanceText.setTextColor(textColor);
		speedText.setTextColor(textColor);
		altitudeText.setTextColor(textColor);

		// Bit 0 of the system status enables the controls
		int status = tracker.prefs.getInt("SystemStatus", 0);
		if ((status & 1) != 0) {
			// Example with status 1, not measuring and track id 3: start and resume are enabled
			// and stop is disabled. POI and camera are enabled only if the device reports a
			// camera.
			poiButton.setEnabled(cameraExists && (0 <= currentTrackId));
			cameraButton.setEnabled(cameraExists && (0 <= currentTrackId));
			startButton.setEnabled(!measuring);
			resumeButton.setEnabled(!measuring && (0 <= currentTrackId));
			stopButton.setEnabled(measuring);
		} else {
			poiButton.setEnabled(false);
			cameraButton.setEnabled(false);
			startButton.setEnabled(false);
			resumeButton.setEnabled(false);
			stopButton.setEnabled(false);
		}

		updateStats();
	}

	void openMap() {
		// -1 is passed on when no track is stored; while measuring is inactive and no track
		// exists, onPrepareOptionsMenu keeps the map item disabled.
		long trackId = tracker.prefs.getLong("CurrentTrackId", -1);
		Intent intent = new Intent(getActivity(), MapActivity.class);
		intent.putExtra("trackId", trackId);
		startActivity(intent);
	}
}
