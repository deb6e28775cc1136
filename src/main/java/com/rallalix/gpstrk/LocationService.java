/*
 * Runs as a foreground service with an ongoing notification whose tap opens MainActivity, and
 * receives location updates delivered as start intents. onStartCommand keeps only fixes with
 * accuracy under 100 that also carry altitude, speed or bearing, and passes them to
 * TrackManager.onLocationChanged. Every path returns START_STICKY, so the system restarts the
 * service after killing it.
 */
package com.rallalix.gpstrk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.LocationResult;
import com.rallalix.gpstrkmini_android.R;

public class LocationService extends Service {
    TrackManager app;

    @Override
    public IBinder onBind(Intent intent) {
        // ignored. This is not a bound service
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TrackUtils.discardMessage("global=" + app);
        if (app == null) {
            app = TrackManager.initInstance(getApplicationContext());
        }

        // This is a service and there's no activity to bring up. So we set
        // up an intent to show the main activity
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The main and launcher settings start MainActivity the way the home screen would, with
        // request code 0 and no flags.
        PendingIntent pi = PendingIntent.getActivity(this, 0 /*reqCode*/, intent, 0);

        // Notification channels exist only from Android O, so the channel is created only there.
        // On older versions NotificationCompat ignores the channel id passed to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "com.hc-eng.gpstrk_android.measuring";
            final NotificationChannel channel = new NotificationChannel(channelId, "Channel One", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Create notification and set this service as an foreground service
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.hc-eng.gpstrk_android.measuring")
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.Measuring))
                .setSmallIcon(R.drawable.ic_action_location)
                .setOngoing(true)
                .setContentIntent(pi);

        // Start foreground service
        startForeground(2345 /*id*/, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        TrackUtils.discardMessage("LocationService.onStartCommand intent=" + intent);

        // LocationResult helper method to check if this intent has a result
        if (!LocationResult.hasResult(intent)) {
            TrackUtils.discardMessage("LocationService.onHandleIntent hasResult is false");
            return Service.START_STICKY;
        }

        // Only the newest location in the result is used; earlier ones delivered in the same batch
        // are dropped.
        Location loc = LocationResult.extractResult(intent).getLastLocation();
        if (loc == null) {
            TrackUtils.discardMessage("LocationService.onHandleIntent loc is null");
            return Service.START_STICKY;
        }
        // Accuracy is a radius in meters. Example: a fix with accuracy 150, or with no accuracy,
        // is dropped. A fix with accuracy 20 and only a speed passes. A fix with accuracy 20 but
        // no altitude, speed or bearing is dropped.
        if (loc.hasAccuracy() && loc.getAccuracy() < 100.0f) {
            if (loc.hasAltitude() || loc.hasSpeed() || loc.hasBearing()) {
                // Has at least one of altitude, speed or bearing. proceed
            } else {
                TrackUtils.discardMessage(String.format("LocationService.onHandleIntent loc doesn't have altitude=%b, speed=%b, bearing=%b", loc.hasAltitude(), loc.hasSpeed(), loc.hasBearing()));
                return Service.START_STICKY;
            }
        } else {
            TrackUtils.discardMessage("LocationService.onHandleIntent loc too low acc=" + ((loc.hasAccuracy()) ? loc.getAccuracy() : "No Acc"));
            return Service.START_STICKY;
        }

        // This intent has location information. Proceed
        app.onLocationChanged(loc);

        return Service.START_STICKY;
    }
}
