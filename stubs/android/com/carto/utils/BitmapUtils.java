// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): wraps Android bitmaps.
package com.carto.utils;

import com.carto.graphics.Bitmap;

public class BitmapUtils {
    /**
     * The same Android bitmap is only wrapped here, while Carto converts its pixels into a native
     * bitmap.
     */
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        return new Bitmap(bitmap);
    }
}
