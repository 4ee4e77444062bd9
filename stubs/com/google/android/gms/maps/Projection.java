// Stand-in for Google Maps' Projection (see SupportMapFragment): a flat projection centred on the
// camera's target, 256 pixels for the whole world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Latitude maps linearly to pixels in this stub, unlike Google Maps, whose Mercator projection
 * stretches it away from the equator.
 */
public class Projection {

    private final GoogleMap map;
    private final double pixelsPerDegree;

    Projection(GoogleMap map) {
        this.map = map;
        this.pixelsPerDegree = 256 * Math.pow(2, map.zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(map.surface.getWidth() / 2.0 + (location.longitude - map.target.longitude) * pixelsPerDegree),
                (int) Math.round(map.surface.getHeight() / 2.0 - (location.latitude - map.target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(
                map.target.latitude - (point.y - map.surface.getHeight() / 2.0) / pixelsPerDegree,
                map.target.longitude + (point.x - map.surface.getWidth() / 2.0) / pixelsPerDegree);
    }
}
