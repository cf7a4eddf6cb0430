// Stand-in helper shared by the Google Maps and Neshan map stand-ins: a shape kept and drawn by a MapCanvas.
package standin;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class Shape {
    protected MapCanvas map;
    /** Where a marker was last drawn, for taps and its info window. */
    protected RectF bounds;
    final boolean top;

    protected Shape(boolean marker) {
        top = marker;
    }

    protected abstract void draw(Canvas c, MapCanvas m);

    protected void changed() {
        if (map != null) map.invalidate();
    }

    protected boolean shown() {
        return map != null && map.shown == this;
    }

    public void remove() {
        if (map != null) map.remove(this);
    }
}
