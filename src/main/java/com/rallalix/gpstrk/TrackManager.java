/*
 * Runs a single shared coordinator for GPS track recording: it connects a Google location client
 * and runs a start, resume and stop cycle that writes tracks, segments, points and POIs to
 * TrackDatabase. Each change is announced through local broadcasts. Recording state lives in the
 * SharedPreferences keys CurrentTrackId and CurrentSegmentId, which startMeasuring and
 * resumeMeasuring write and onLocationChanged reads for every fix. Start and resume first request
 * 1-second fixes through a PendingIntent for LocationService, and onLocationChanged swaps that
 * request for the TimeInterval rate once 20 seconds have passed. Depending on ReportType, stored
 * points go to ExportService or, at most every 300 seconds, to Dropbox. initInstance must run
 * before getInstance returns anything but null.
 */
package com.rallalix.gpstrk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.rallalix.gpstrk.servercheck.Verifier;
import com.rallalix.gpstrkmini_android.R;
import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingInventory;
import com.inapp.billing.iab.util.BillingPurchase;
import com.inapp.billing.iab.util.BillingResult;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as both callback interfaces of apiClient in init, so the connection callbacks below
 * keep apiConnected in step with the client, and checkPrerequisites reads that flag.
 */
public class TrackManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Context given to the first initInstance call and kept for the singleton's lifetime; services
     * are started, strings read and system services looked up through it.
     */
    Context appContext;
    /**
     * Store for tracks, segments, points and POIs; after an insert the caller reads the new row's
     * id from the object, for example track.id and segment.id in startMeasuring.
     */
    TrackDatabase database;
    /**
     * Default SharedPreferences. Besides user settings it holds CurrentTrackId and
     * CurrentSegmentId, which are -1 when nothing is recorded, plus the server and Dropbox tokens.
     */
    SharedPreferences prefs;
    // Handler to run tasks on UI thread
    Handler mainHandler;
    // Google API Client
    GoogleApiClient apiClient;
    /**
     * Set by onConnected and cleared by onConnectionSuspended and onConnectionFailed;
     * checkPrerequisites refuses to go on while it is false.
     */
    boolean apiConnected;
    // Shared instance
    static private TrackManager instance;
    // TracksDetailCahce
    TracksCache trackCache;
    CallbackManager callbackManager;
    /**
     * Volley queue shared by the /session/user check in checkPrerequisites and the /payments post
     * in registerPurchase.
     */
    RequestQueue requestQueue;
    /**
     * Carries every in-app notification of this class (TrackAdded, SegmentAdded, PointAdded,
     * POIAdded, TrackModified, TrackDeleted, StateChanged, SettingsChanged, currentPoint) to
     * receivers in the same process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Dialog shown by showProgress and dismissed by hideProgress; both touch it only on the main
     * thread through mainHandler, and null means none is showing, so a second showProgress does
     * not stack another dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Running statistics of the track being recorded: reset by startMeasuring, reloaded from
     * CurrentTrackId in init, and given every point that onLocationChanged stores.
     */
    TrackStats recordingStats;
    /**
     * Export helper whose progress startMeasuring clears at each new track.
     */
    TrackExporter exporter;
    /**
     * Set just before queryInventoryAsync and cleared first thing in its listener, so a second
     * setup callback does not start an overlapping inventory query.
     */
    boolean inventoryQueryInProgress;
    BillingHelper billingHelper;
    /**
     * Outcome of billing setup; stays false until onSetupFinished runs and reports success.
     */
    boolean billingSupported;
    /**
     * True from start or resume until the first fix at least 20 seconds after acquireBaseline;
     * while true, fixes are broadcast and reported but never stored.
     */
    private boolean acquiringSignal;
    /**
     * Seconds since the epoch at start or resume, compared against point.timestamp.
     */
    private double acquireBaseline;
    /**
     * Set only by startMeasuring; the first point stored afterwards posts reverseGeocodeTrack and
     * clears it, so a new track asks for a place name once.
     */
    private boolean pendingReverseGeocode;
    /**
     * Becomes true when a reverse geocode returns a name, and is forced true on resume;
     * onLocationChanged holds Dropbox export back until it is true.
     */
    private boolean geocodeDone;
    /**
     * Seconds since the epoch of the last successful Dropbox upload, written from the upload
     * thread. Start and resume reset it to 0, so the first eligible point exports at once.
     */
    private double lastDropboxExport;
    boolean exceptionHandlerInstalled;
    /**
     * Default handler found when init installed its own; the new handler logs the stack trace and
     * then passes the crash on to it, so the platform's usual crash handling still runs.
     */
    Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * 1 while recording, 0 when stopped; initInstance also sets it to 1 when the LocationService
     * PendingIntent already exists.
     */
    int measuringState;

    @Override
    public void onConnectionSuspended(int cause) {
        TrackUtils.discardMessage("Global.onConnectionSuspended");
        apiConnected = false;
    }

    /**
     * Invoked by checkPrerequisites only when every check passes. Each failing check returns
     * without calling it, so callers learn of a failure only through the toast, dialog or
     * permission prompt shown.
     */
    interface ReadyCallback {
        public void onReady();
    }

    /**
     * Returns null until initInstance has run once; it is not synchronized and relies on that call
     * having finished.
     */
    static public TrackManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create and init a single instance. The
     * measuringState check below runs on every call, not just the first.
     */
    static synchronized public TrackManager initInstance(Context appCtx) {
        if (instance == null) {
            instance = new TrackManager();
            instance.init(appCtx);
        }

        // GPSの待受けサービスが外部から起動されている場合、measuringStateを設定する
        Intent intent = new Intent(instance.appContext, LocationService.class);
        // FLAG_NO_CREATE yields null unless a matching PendingIntent already exists.
        // startMeasuring and resumeMeasuring create one with the same intent and request code 0,
        // and stopMeasuring cancels it, so non-null means a recording's update request is still in
        // place and measuringState is restored to 1.
        PendingIntent activePendingIntent = PendingIntent.getService(
                instance.appContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        TrackUtils.discardMessage("LocationService's PendingIntent=" + activePendingIntent);
        if (activePendingIntent != null)
            instance.measuringState = 1;

        return instance;
    }

    /**
     * Asks ReverseGeocodeService for a place name for loc. On success it renames the track, saves
     * it, broadcasts TrackModified and, for gpstrknet, sends updateCurrentTrack to ExportService;
     * every failure only logs.
     */
    void reverseGeocodeTrack(final long trackId, Location loc) {
        // A location without coordinates is not sent to the service at all, and geocodeDone stays
        // as it was.
        if (Double.isNaN(loc.getLatitude()) || Double.isNaN(loc.getLongitude())) {
            TrackUtils.discardMessage(String.format("loc does't have lat, lng. %s", loc));
            return;
        }

        // new Handler() binds to the looper of the calling thread. onLocationChanged posts this
        // call to the main looper, so the result arrives on the main thread.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int code, Bundle resultData) {
                String name = resultData.getString("Result");
                TrackUtils.discardMessage(String.format("reverseGeocodeTrack.onReceiveResult %d %d %s", trackId, code, name));
                // Any non-zero code counts as failure; geocodeDone is left unchanged, which keeps
                // Dropbox export in onLocationChanged waiting.
                if (code != 0) {
                    TrackUtils.logError(String.format("Failed to reverse Geocode. %d", code));
                    return;
                }
                // Set as soon as a name arrives, before the track lookup and save, so Dropbox
                // export opens even if the steps below fail.
                geocodeDone = true;
                // この時点でTrackが存在しない場合がありうる
                Track track = trackCache.findTrack(trackId);
                // The track may have been removed in the meantime, for example by stopMeasuring
                // deleting a track with no points.
                if (track == null) {
                    TrackUtils.logError(String.format("Track %s, does not exits.", trackId));
                    return;
                }
                track.name = name;
                if (!database.updateTrack(track, false)) {
                    TrackUtils.logError(String.format("Failed to update track %s", trackId));
                    return;
                }
                // Sent only after the database save succeeds, so receivers that reload the track
                // see the new name.
                Intent newIntent = new Intent("TrackModified");
                newIntent.putExtra("trackId", track.id);
                localBroadcastManager.sendBroadcast(newIntent);

                // With gpstrknet reporting the renamed track is pushed to the server; for other
                // report types the name stays local until the next export.
                if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                    Intent exportIntent = new Intent(appContext, ExportService.class);
                    exportIntent.putExtra("Cmd", "updateCurrentTrack");
                    exportIntent.putExtra("track", track);
                    appContext.startService(exportIntent);
                }
            }
        };
        // The ResultReceiver travels in the intent, and the service answers through it with a code
        // and a "Result" string.
        Intent intent = new Intent(appContext, ReverseGeocodeService.class);
        intent.putExtra("Receiver", resultReceiver);
        intent.putExtra("Location", loc);
        appContext.startService(intent);

    }

    /**
     * Installs the crash logger, creates the shared services and registers preference defaults. It
     * then reloads recordingStats for a track in progress and starts billing setup.
     */
    void init(Context appCtx) {
        TrackUtils.discardMessage("appCtx=" + appCtx);

        // 例外をハンドルする
        if (!exceptionHandlerInstalled) {
            // Read before the replacement below; installing first would make the new handler
            // forward to itself.
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    TrackUtils.logError("UncaughtException: " + Log.getStackTraceString(ex));
                    if (previousExceptionHandler != null) {
                        previousExceptionHandler.uncaughtException(thread, ex);
                    }
                }
            });
            exceptionHandlerInstalled = true;
        }

        appContext = appCtx;
        // Bound to the main looper so showProgress and hideProgress can be called from the Timer
        // thread in addPoi.
        mainHandler = new Handler(Looper.getMainLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        localBroadcastManager = LocalBroadcastManager.getInstance(appCtx);
        database = new TrackDatabase(appCtx);
        requestQueue = Volley.newRequestQueue(appCtx);
        apiClient = new GoogleApiClient.Builder(appCtx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once and apiConnected becomes true only in onConnected, so a
        // checkPrerequisites call made before then shows a toast and does nothing.
        apiClient.connect();
        billingHelper = new BillingHelper(appCtx, appCtx.getString(R.string.GooglePlayAppLicenseKey));
        FacebookSdk.sdkInitialize(appCtx);
        callbackManager = CallbackManager.Factory.create();

        // Starts stopped; initInstance may raise it to 1 right after init returns.
        measuringState = 0;

        exporter = new TrackExporter();
        trackCache = new TracksCache();
        recordingStats = new TrackStats();

        // アイコンセット初期化
        Iconify.with(new MaterialModule()).with(new IoniconsModule());

        // Preferenceのデフォルト値を登録
        SharedPreferences.Editor editor = prefs.edit();
        // A default is written only for a missing key, so values the user set survive, and all
        // defaults go out in the single commit below.
        if (!prefs.contains("SystemStatus"))
            editor.putInt("SystemStatus", 0);
        if (!prefs.contains("TimeInterval"))
            editor.putFloat("TimeInterval", 10.f);
        // The two literals are equal, so the comparison is always true and the default ReportType
        // is gpstrknet; the same comparison gives a width of 480 in handleImageCapture and clears
        // all tracks in startMeasuring.
        if (!prefs.contains("ReportType"))
            editor.putString("ReportType", "gpstrkmini".equals("gpstrkmini") ? "gpstrknet" : "none");
        if (!prefs.contains("FormatType"))
            editor.putString("FormatType", "ekmz");
        if (!prefs.contains("MapCacheSize"))
            editor.putInt("MapCacheSize", 1000);
        if (!prefs.contains("LengthUnit"))
            editor.putString("LengthUnit", "m");
        if (!prefs.contains("AltitudeUnit"))
            editor.putString("AltitudeUnit", "m");
        if (!prefs.contains("SpeedUnit"))
            editor.putString("SpeedUnit", "km/h");
        if (!prefs.contains("CoordinateUnit"))
            editor.putString("CoordinateUnit", "D");
        if (!prefs.contains("MapType"))
            editor.putString("MapType", "normal");
        if (!prefs.contains("MapPointInfo"))
            editor.putInt("MapPointInfo", 0);
        if (!prefs.contains("MapTrackColor"))
            editor.putString("MapTrackColor", "speed");
        if (!prefs.contains("MapAutoMove"))
            editor.putString("MapAutoMove", "north");
        if (!prefs.contains("MapChart"))
            editor.putBoolean("MapChart", true);
        // commit() writes synchronously, so the defaults can be read immediately after, including
        // CurrentTrackId just below.
        editor.commit();

        // 言語が変更された場合は日付文字列を更新する
        appCtx.registerReceiver(new BroadcastReceiver() {
            // Registered on the application context for the life of the process; each
            // ACTION_LOCALE_CHANGED rebuilds the shared date formats so later date strings follow
            // the new language.
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackUtils.noOp();
                TrackUtils.initDateFormats();
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // 測定中の場合は、recordingStatsを初期化する
        long currentTrackId = prefs.getLong("CurrentTrackId", -1);
        // Both the default -1 and 0 skip the reload, so stats are rebuilt only for a positive id
        // left from an unfinished recording.
        if (0 < currentTrackId)
            recordingStats.loadTrack(currentTrackId);

        // Verifier.verify runs for every base URL except that exact string.
        if (!TrackUtils.baseUrl().equals("https://gpstrk.example"))
            Verifier.verify();

        billingHelper.enableDebugLogging(true, "gpstrk");
        // Setup is asynchronous; the listener may run after init has returned, and nothing else in
        // this class waits for it.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Stored before the early return, so a failed setup leaves billingSupported false.
                billingSupported = result.isSuccess();

                if (!billingSupported) {
                    TrackUtils.logError(String.format("Failed to set up In-app Billing. %s", result));
                    return;
                }

                // Inventoryの問い合わせが既に進行中の場合は何もしない
                if (inventoryQueryInProgress)
                    return;
                // Set before the async query starts, so a repeated setup callback returns at the
                // check above.
                inventoryQueryInProgress = true;

                billingHelper.queryInventoryAsync(new BillingHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                        // Cleared before the result is checked, so a failed query does not block
                        // later queries.
                        inventoryQueryInProgress = false;
                        if (result.isFailure()) {
                            TrackUtils.logError("onQueryInventoryFinished result failure." + result.toString());
                            return;
                        }

                        // 購入済みのアイテムで未処理なものがないかを確認する
                        if (inventory == null) {
                            // A successful result with no inventory object ends quietly, with no
                            // purchase registered.
                            TrackUtils.discardMessage("onQueryInventoryFinished inventry is empty.");
                            return;
                        }
                        // Each SKU that still has a purchase in the inventory is sent to
                        // registerPurchase. Consumption happens only after the server accepts it,
                        // so a purchase whose post failed is found and sent again by the next
                        // init.
                        String sku1Month = instance.appContext.getResources().getString(R.string.SKU_1Month);
                        BillingPurchase purchase1Month = inventory.getPurchase(sku1Month);
                        if (purchase1Month != null)
                            registerPurchase(purchase1Month);
                        String sku1Year = instance.appContext.getResources().getString(R.string.SKU_1Year);
                        BillingPurchase purchase1Year = inventory.getPurchase(sku1Year);
                        if (purchase1Year != null)
                            registerPurchase(purchase1Year);
                    }
                });
            }
        });
    }

    /**
     * Handles the camera result for the file returned by startPhotoCapture. The dialog below casts
     * context to Activity, so it must be one. Order matters: the track flag is saved before
     * photoFile is checked, and the photo file is deleted before the dialog opens.
     */
    void handleImageCapture(final Context context,
                            int resultCode, Intent data, File photoFile) {
        if (resultCode != Activity.RESULT_OK) {
            TrackUtils.logError("handleImageCapture failed " + resultCode);
            return;
        }

        // Unlike addPoi, 0 is rejected here as well as -1.
        long currentTrackId = prefs.getLong("CurrentTrackId", -1);
        if (currentTrackId <= 0) {
            TrackUtils.logError("currentTrackId is empty.");
            return;
        }

        // Read from the database rather than trackCache, so a cached copy of this track does not
        // see the flag change.
        Track track = database.getTrack(currentTrackId);
        if (track == null) {
            TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to find track=" + currentTrackId);
            return;
        }
        // Bit 0x10 is set and saved only when missing; the same step appears in onLocationChanged
        // and resumeMeasuring.
        if ((track.flags & 0x10) == 0) {
            track.flags |= 0x10;
            if (!database.updateTrack(track, false)) {
                TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to update track=" + currentTrackId);
                return;
            }
        }

        // Checked after the flag update, so a null file still leaves the track flag saved.
        if (photoFile == null) {
            TrackUtils.logError("photoFile is empty.");
            return;
        }

        // The equal literals make width 480, passed as both limits to loadRotatedJpeg.
        int width = "gpstrkmini".equals("gpstrkmini") ? 480 : 1080;
        // The file is deleted whether or not decoding worked, so from here on the photo exists
        // only in jpegBytes.
        final byte[] jpegBytes = TrackUtils.loadRotatedJpeg(photoFile.getAbsolutePath(), width, width);
        photoFile.delete();
        if (jpegBytes == null) {
            TrackUtils.logError("photoFile is not an image.");
            return;
        }

        // POIを追加するダイアログを表示する
        final View dialogView = ((LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_poi, (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView(), false);
        ImageView imgView = (ImageView) dialogView.findViewById(R.id.poiImg);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.nameEdit);
        final EditText descriptionEdit = (EditText) dialogView.findViewById(R.id.descriptionEdit);
        // The preview is decoded from the same bytes that addPoi will store, so what is shown
        // matches what is saved.
        imgView.setImageBitmap(BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only the Add button hands jpegBytes on; Cancel drops them, and with the dialog not
        // cancelable there is no other way out.
        builder.setPositiveButton(R.string.AddPOI, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // POIを追加する
                addPoi(context,
                        nameEdit.getText().toString(), descriptionEdit.getText().toString(), jpegBytes);
            }
        })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        // The custom view is attached after create() and before show().
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Takes a fresh fix, waits 4 seconds, then stores a POI for the current track with the given
     * text and optional photo bytes. jpegBytes may be null, as from showAddPoiDialog.
     */
    void addPoi(final Context context, final String name, final String desc, final byte[] jpegBytes) {
        // Read once here and captured by the timer task, so a track change during the 4-second
        // wait does not move the POI.
        final long currentTrackId = prefs.getLong("CurrentTrackId", -1);
        if (currentTrackId < 0)
            return;

        // Posted to the main thread; every exit of the timer task below calls hideProgress to
        // close it.
        showProgress(context);

        // 測位開始
        LocationRequest locationRequest = new LocationRequest();
        // A 1-second high-accuracy request made with its own listener, kept apart from the
        // PendingIntent request that recording uses.
        locationRequest.setInterval(1000L);
        locationRequest.setMaxWaitTime(1000L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Ignores every fix it receives; the request exists so that a fresh fix becomes the last
        // known location read in the timer task.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                TrackUtils.noOp();
            }
        };
        // Called with apiClient whether or not it is connected; this method does not check
        // apiConnected.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                locationRequest, listener);

        // タイマーで保存する
        Timer timer = new Timer();
        // The task runs on the Timer's own thread 4000 ms later, so UI work goes through
        // broadcasts and hideProgress rather than direct view calls.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TrackUtils.noOp();
                // The position is the last known fix at the 4-second mark, not one delivered to
                // the listener. With no fix yet there is no position, and no POI is stored.
                Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                // 測位終了
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
                // The warm-up request is removed above before this check, so it ends on both the
                // success path and the failure path.
                if (location == null) {
                    TrackUtils.logError("no location for POI.");
                    hideProgress();
                    return;
                }
                // The location is converted the same way as recorded fixes, and the POI copies the
                // resulting timestamp, position, accuracy and altitude.
                TrackPoint point = TrackUtils.fromLocation(location);

                Poi poi = new Poi();
                poi.trackId = currentTrackId;
                poi.timestamp = point.timestamp;
                poi.latitude = point.latitude;
                poi.longitude = point.longitude;
                poi.horizontalAccuracy = point.horizontalAccuracy;
                poi.altitude = point.altitude;
                poi.name = name;
                poi.description = desc;
                poi.photo = jpegBytes;

                // insertPoi fills in poi.id, which the POIAdded broadcast below carries.
                if (!database.insertPoi(poi)) {
                    TrackUtils.logError("insertPOI failed.");
                    hideProgress();
                    return;
                }
                // The cache holds a single current track, so it is updated only when that track
                // owns the POI.
                if (trackCache.currentTrack != null && trackCache.currentTrack.id == poi.trackId)
                    trackCache.addPoi(poi);

                // Receivers get both ids and can load the POI from the database.
                Intent newIntent = new Intent("POIAdded");
                newIntent.putExtra("trackId", poi.trackId);
                newIntent.putExtra("poiId", poi.id);
                localBroadcastManager.sendBroadcast(newIntent);

                // For gpstrknet the POI goes out with the track's next incremental export.
                if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                    Intent exportIntent = new Intent(context, ExportService.class);
                    exportIntent.putExtra("Cmd", "incrementalExport");
                    exportIntent.putExtra("trackId", poi.trackId);
                    context.startService(exportIntent);
                }

                // Reached only after a successful insert; the failure paths above close the
                // progress dialog themselves.
                hideProgress();
            }
        }, 4000);
    }

    /**
     * Handles each fix. It always broadcasts currentPoint with the track id. While acquiringSignal
     * is set, it also broadcasts the point without a track id and reports it to the server. After
     * the 20-second window it switches the request interval and returns without storing that fix.
     * Only after that does it store points into the current segment, update the cache and
     * recordingStats, and trigger reporting.
     */
    public void onLocationChanged(Location location) {

        TrackUtils.discardMessage(String.format("Global.onLocationChanged %s %f %f",
                DateFormat.getDateTimeInstance().format(location.getTime()), location.getLatitude(), location.getLongitude()));

        // Converted once; the same TrackPoint is broadcast, reported and, later, stored.
        final TrackPoint point = TrackUtils.fromLocation(location);

        // -1 when no recording is set up; the broadcast below still goes out with that value.
        final long currentTrackId = prefs.getLong("CurrentTrackId", -1);

        // 現在地点通知
        Intent pointIntent = new Intent("currentPoint");
        // Every fix is broadcast with the track id, including during acquisition and when no track
        // exists.
        pointIntent.putExtra("trackId", currentTrackId);
        pointIntent.putExtra("point", point);
        localBroadcastManager.sendBroadcast(pointIntent);

        // During acquisition the point is broadcast a second time without a trackId extra, so
        // receivers get two currentPoint intents for each such fix.
        if (acquiringSignal) {
            pointIntent = new Intent("currentPoint");
            pointIntent.putExtra("point", point);
            localBroadcastManager.sendBroadcast(pointIntent);

            // For gpstrknet the acquiring point is sent live as currentPoint, even though it will
            // not be stored.
            if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                Intent scheduleIntent = new Intent(appContext, ExportService.class);
                scheduleIntent.putExtra("Cmd", "currentPoint");
                scheduleIntent.putExtra("point", point);
                appContext.startService(scheduleIntent);
            }
            // Example: acquireBaseline 1000.0, a fix at 1015.3 gives 15.3, which is under 20, so
            // the method returns; a fix at 1021.0 gives 21.0 and switches to normal mode.
            if (point.timestamp - acquireBaseline < 20.)
                // 開始から20秒経過するまでは、通常モードに変えない
            {
                TrackUtils.discardMessage(String.format("Acquiring signal %f", point.timestamp - acquireBaseline));
                return;
            }

            // Same intent and request code 0 as in startMeasuring, so getService returns the
            // existing PendingIntent; removing and cancelling it ends the 1-second request before
            // the new one is made.
            Intent intent = new Intent(appContext, LocationService.class);
            PendingIntent pending = PendingIntent.getService(appContext, 0, intent, 0);
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pending);
            pending.cancel();
            appContext.stopService(intent);

            // Example: TimeInterval 10.0 gives interval and max wait of 10000 ms and a fastest
            // interval of 9500 ms; 0.5 gives 500 ms and a fastest interval of 0.
            float interval = prefs.getFloat("TimeInterval", 10.0f);
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval((long) (interval * 1000.0F));
            locationRequest.setMaxWaitTime((long) (interval * 1000.0F));
            locationRequest.setFastestInterval((long) ((interval - 0.5) * 1.0E3));
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            intent = new Intent(appContext, LocationService.class);
            pending = PendingIntent.getService(appContext, 0, intent, 0);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pending);

            // The fix that ended acquisition is not stored; storage starts with the next fix at
            // the new rate.
            acquiringSignal = false;
            return;
        }

        // Both ids come from prefs, which startMeasuring and resumeMeasuring write before
        // requesting updates.
        long currentSegmentId = prefs.getLong("CurrentSegmentId", -1);
        if (currentTrackId < 0 || currentSegmentId < 0) {
            TrackUtils.logError("onLocationChanged no currentTrackId, currentSegmentId.");
            return;
        }

        // Trackが有効か
        Track track = trackCache.findTrack(currentTrackId);
        // Looked up through trackCache; a track it cannot find means the fix is dropped.
        if (track == null) {
            TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to find track=" + currentTrackId);
            return;
        }
        // Bit 0x10 is set and saved only when missing, as in handleImageCapture and
        // resumeMeasuring.
        if ((track.flags & 0x10) == 0) {
            track.flags |= 0x10;
            if (!database.updateTrack(track, false)) {
                TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to update track=" + currentTrackId);
                return;
            }
        }

        // The point belongs to the segment from prefs. point.sequence is read after insertion for the
        // PointAdded broadcast.
        point.segmentId = currentSegmentId;
        // On a failed insert the point is dropped, and the cache, stats, broadcast and export
        // below are all skipped.
        if (!database.insertPoint(point)) {
            TrackUtils.logError("onLocationChanged failed to insert point.");
            return;
        }
        // The cache copy is updated only when the cached current track is the one being recorded.
        if (trackCache.currentTrack != null && trackCache.currentTrack.id == currentTrackId)
            trackCache.addPoint(point);
        // Stats get every stored point, whether or not the cache was updated.
        recordingStats.addPoint(point);

        // Carries the point's sequence as pointId, read after the insert.
        Intent newIntent = new Intent("PointAdded");
        newIntent.putExtra("trackId", currentTrackId);
        newIntent.putExtra("pointId", point.sequence);
        localBroadcastManager.sendBroadcast(newIntent);

        // 地点データを送出する
        if (prefs.getString("ReportType", "").equals("gpstrknet")) {
            // gpstrknet exports on every stored point, while the dropbox branch below is
            // throttled.
            Intent scheduleIntent = new Intent(appContext, ExportService.class);
            scheduleIntent.putExtra("Cmd", "incrementalExport");
            scheduleIntent.putExtra("trackId", currentTrackId);
            appContext.startService(scheduleIntent);
        } else if (prefs.getString("ReportType", "").equals("dropbox")) {
            // acquiringSignal is always false here because acquisition returns above; export waits
            // for geocodeDone.
            if (!acquiringSignal && geocodeDone) {
                double now = new Date().getTime() / 1000.0;
                // Example: last upload at 1000.0 s, so a point at 1250 s skips and one at 1301 s
                // exports. lastDropboxExport changes only after an upload succeeds on the worker
                // thread.
                if (lastDropboxExport + 300 < now) {
                    exportTrackToDropbox(track);
                }
            }
        }

        // 逆ジオコーディング
        if (pendingReverseGeocode) {
            // Posted to the main looper so the Handler created in reverseGeocodeTrack binds to the
            // main thread. The new Location carries only latitude and longitude.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude(point.latitude);
                    loc.setLongitude(point.longitude);
                    reverseGeocodeTrack(currentTrackId, loc);
                }
            });
            // Cleared right after posting, so only the first stored point of a new track triggers
            // the lookup.
            pendingReverseGeocode = false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        TrackUtils.discardMessage("Global.onConnected");
        apiConnected = true;
    }

    /**
     * Checks run in order: API connection, fine-location permission, GPS provider, then the report
     * type's own needs. The first failure shows a message or prompt and returns without calling
     * callback.
     */
    void checkPrerequisites(final Context context, final ReadyCallback callback) {
        // Fails fast before any permission prompt while the Google client is not yet connected.
        if (!apiConnected) {
            TrackUtils.showToast(appContext.getString(R.string.FailedToConnectWithGoogleApi));
            return;
        }

        // Requests the permission with request code 1 and stops; the answer goes to the Activity,
        // and callback is not called from here.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is tested; network location alone does not pass.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            TrackUtils.showToast(appContext.getString(R.string.EnableLocation));
            return;
        }
        // gpstrknet needs a non-empty stored token and a successful /session/user check before
        // callback runs.
        if (prefs.getString("ReportType", "").equals("gpstrknet")) {
            String AccessToken = prefs.getString("ServerAccessToken", null);
            if (AccessToken == null || AccessToken.length() <= 0) {
                TrackUtils.showToast(appContext.getString(R.string.NeedSignInToGPSTrkNetToUseReport));
                return;
            }
            // A local dialog, separate from the progressDialog field used by showProgress; each
            // listener below dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.show();
            String url = TrackUtils.baseUrl() + "/session/user";
            final String token = AccessToken;
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String username;
                            double expiresAt;
                            progressDialog.dismiss();

                            // A reply without username means the token is no longer valid: the
                            // token is cleared, the expiry set to NaN, SettingsChanged broadcast,
                            // and the user told to sign in again.
                            if (!response.has("username")) {
                                // AccessTokenが無効になっている場合
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ServerAccessToken", null);
                                editor.putFloat("ServerExpiresAt", Float.NaN);
                                editor.commit();
                                localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));

                                TrackUtils.showAlert(context, "GPS-Trk Net",
                                        appContext.getString(R.string.NeedSignInToGPSTrkNet));
                                return;
                            }

                            // optDouble gives NaN when expiresAt is absent, and the value is
                            // stored as a float.
                            expiresAt = response.optDouble("expiresAt");
                            username = response.optString("username");
                            TrackUtils.discardMessage(String.format("GET /session/user %s", response.toString()));
                            // ユーザ名とACCESS TOKENの有効期限を取得して保存
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ServerUserName", username);
                            editor.putFloat("ServerExpiresAt", (float)expiresAt);
                            // The optional gpstrk object can carry exportTrackErrMsg; when present
                            // and non-empty, the message is shown and callback is skipped.
                            JSONObject gpstrkResponse = response.optJSONObject("gpstrk");
                            editor.commit();
                            localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));

                            // Stored settings and the broadcast above go out before this check, so
                            // they update even when reporting is refused.
                            if (gpstrkResponse != null) {
                                String exportTrackErrMsg = gpstrkResponse.optString("exportTrackErrMsg");
                                // exportTrackErrMsgが存在する場合の処理 （報告は停止する）
                                if (exportTrackErrMsg != null && exportTrackErrMsg.length() > 0 && exportTrackErrMsg != "null") {
                                    TrackUtils.showAlert(context, "GPS-Trk Net", exportTrackErrMsg);
                                    return;
                                }
                            }
                            callback.onReady();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or HTTP error only shows a toast; the stored token is left
                            // as it is.
                            progressDialog.dismiss();
                            TrackUtils.showToast(appContext.getString(R.string.CouldNotCommunicateWithGPSTrkNet));
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + token);
                    params.put("Accept-Language", Locale.getDefault().getLanguage());
                    return params;
                }
            };
            requestQueue.add(req);
        } else if (prefs.getString("ReportType", "").equals("dropbox")) {
            // The stored Dropbox token is used first; if empty, the token from a finished Auth
            // flow is saved for later calls.
            String token = prefs.getString("DropboxAccessToken", null);
            if (token == null || token.length() == 0) {
                token = Auth.getOAuth2Token();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DropboxAccessToken", token);
                editor.commit();
            }
            // With no token at all, OAuth starts and callback is not called; the user has to start
            // again after signing in.
            if (token == null || token.length() == 0) {
                Auth.startOAuth2Authentication(context, appContext.getString(R.string.DropboxKey));
                return;
            }
            callback.onReady();
        } else {
            // Other report types need no account, so callback runs once the location checks have
            // passed.
            callback.onReady();
        }
    }

    /**
     * Starts the camera on a new temp file and returns that file, or null when the storage
     * permission is requested (code 2) or the file cannot be made. The caller keeps the file and
     * passes it to handleImageCapture.
     */
    File startPhotoCapture(Context context, Fragment fragment) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return null;
        }

        // An app-specific directory under external storage; mkdirs below creates it if missing.
        File outputDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photoFile = null;
        try {
            outputDir.mkdirs();
            // createTempFile puts random digits between "photo" and ".jpg", so each capture gets a
            // new file.
            photoFile = File.createTempFile("photo", ".jpg", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (photoFile == null) {
            TrackUtils.logError("could not create photo.jpg");
            return null;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app the intent is not started, yet the file is still returned and
        // location updates still start.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Uri photoURI;
            // Below API 21 a file Uri is passed; from 21 up a FileProvider content Uri is used,
            // whose authority must match a provider declared for the app.
            if (Build.VERSION.SDK_INT < 21)
                photoURI = Uri.fromFile(photoFile);
            else
                photoURI = FileProvider.getUriForFile(appContext, "com.rallalix.gpstrkmini_android.provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Request code 1 is used both ways; whichever Fragment or Activity started the camera
            // receives the result.
            if (fragment != null)
                fragment.startActivityForResult(intent, 1);
            else
                ((Activity) context).startActivityForResult(intent, 1);
        }

        // Starts a 10-second burst of fixes so a fresh location is likely by the time addPoi reads
        // the last known one.
        startLocationUpdates();

        // Returned even when no camera app was found.
        return photoFile;
    }

    /**
     * After checkPrerequisites passes, it creates a new track and its first segment, records their
     * ids in prefs, broadcasts the additions and starts 1-second fixes through LocationService.
     */
    void startMeasuring(Context context) {
        checkPrerequisites(context, new ReadyCallback() {
            @Override
            public void onReady() {
                // The track timestamp and acquireBaseline share this value in seconds since the
                // epoch.
                double now = new Date().getTime() / 1000.0;
                measuringState = 1;
                // The literals are equal, so every stored track is deleted before the new one is
                // created.
                if ("gpstrkmini".equals("gpstrkmini"))
                    database.deleteAllTracks();
                // Opens the 20-second acquisition window and asks for a place name from the first
                // stored point.
                acquiringSignal = true;
                acquireBaseline = now;
                pendingReverseGeocode = true;
                geocodeDone = false;
                lastDropboxExport = 0.0;
                recordingStats.reset();

                // New tracks carry bit 0x10 from the start, so onLocationChanged finds it already
                // set.
                Track track = new Track();
                track.timestamp = now;
                track.flags |= 0x10;
                if (!database.insertTrack(track)) {
                    TrackUtils.logError("onStartBtnPressed failed to insert track");
                    return;
                }
                // The segment is inserted after the track because it needs track.id.
                Segment segment = new Segment();
                segment.trackId = track.id;
                if (!database.insertSegment(segment)) {
                    TrackUtils.logError("onStartBtnPressed failed to insert segment");
                    return;
                }

                // Both ids are committed before updates are requested, so the first fix finds them
                // in prefs.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("CurrentTrackId", track.id);
                editor.putLong("CurrentSegmentId", segment.id);
                editor.commit();
                // The new track enters trackCache, which onLocationChanged uses to find it.
                trackCache.addTrack(track);

                Intent trackIntent = new Intent("TrackAdded");
                trackIntent.putExtra("trackId", track.id);
                localBroadcastManager.sendBroadcast(trackIntent);
                Intent segmentIntent = new Intent("SegmentAdded");
                segmentIntent.putExtra("trackId", track.id);
                segmentIntent.putExtra("segmentId", segment.id);
                localBroadcastManager.sendBroadcast(segmentIntent);
                localBroadcastManager.sendBroadcast(new Intent("StateChanged"));

                // 開始直後は1秒間隔で測位する
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(1000L);
                locationRequest.setMaxWaitTime(1000L);
                locationRequest.setFastestInterval(500L);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Same intent and request code 0 as in onLocationChanged, stopMeasuring and
                // initInstance, so all of them refer to this PendingIntent.
                Intent intent = new Intent(appContext, LocationService.class);
                PendingIntent pending = PendingIntent.getService(appContext, 0, intent, 0);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pending);
                // Clears any export progress left over from the previous track.
                exporter.clearProgress();

                // For gpstrknet an incremental export starts right away, before any point is
                // stored.
                if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                    Intent exportIntent = new Intent(appContext, ExportService.class);
                    exportIntent.putExtra("Cmd", "incrementalExport");
                    exportIntent.putExtra("trackId", track.id);
                    appContext.startService(exportIntent);
                }
            }
        });
    }

    /**
     * Resume adds a new segment to the current track. recordingStats is not reset, and
     * pendingReverseGeocode is left untouched. geocodeDone is set to true so Dropbox export is not
     * held back. It returns early when CurrentTrackId is -1. Only negative ids are rejected here,
     * while handleImageCapture also rejects 0.
     */
    void resumeMeasuring(Context context) {
        final long currentTrackId = prefs.getLong("CurrentTrackId", -1);
        if (currentTrackId < 0) {
            TrackUtils.logError("resumeMeasuring currentTrackId is empty.");
            return;
        }

        checkPrerequisites(context, new ReadyCallback() {
            @Override
            public void onReady() {
                // The new values are set before the track lookup, so they stay in place even if a
                // step below fails.
                measuringState = 1;
                acquiringSignal = true;
                // A fresh baseline gives the resumed recording its own 20-second acquisition
                // window.
                acquireBaseline = new Date().getTime() / 1000.0;
                geocodeDone = true;
                lastDropboxExport = 0.0;

                Track track;
                // The cached object is preferred so the flag change below is also seen in
                // trackCache.
                if (trackCache.currentTrack != null && trackCache.currentTrack.id == currentTrackId)
                    track = trackCache.currentTrack;
                else
                    track = database.getTrack(currentTrackId);
                if (track == null) {
                    TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to find track=" + currentTrackId);
                    return;
                }
                // Bit 0x10 is set and saved only when missing, as in onLocationChanged.
                if ((track.flags & 0x10) == 0) {
                    track.flags |= 0x10;
                    if (!database.updateTrack(track, false)) {
                        TrackUtils.logError("ConsoleFragment.resumeMeasuring Failed to update track=" + currentTrackId);
                        return;
                    }
                }

                // A new segment splits the resumed points from earlier ones; CurrentTrackId stays
                // the same.
                Segment segment = new Segment();
                segment.trackId = currentTrackId;
                if (!database.insertSegment(segment)) {
                    TrackUtils.logError("resumeMeasuring failed to insert segment");
                    return;
                }

                // Only CurrentSegmentId changes, so later fixes land in the new segment.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("CurrentSegmentId", segment.id);
                editor.commit();
                // Added to the cache only when this track is the cached current one.
                if (trackCache.currentTrack != null && trackCache.currentTrack.id == currentTrackId)
                    trackCache.addSegment(segment);

                Intent segmentIntent = new Intent("SegmentAdded");
                segmentIntent.putExtra("trackId", segment.trackId);
                segmentIntent.putExtra("segmentId", segment.id);
                localBroadcastManager.sendBroadcast(segmentIntent);
                localBroadcastManager.sendBroadcast(new Intent("StateChanged"));

                // 再開直後は1秒間隔で測位する
                LocationRequest locationRequest = new LocationRequest();
                // Same 1-second request as startMeasuring; onLocationChanged switches it to
                // TimeInterval after 20 seconds.
                locationRequest.setInterval(1000L);
                locationRequest.setMaxWaitTime(1000L);
                locationRequest.setFastestInterval(500L);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                Intent intent = new Intent(appContext, LocationService.class);
                PendingIntent pending = PendingIntent.getService(appContext, 0, intent, 0);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pending);

                // For gpstrknet the resumed track is exported again at once.
                if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                    Intent exportIntent = new Intent(appContext, ExportService.class);
                    exportIntent.putExtra("Cmd", "incrementalExport");
                    exportIntent.putExtra("trackId", currentTrackId);
                    appContext.startService(exportIntent);
                }
            }
        });
    }

    /**
     * Stops updates and then keeps or discards the current track depending on whether it holds any
     * POIs or points.
     */
    void stopMeasuring(Context context) {
        measuringState = 0;

        // 測位を停止する
        Intent intent = new Intent(appContext, LocationService.class);
        // Flags 0 create the PendingIntent if none exists, so removal, cancel and stopService
        // always have a target.
        PendingIntent pending = PendingIntent.getService(appContext, 0, intent, 0);
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pending);
        pending.cancel();
        appContext.stopService(intent);

        long currentTrackId = prefs.getLong("CurrentTrackId", -1);
        // Counts both POIs and points, so a track with only POIs is kept.
        int numPOIsAndPoints = TrackUtils.countPoisAndPoints(currentTrackId);
        TrackUtils.discardMessage(String.format("stopMeasuring numPOIsAndPoints=%d", numPOIsAndPoints));
        // A track with data keeps its ids, so resumeMeasuring can continue it; for gpstrknet a
        // currentPoint with a null point is sent.
        if (numPOIsAndPoints > 0) {
            if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                Intent exportIntent = new Intent(appContext, ExportService.class);
                exportIntent.putExtra("Cmd", "currentPoint");
                exportIntent.putExtra("point", (Serializable) null);
                appContext.startService(exportIntent);
            }
        } else {
            // データのないトラックは削除する
            if (prefs.getString("ReportType", "").equals("gpstrknet")) {
                // For gpstrknet the server is told to drop its copy before the local delete.
                Intent exportIntent = new Intent(appContext, ExportService.class);
                exportIntent.putExtra("Cmd", "deleteCurrentTrack");
                appContext.startService(exportIntent);
            }
            // Deleted in the database, then both ids reset to -1, the cache entry removed and
            // TrackDeleted broadcast.
            database.deleteTrack(currentTrackId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CurrentTrackId", -1L);
            editor.putLong("CurrentSegmentId", -1L);
            editor.commit();
            trackCache.removeTrack(currentTrackId);
            Intent deletedIntent = new Intent("TrackDeleted");
            deletedIntent.putExtra("trackId", currentTrackId);
            localBroadcastManager.sendBroadcast(deletedIntent);
        }
        // Sent in both cases so the UI refreshes its stopped state.
        localBroadcastManager.sendBroadcast(new Intent("StateChanged"));
    }

    /**
     * Posts the purchase to /payments with the server token. On success it stores the returned
     * expiry, broadcasts SettingsChanged and then consumes the purchase; on failure it shows the
     * server's message.
     */
    void registerPurchase(final BillingPurchase purchase) {
        TrackUtils.discardMessage(String.format("registerPurchase %s", purchase));
        final String AccessToken = prefs.getString("ServerAccessToken", null);
        String url = TrackUtils.baseUrl() + "/payments";
        // The body holds the purchase fields the server checks: order, package, product, time,
        // state and token.
        JSONObject dictionary = new JSONObject();
        try {
            dictionary.put("type", "android");
            dictionary.put("orderId", purchase.getOrderId());
            dictionary.put("packageName", purchase.getPackageName());
            dictionary.put("productId", purchase.getProductId());
            dictionary.put("purchaseTime", purchase.getPurchaseTime());
            dictionary.put("purchaseState", purchase.getPurchaseState());
            dictionary.put("purchaseToken", purchase.getPurchaseToken());
        } catch (org.json.JSONException e) {
            TrackUtils.showToast(appContext.getString(R.string.RegisterPurchaseFailed));
            return;
        }
        // The POST and both listeners run asynchronously through requestQueue; this method returns
        // right after queueing.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, url, dictionary,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        TrackUtils.discardMessage(String.format("registerPurchase onResponse %s", response));
                        // optDouble gives NaN when expiresAt is absent, and NaN is then stored.
                        double expiresAt = response.optDouble("expiresAt");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("ServerExpiresAt", (float)expiresAt);
                        editor.commit();
                        localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));

                        // 購入済みアイテムを消費する
                        billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
                                String  message;
                                // Either way a toast is shown; a failure adds the billing result
                                // text.
                                if (result.isSuccess()) {
                                    TrackUtils.discardMessage("registerPurchase Consume success");
                                    message = appContext.getString(R.string.RegisterPurchaseCompleted);
                                } else {
                                    TrackUtils.logError("registerPurchase Consume error" + result.toString());
                                    message = appContext.getString(R.string.RegisterPurchaseFailed) + result.toString();
                                }
                                TrackUtils.showToast(message);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Example: a body {"message":"x"} gives "x"; a body that is not JSON, or
                        // has no message field, leaves the raw body text; a missing body leaves
                        // "".
                        String errorMessage = "";
                        try {
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                errorMessage = new String(error.networkResponse.data, "UTF-8");
                                JSONObject obj = new JSONObject(errorMessage);
                                errorMessage = obj.getString("message");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("gpstrk", "ERR: POST /session failed." + errorMessage);
                        TrackUtils.showToast(appContext.getString(R.string.RegisterPurchaseFailed) + "\n" + errorMessage);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Sends whatever token was in prefs when registerPurchase was called.
                params.put("Authorization", "Bearer " + AccessToken);
                return params;
            }
        };
        requestQueue.add(req);
    }

    /**
     * Clears the connection flag and tells the user; no reconnect is attempted here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        TrackUtils.logError("Global.onConnectionFailed " + connectionResult);
        apiConnected = false;
        TrackUtils.showToast(appContext.getString(R.string.FailedToConnectWithGoogleApi));
    }

    /**
     * Writes the track in the FormatType format and uploads it to Dropbox on a new thread; it
     * returns at once and reports the outcome through toasts.
     */
    void exportTrackToDropbox(final Track track) {
        TrackUtils.discardMessage("exportTrackToDropbox");
        String token = prefs.getString("DropboxAccessToken", null);
        // Same token lookup as checkPrerequisites: the stored token first, then the token from a
        // finished Auth flow.
        if (token == null || token.length() == 0) {
            token = Auth.getOAuth2Token();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DropboxAccessToken", token);
            editor.commit();
        }
        // Without a token nothing is exported and no toast is shown.
        if (token == null || token.length() == 0) {
            TrackUtils.discardMessage("No access token");
            return;
        }

        // The client is built on the calling thread and used only by the upload thread below.
        DbxRequestConfig config = new DbxRequestConfig("gpstrk_android/1");
        final DbxClientV2 client = new DbxClientV2(config, token, TrackUtils.dropboxHost());

        // Network and file work run off the calling thread; fields are shared without locks.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String exceptionMessage = null;
                File kmlFile = null;
                String text = null;

                try {
                    // kml, ekml and gpx build a string that is written to a cache file named from
                    // the track; kmz and ekmz get a ready file from FileConverter. Any other value
                    // leaves kmlFile null.
                    switch (prefs.getString("FormatType", "")) {
                        case "kml":
                            kmlFile = new File(appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                            text = FileConverter.toKmlString(track.id, false);
                            break;

                        case "kmz":
                            kmlFile = FileConverter.toKmzFile(track.id);
                            break;

                        case "ekml":
                            kmlFile = new File(appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kml");
                            text = FileConverter.toExtendedKmlString(track.id, false);
                            break;

                        case "ekmz":
                            kmlFile = FileConverter.toExtendedKmzFile(track.id);
                            break;

                        case "gpx":
                            kmlFile = new File(appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".gpx");
                            text = FileConverter.toGpxString(track.id);
                            break;
                    }
                    // Only the string formats reach this write; the kmz formats already have their
                    // file.
                    if (text != null) {
                        PrintWriter writer = null;
                        writer = new PrintWriter(kmlFile, "UTF-8");
                        writer.write(text);
                        writer.close();
                    }

                    // An unknown format, or a KMZ that could not be built, gives no file.
                    if (kmlFile == null)
                        throw new IOException("No file to export.");
                    FileMetadata metadata;
                    // try-with-resources closes the stream before the finally block deletes the
                    // file.
                    try (FileInputStream inputStream = new FileInputStream(kmlFile)) {
                        // Uploaded to the Dropbox root under the local file name with OVERWRITE,
                        // so a later export with the same name replaces the earlier file.
                        metadata = client.files().uploadBuilder("/" + kmlFile.getName())
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream);
                    }
                    // A null result counts as failure and leaves lastDropboxExport unchanged.
                    if (metadata != null) {
                        TrackUtils.showToast(
                                String.format("%s\n%s", appContext.getString(R.string.ExportedToDropbox), kmlFile.getName()));
                        // The only place lastDropboxExport advances, which restarts the 300-second
                        // wait in onLocationChanged.
                        lastDropboxExport = new Date().getTime() / 1000.0;
                    } else {
                        TrackUtils.showToast(appContext.getString(R.string.FailedToExportTrack));
                    }
                } catch (FileNotFoundException e) {
                    TrackUtils.logError("FileNotFoundException " + e.toString());
                    exceptionMessage = e.toString();
                } catch (UnsupportedEncodingException e) {
                    TrackUtils.logError("UnsupportedEncodingException " + e.toString());
                    exceptionMessage = e.toString();
                } catch (IOException e) {
                    TrackUtils.logError("IOException " + e.toString());
                    exceptionMessage = e.toString();
                } catch (DbxException e) {
                    TrackUtils.logError("DbxException " + e.toString());
                    e.printStackTrace();
                    exceptionMessage = e.toString();
                } finally {
                    // The local file is removed whether the upload worked or not.
                    if (kmlFile != null)
                        kmlFile.delete();
                }
                // Any caught exception, including the "No file to export." case, ends in one
                // failure toast.
                if (exceptionMessage != null)
                    TrackUtils.showToast(appContext.getString(R.string.FailedToExportTrack));
                return;
            }
        });
        th.start();
    }

    /**
     * Starts 1-second high-accuracy fixes that the client ends itself after 10 seconds, so no
     * removal call is needed. Each call adds another request with its own listener.
     */
    void startLocationUpdates() {
        // 測位開始
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setMaxWaitTime(1000L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setExpirationDuration(10000L); // 10 seconds, in milliseconds

        // Ignores the fixes; callers rely on them only to refresh the last known location.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                TrackUtils.noOp();
            }
        };
        // Used by startPhotoCapture and showAddPoiDialog to warm up the location before addPoi
        // reads it.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                locationRequest, listener);
    }

    /**
     * Posted to the main thread so it can be called from the Timer thread in addPoi; it does
     * nothing when no dialog is shown.
     */
    void hideProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Posted to the main thread; an existing dialog is reused rather than shown twice.
     */
    void showProgress(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Opens the same POI dialog as handleImageCapture but without a photo, and starts warm-up
     * fixes as the dialog opens. context must be an Activity for the cast below.
     */
    void showAddPoiDialog(final Context context) {
        TrackUtils.noOp();
        // POIを追加するダイアログを表示する
        final View dialogView = ((LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_poi, (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView(), false);
        ImageView imgView = (ImageView) dialogView.findViewById(R.id.poiImg);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.nameEdit);
        final EditText descriptionEdit = (EditText) dialogView.findViewById(R.id.descriptionEdit);
        // The image area is hidden because this POI has no photo.
        imgView.setVisibility(View.GONE);

        // Started before the dialog shows, so fixes build up while the user types, and addPoi adds
        // its own 4-second wait.
        startLocationUpdates();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.AddPOI, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Add passes null photo bytes to addPoi; the dialog cannot be dismissed except
                // through its buttons.
                dialog.dismiss();
                // POIを追加する
                addPoi(context, nameEdit.getText().toString(), descriptionEdit.getText().toString(), null);
            }
        })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView);
        dialog.show();
    }
}
