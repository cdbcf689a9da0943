// Stand-in for Google Maps' MapView (play-services-maps, not served here; a renderer is not
// rebuilt): a plain coloured area. A tap on it is a map tap at a point offset from the camera
// target, a fixed number of degrees per pixel.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    static final double DEGREES_PER_PIXEL = 0.0001;

    GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF6B8E5A);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    public void onDestroy() {
        map = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map != null && map.mapClickListener != null) {
            LatLng center = map.cameraTarget;
            // Uses fixed degrees per pixel rather than the library's zoom-dependent projection: a
            // tap 100 px below the centre lands 0.01 degrees south.
            map.mapClickListener.onMapClick(new LatLng(
                    center.latitude - (event.getY() - getHeight() / 2.0) * DEGREES_PER_PIXEL,
                    center.longitude + (event.getX() - getWidth() / 2.0) * DEGREES_PER_PIXEL));
        }
        return true;
    }
}
