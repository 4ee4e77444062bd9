/*
 * Forwarding happens only while all four fields are set and the map reports the marker's window as
 * shown, so init and setMarkerWithInfoWindow must both have run first. Until then, and after the
 * window closes, every touch goes straight to the map. The info window view never sits in this
 * layout's own tree; each event is copied, moved into the window's coordinates and dispatched to
 * it directly. The map gets the event only when the window does not consume it.
 */
package com.bravator.fragment;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map. The map draws an info window as a picture, so while one is open this
 * layout hands the touches on it to the window's own views, shifted to where the window stands.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    /**
     * Distance in pixels from the marker's anchor to the bottom of its info window.
     */
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // The window is centred above the marker, its bottom bottomOffsetPixels above it.
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            // The caller's event is left untouched for the map, while the shifted copy goes to the
            // window; recycle hands the copy back to the event pool once it has been dispatched.
            MotionEvent copyEv = MotionEvent.obtain(ev);
            // Example: marker anchor at (300, 500), window 200×100, offset 50; a touch at (250,
            // 400) becomes (250 − 300 + 100, 400 − 500 + 100 + 50) = (50, 50), which is inside the
            // window.
            copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2),
                    -point.y + infoWindow.getHeight() + bottomOffsetPixels);
            ret = infoWindow.dispatchTouchEvent(copyEv);
            copyEv.recycle();
        }
        // Short-circuit: once the window consumes the event the map never sees it, so a tap on an
        // icon does not also reach the map.
        return ret || super.dispatchTouchEvent(ev);
    }
}
