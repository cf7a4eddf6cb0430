// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): a line's colour and width (dp).
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyle {
    public final Color color;
    public final float width;

    LineStyle(Color color, float width) {
        this.color = color;
        this.width = width;
    }
}
