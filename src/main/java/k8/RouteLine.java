/*
 * Holds one trail's line style and its growing list of points. addPoints appends new fixes to the
 * end.
 */
package k8;

import com.carto.styles.LineStyleBuilder;

import org.neshan.common.model.LatLng;

import java.util.ArrayList;

/** One device's trail on the Neshan routing map: its line style and its points so far. */
public class RouteLine {

    private final LineStyleBuilder styleBuilder;
    private final ArrayList<LatLng> points;

    public RouteLine(LineStyleBuilder styleBuilder, ArrayList<LatLng> points) {
        this.styleBuilder = styleBuilder;
        // Copies the given list, so later changes to the caller's list leave this trail alone.
        // getPoints, however, hands out the live internal list.
        this.points = new ArrayList<>(points);
    }

    public void addPoints(ArrayList<LatLng> more) {
        points.addAll(more);
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public LineStyleBuilder getStyleBuilder() {
        return styleBuilder;
    }
}
