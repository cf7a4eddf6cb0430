// Stand-in for the Carto mobile SDK under the Neshan map SDK (not served here): builds line styles.
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyleBuilder {
    private Color color = new Color(0xFF000000L);
    private float width = 12, stretchFactor = 1;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    /**
     * The stretch factor that was set is ignored here, while Carto's builder applies it to the
     * line.
     */
    public LineStyle buildStyle() {
        return new LineStyle(color, width);
    }
}
