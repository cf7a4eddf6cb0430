// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): an ARGB colour.
package com.carto.graphics;

public class Color {
    public final int argb;

    public Color(long argb) {
        this.argb = (int) argb;
    }
}
