/*
 * Runs one export command per intent on the IntentService worker thread, chosen by the Cmd extra:
 * an incremental export of a track, updating or deleting the current track, or sending the current
 * point. Each command starts an asynchronous TrackExporter call and then blocks on lock until its
 * callback sets finished and notifies. The service therefore handles the next intent only after
 * the previous export reports back. A non-zero result shows a failure toast for every command
 * except currentPoint.
 */
package com.rallalix.gpstrk;

import android.app.IntentService;
import android.content.Intent;

import com.rallalix.gpstrkmini_android.R;

public class ExportService extends IntentService {

    /**
     * Shared between the worker thread that waits and the thread that runs the exporter callback.
     * It is reset at the start of each intent.
     */
    boolean finished;
    Object lock = new Object();

    public ExportService() {
        super("ExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final TrackManager trackManager = TrackManager.initInstance(getApplicationContext());
        String cmd = intent.getStringExtra("Cmd");
        finished = false;

        // A missing Cmd extra makes the switch on a null String throw NullPointerException. An
        // unknown value matches no case, and the intent finishes at once.
        switch (cmd) {
            case "incrementalExport":
                {
                    // When the intent carries no trackId, -1 is passed on to the exporter.
                    long trackId = intent.getLongExtra("trackId", -1);
                    trackManager.exporter.startIncrementalExport(trackId, new TrackExporter.ExportCallback() {
                        @Override
                        public void onResult(int exportResult, Exception exception) {
                            TrackUtils.discardMessage("ExportService incrementalExport handle " + exportResult + " " + (exception == null ? "" : exception.toString()));
                            finished = true;
                            synchronized (lock) {
                                lock.notify();
                            }
                            // Only 0 counts as success; any other code shows the toast.
                            if (exportResult != 0) {
                                TrackUtils.showToast(trackManager.appContext.getString(R.string.FailedToExportTrackWillTryAgainLater));
                            }
                        }
                    });
                }
                // The loop checks finished before waiting, so a callback that already ran before
                // this block causes no wait. Interrupts and spurious wakeups just lead back to the
                // check.
                synchronized (lock) {
                    while (!finished) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // no op
                        }
                    }
                }
                break;
            case "updateCurrentTrack":
                {
                    // The track travels in the intent as a Serializable extra and is cast back
                    // here.
                    final Track track = (Track) intent.getSerializableExtra("track");
                    trackManager.exporter.updateCurrentTrack(track, new TrackExporter.ExportCallback() {
                        @Override
                        public void onResult(int exportResult, Exception exception) {
                            TrackUtils.discardMessage("ExportService updateTrack handle " + exportResult + " " + (exception == null ? "" : exception.toString()));
                            finished = true;
                            synchronized (lock) {
                                lock.notify();
                            }
                            if (exportResult != 0) {
                                TrackUtils.showToast(trackManager.appContext.getString(R.string.FailedToUpdateTrack));
                            }
                        }
                    });
                }
                synchronized (lock) {
                    while (!finished) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // no op
                        }
                    }
                }
                break;
            case "deleteCurrentTrack":
                trackManager.exporter.deleteCurrentTrack(new TrackExporter.ExportCallback() {
                    @Override
                    public void onResult(int exportResult, Exception exception) {
                        TrackUtils.discardMessage("ExportService deleteTrack handle " + exportResult + " " + (exception == null ? "" : exception.toString()));
                        finished = true;
                        synchronized (lock) {
                            lock.notify();
                        }
                        if (exportResult != 0) {
                            TrackUtils.showToast(trackManager.appContext.getString(R.string.FailedToDeleteTrack));
                        }
                    }
                });
                synchronized (lock) {
                    while (!finished) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // no op
                        }
                    }
                }
                break;
            case "currentPoint":
                {
                    final TrackPoint point = (TrackPoint) intent.getSerializableExtra("point");
                    // Unlike the other commands, a failure here shows no toast.
                    trackManager.exporter.sendCurrentPoint(point, new TrackExporter.ExportCallback() {
                        @Override
                        public void onResult(int exportResult, Exception exception) {
                            TrackUtils.discardMessage("ExportService currentPoint handle " + exportResult + " " + (exception == null ? "" : exception.toString()));
                            finished = true;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                }
                synchronized (lock) {
                    while (!finished) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                break;
        }
    }
}
