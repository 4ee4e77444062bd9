// Stand-in for the surface that Google Maps draws on (see SupportMapFragment). It draws no
// tiles; it keeps and draws the map's markers and open info window, turns a long press into the map's
// long click at that point and a tap on a marker into that marker's info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapSurface extends View {

    final GoogleMap map = new GoogleMap(this);
    private final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    MapSurface(Context context) {
        super(context);
        setBackgroundColor(0xFFE5E3DF);
        pin.setColor(0xFFD32F2F);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Opens the hit marker's window but, unlike Google Maps, neither moves the camera
                // to that marker nor closes an open window when the tap misses every marker.
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null) {
                    marker.showInfoWindow();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(map.getProjection()
                            .fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
            }
        });
    }

    /** Draws each marker above its point (the default pin is a red disc) and the open info window
     * centred above its marker, as high as the default pin and the window frame's tail (59 dp). */
    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            } else {
                canvas.drawCircle(p.x, p.y - 10 * dp, 10 * dp, pin);
            }
        }
        View window = getInfoWindow();
        if (window != null) {
            Point p = map.getProjection().toScreenLocation(map.shownMarker.getPosition());
            canvas.save();
            canvas.translate(p.x - window.getWidth() / 2f, p.y - window.getHeight() - 59 * dp);
            window.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    /** The markers on the map now. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(map.markers);
    }

    /** The info window open now, or null. */
    public View getInfoWindow() {
        return map.shownMarker == null ? null : map.shownWindow;
    }

    private Marker markerAt(float x, float y) {
        // Hit-tests by distance from the anchor, within 24 dp, taking the nearest; the real map
        // hit-tests the marker's drawn icon.
        float radius = 24 * getResources().getDisplayMetrics().density;
        Marker nearest = null;
        for (Marker marker : map.markers) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            float d = (float) Math.hypot(p.x - x, p.y - y);
            if (d <= radius) {
                radius = d;
                nearest = marker;
            }
        }
        return nearest;
    }
}
