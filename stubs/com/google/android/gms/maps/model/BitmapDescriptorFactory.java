// Stand-in for Google Maps' BitmapDescriptorFactory (see SupportMapFragment).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works before any map is set up, unlike Google Maps.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
