// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): builds marker styles.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder {
    private float size = 20;
    private android.graphics.Bitmap bitmap;

    public void setSize(float size) {
        this.size = size;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap.bitmap;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(size, bitmap);
    }
}
