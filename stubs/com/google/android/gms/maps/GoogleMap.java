// Stand-in for Google Maps' GoogleMap (see SupportMapFragment): keeps the markers, the camera
// and the listeners; an info window is the adapter's view, measured and laid out.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    final MapSurface surface;
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    OnMapLongClickListener longClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    Marker shownMarker;
    View shownWindow;

    GoogleMap(MapSurface surface) {
        this.surface = surface;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        shownMarker = null;
        surface.invalidate();
    }

    /**
     * Ignored here; the real map shifts its camera centre and controls inward by the padding.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Ignored here; the real map shows its my-location layer and needs the location permission for
     * it.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map moves the camera there in an animation.
        target = update.target;
        zoom = update.zoom;
        surface.invalidate();
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /** Called by Marker. */
    public void remove(Marker marker) {
        markers.remove(marker);
        if (shownMarker == marker) {
            shownMarker = null;
        }
    }

    /** Called by Marker. */
    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }

    /** Called by Marker: opens its info window, as the renderer would lay it out. */
    public void showInfoWindow(Marker marker) {
        if (infoWindowAdapter == null || !markers.contains(marker)) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            shownMarker = marker;
            shownWindow = window;
            surface.invalidate();
        }
    }
}
