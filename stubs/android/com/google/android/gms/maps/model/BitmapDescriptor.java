// Stand-in for Google Play services Maps (not available on this host): a marker image, a resource decoded when
// first drawn or a bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final int resource;
    private Bitmap bitmap;

    BitmapDescriptor(int resource, Bitmap bitmap) {
        this.resource = resource;
        this.bitmap = bitmap;
    }

    Bitmap get(Resources resources) {
        if (bitmap == null) bitmap = BitmapFactory.decodeResource(resources, resource);
        return bitmap;
    }
}
