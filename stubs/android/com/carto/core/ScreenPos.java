// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): a point on the screen.
package com.carto.core;

public class ScreenPos {
    public final float x, y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
