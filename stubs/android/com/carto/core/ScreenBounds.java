// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): a box on the screen.
package com.carto.core;

public class ScreenBounds {
    public final ScreenPos min, max;

    public ScreenBounds(ScreenPos min, ScreenPos max) {
        this.min = min;
        this.max = max;
    }
}
