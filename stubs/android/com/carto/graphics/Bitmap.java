// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): an image, over an Android bitmap.
package com.carto.graphics;

public class Bitmap {
    public final android.graphics.Bitmap bitmap;

    public Bitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
