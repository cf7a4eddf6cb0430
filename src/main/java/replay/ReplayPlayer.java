/*
 * Process-wide singleton that animates a device's route on a Neshan MapView. startReplay stores
 * the map and points, then step runs on the main-looper Handler, moving one point per delay and
 * redrawing through show until the last point sets finished. pause, beginSeek and the finish each
 * stop the loop through a flag that schedule checks before posting, and resume, endSeek and
 * restart clear one and post again. release drops the map, so a late step returns at once.
 */
package replay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.project.xenotictracker.model.ReplayModel;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a replay on the Neshan map: the trail is drawn up to the current point and a marker with the device
 * icon steps along it on the main looper, one point per step delay.
 */
public class ReplayPlayer {

    public interface PlaybackListener {
        void onFinished();

        void onTick();
    }

    /**
     * Milliseconds between steps when no speed is set, and again after release.
     */
    private static final int DEFAULT_DELAY = 200;
    private static ReplayPlayer instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so removeCallbacks(step) cancels exactly the pending step.
     */
    private final Runnable step = this::step;
    private MapView map;
    private List<LatLng> trail = new ArrayList<>();
    private Marker marker;
    private Polyline line;
    private LineStyleBuilder lineStyle;
    private PlaybackListener listener;
    private int index, delay = DEFAULT_DELAY;
    private boolean paused, seeking, finished;

    /**
     * The context is not used. The first call creates the instance, and later screens share it,
     * including its speed and listener.
     */
    public static ReplayPlayer getInstance(Context context) {
        if (instance == null) instance = new ReplayPlayer();
        return instance;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void startReplay(MapView map, List<LatLng> trail, List<ReplayModel> models, Bitmap icon, int argbColour) {
        handler.removeCallbacks(step);
        this.map = map;
        // Copies the points. trail.get(0) below requires at least one point.
        this.trail = new ArrayList<>(trail);
        lineStyle = new LineStyleBuilder();
        lineStyle.setColor(new Color(argbColour));
        lineStyle.setWidth(4);
        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setSize(30);
        if (icon != null) markerStyle.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(icon));
        marker = new Marker(this.trail.get(0), markerStyle.buildStyle());
        // A new replay clears any paused, seeking or finished state left from the previous one.
        paused = seeking = finished = false;
        show(0);
        schedule();
    }

    /** Step delay in ms; it applies from the next step. */
    public void setSpeed(int stepDelayMs) {
        delay = stepDelayMs;
    }

    public void seekTo(int index) {
        finished = false;
        // Clamps to the trail: with 50 points, seekTo(80) shows point 49 and seekTo(-3) point 0.
        // It needs a started replay, and it redraws without scheduling.
        show(Math.max(0, Math.min(index, trail.size() - 1)));
    }

    public void beginSeek() {
        seeking = true;
        handler.removeCallbacks(step);
    }

    public void endSeek() {
        seeking = false;
        schedule();
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(step);
    }

    public void resume() {
        paused = false;
        schedule();
    }

    /** Rewinds to point 0 and plays from there (the caller shows the running state). */
    public void restart() {
        // Unlike resume, this also clears finished, so a replay that reached its end can run
        // again.
        paused = finished = false;
        handler.removeCallbacks(step);
        if (map == null) return;
        show(0);
        schedule();
    }

    public void markFinished() {
        // Stops scheduling until seekTo, restart or startReplay clears the flag.
        finished = true;
    }

    /** Releases the map and listener; the next screen starts at the default speed. */
    public void release() {
        handler.removeCallbacks(step);
        delay = DEFAULT_DELAY;
        if (map != null && line != null) map.removePolyline(line);
        map = null;
        listener = null;
    }

    private void schedule() {
        handler.removeCallbacks(step);
        // A step is posted only with a map and all three flags clear; a delay from setSpeed takes
        // effect on this post.
        if (map != null && !paused && !seeking && !finished) handler.postDelayed(step, delay);
    }

    private void step() {
        if (map == null) return;
        // At the last point, for example index 49 of 50, the loop ends. finished is set, and
        // onFinished fires instead of another schedule.
        if (index + 1 >= trail.size()) {
            finished = true;
            if (listener != null) listener.onFinished();
            return;
        }
        show(index + 1);
        if (listener != null) listener.onTick();
        schedule();
    }

    /** Draws the trail up to point i and puts the marker there; the marker is added again if the map lost it. */
    private void show(int i) {
        index = i;
        if (line != null) map.removePolyline(line);
        // The line is rebuilt from points 0 to i on each step rather than extended. The subList is
        // copied, so the polyline holds no view into trail.
        line = new Polyline(new ArrayList<>(trail.subList(0, i + 1)), lineStyle.buildStyle());
        map.addPolyline(line);
        marker.setLatLng(trail.get(i));
        map.addMarker(marker);
    }
}
