// Stand-in helper shared by the Google Maps and Neshan map stand-ins (no map SDK on this host): a plain view that
// keeps a camera and shapes and draws them in a Web-Mercator projection of 256-px tiles.
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

public abstract class MapCanvas extends RelativeLayout {
    public static final int DAY = 0xFFEDE9E0, NIGHT = 0xFF263238, SATELLITE = 0xFF35482F;
    public double lat, lng;
    public float zoom = 2;
    public int background = DAY;
    public final float dp;
    final List<Shape> shapes = new ArrayList<>();
    Shape shown;
    private View info;
    private Location fix;
    private float downX, downY, lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LocationCallback me = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            fix = result.getLastLocation();
            invalidate();
            located(fix);
        }
    };

    public MapCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        View controls = new LinearLayout(context);
        controls.setId(1);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(controls, params);
    }

    protected abstract void moved();

    protected abstract void tapped(Shape marker, double lat, double lng);

    protected void located(Location location) {
    }

    protected View infoView(Shape marker) {
        return null;
    }

    public void move(double lat, double lng, float zoom) {
        this.lat = Math.max(-85, Math.min(85, lat));
        this.lng = lng;
        this.zoom = Math.max(2, Math.min(21, zoom));
        invalidate();
        moved();
    }

    private double scale() {
        return 256 * Math.pow(2, zoom);
    }

    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private PointF px(double lat, double lng) {
        return new PointF((float) ((x(lng) - x(this.lng)) * scale() + getWidth() / 2f),
                (float) ((y(lat) - y(this.lat)) * scale() + getHeight() / 2f));
    }

    private double[] at(float px, float py) {
        double wx = x(lng) + (px - getWidth() / 2f) / scale(), wy = y(lat) + (py - getHeight() / 2f) / scale();
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180};
    }

    /** The largest zoom at which the box fits into width x height pixels; the current zoom without a size. */
    public float fit(double south, double west, double north, double east, float width, float height) {
        if (width <= 0 || height <= 0) return zoom;
        double dx = x(east) - x(west), dy = y(south) - y(north);
        if (dx < 0) dx += 1;
        return (float) (Math.log(Math.min(width / dx, height / dy) / 256) / Math.log(2));
    }

    public void add(Shape s) {
        if (shapes.contains(s)) return;
        s.map = this;
        shapes.add(s);
        invalidate();
    }

    public void remove(Shape s) {
        if (!shapes.remove(s)) return;
        s.map = null;
        if (shown == s) show(null);
        invalidate();
    }

    public void clear(Class<? extends Shape> type) {
        for (Shape s : new ArrayList<>(shapes)) if (type.isInstance(s)) remove(s);
    }

    /** Shows the info window of a kept marker, or none. */
    public void show(Shape marker) {
        shown = marker;
        info = marker == null ? null : infoView(marker);
        if (info != null) {
            info.measure(0, 0);
            info.layout(0, 0, info.getMeasuredWidth(), info.getMeasuredHeight());
        }
        invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        FusedLocationProviderClient client = new FusedLocationProviderClient(getContext());
        if (enabled) {
            client.requestLocationUpdates(new LocationRequest().setInterval(1000), me, Looper.getMainLooper());
        } else {
            client.removeLocationUpdates(me);
            fix = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Only a tile grid over a flat colour is drawn, with no map imagery or labels, where
        // Google Maps and the Neshan SDK load real map tiles.
        c.drawColor(background);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x40808080);
        float tile = (float) (scale() / Math.pow(2, Math.floor(zoom)));
        PointF origin = px(85.0511, -180);
        for (float gx = origin.x % tile; gx < getWidth(); gx += tile) c.drawLine(gx, 0, gx, getHeight(), paint);
        for (float gy = origin.y % tile; gy < getHeight(); gy += tile) c.drawLine(0, gy, getWidth(), gy, paint);
        for (int pass = 0; pass < 2; pass++) for (Shape s : shapes) if (s.top == (pass == 1)) s.draw(c, this);
        if (fix != null) {
            PointF p = px(fix.getLatitude(), fix.getLongitude());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            c.drawCircle(p.x, p.y, 9 * dp, paint);
            paint.setColor(0xFF1A73E8);
            c.drawCircle(p.x, p.y, 6 * dp, paint);
        }
        if (info != null && shown.bounds != null) {
            c.save();
            c.translate(shown.bounds.centerX() - info.getWidth() / 2f, shown.bounds.top - info.getHeight());
            info.draw(c);
            c.restore();
        }
    }

    /** Draws a marker bitmap (a red dot without one) standing on the point; returns where it was drawn. */
    public RectF icon(Canvas c, Bitmap b, float width, double lat, double lng, float rotation) {
        PointF p = px(lat, lng);
        float w = b == null ? 16 * dp : width > 0 ? width : b.getWidth(), h = b == null ? w : w * b.getHeight() / b.getWidth();
        RectF r = new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
        c.save();
        c.rotate(rotation, p.x, p.y);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE53935);
        if (b != null) c.drawBitmap(b, null, r, null);
        else c.drawOval(r, paint);
        c.restore();
        return r;
    }

    public <T> void line(Canvas c, int color, float width, List<T> points, ToDoubleFunction<T> lat, ToDoubleFunction<T> lng) {
        Path path = new Path();
        for (T t : points) {
            PointF p = px(lat.applyAsDouble(t), lng.applyAsDouble(t));
            if (path.isEmpty()) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        c.drawPath(path, paint);
    }

    public void circle(Canvas c, double lat, double lng, double metres, int fill, int stroke, float width) {
        PointF p = px(lat, lng);
        float r = (float) (metres * scale() / (40075016.686 * Math.cos(Math.toRadians(lat))));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        c.drawCircle(p.x, p.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(stroke);
        c.drawCircle(p.x, p.y, r, paint);
    }

    /** A drag pans the camera; a tap hits the topmost marker under it, else the map at that point. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only one-finger drags and taps are handled, with no pinch or double-tap zoom as in
        // Google Maps.
        float ex = e.getX(), ey = e.getY();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ex;
            downY = lastY = ey;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            double[] to = at(getWidth() / 2f - (ex - lastX), getHeight() / 2f - (ey - lastY));
            lastX = ex;
            lastY = ey;
            move(to[0], to[1], zoom);
        } else if (e.getAction() == MotionEvent.ACTION_UP && Math.hypot(ex - downX, ey - downY) < 10 * dp) {
            Shape hit = null;
            for (Shape s : shapes) if (s.bounds != null && s.bounds.contains(ex, ey)) hit = s;
            double[] p = at(ex, ey);
            tapped(hit, p[0], p[1]);
        }
        return true;
    }
}
