/*
 * Stand-in for the Google Maps API's SupportMapFragment (the map renderer lives in Google Play
 * services, which can't run here): its view draws the GoogleMap's state and passes taps to it, and
 * getMapAsync hands the map over on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    final List<OnMapReadyCallback> pending = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext().getApplicationContext());
        map.view = new MapSurface(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No checks here, unlike the real method, which throws when called off the main thread or
        // given a null callback.
        pending.add(callback);
        if (getView() != null) deliver();
    }

    void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pending.isEmpty()) pending.remove(0).onMapReady(map);
            }
        });
    }

    static final class MapSurface extends View {
        final GoogleMap map;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (0 < w && 0 < h) map.laidOut();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a finger lift counts, as a tap; drags and pinches move nothing in this stub,
            // unlike the real map, which pans and zooms.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                map.tap(event.getX(), event.getY());
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
