// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): a marker's size (dp) and image.
package com.carto.styles;

public class MarkerStyle {
    public final float size;
    public final android.graphics.Bitmap bitmap;

    MarkerStyle(float size, android.graphics.Bitmap bitmap) {
        this.size = size;
        this.bitmap = bitmap;
    }
}
