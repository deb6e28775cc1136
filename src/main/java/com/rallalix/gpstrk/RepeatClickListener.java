/*
 * Turns a held touch into repeated clicks. A press clicks at once and schedules a repeater on a
 * handler after the initial delay. The repeater then reposts itself every interval until release
 * or cancel removes it. The pressed view is the state shared between onTouch and the repeater.
 */
package com.rallalix.gpstrk;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class RepeatClickListener implements View.OnTouchListener {

    private final int interval;
    private final View.OnClickListener listener;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the listener, and repeats run there.
     */
    private Handler handler = new Handler();
    private int delay;
    private View pressedView;

    public RepeatClickListener(int delay, int interval, View.OnClickListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null runnable");
        }
        if (delay < 0 || interval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.delay = delay;
        this.interval = interval;
        this.listener = listener;
    }

    private Runnable repeater = new Runnable() {

        @Override
        public void run() {
            // Reposts before clicking, so the next repeat is already queued at the interval while
            // this click runs.
            handler.postDelayed(this, interval);
            listener.onClick(pressedView);
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Drop any repeat still pending
                handler.removeCallbacks(repeater);

                handler.postDelayed(repeater, delay);
                pressedView = view;
                pressedView.setPressed(true);

                // The first click fires on the press itself, before any delay; e.g. delay 500 and
                // interval 100 give clicks at 0, 500, 600, 700 ms and so on.
                listener.onClick(view);

                return true;
            }

            // Moves return false and leave the pending repeat running.
            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Removing the repeater ends the chain, because each run continues only by
                // reposting itself.
                handler.removeCallbacks(repeater);
                pressedView.setPressed(false);
                pressedView = null;

                return true;
            }
        }

        return false;
    }
}
