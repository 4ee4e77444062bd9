// Stand-in for Google Maps' BitmapDescriptor (see SupportMapFragment): a marker's picture, or
// none for the default pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
