/*
 * Draws a fixed chevron that points down at rotation 0 and shows the state by rotating the whole
 * view. The constructor starts it at 180, the collapsed state. setExpanded picks 0 or 180 and
 * applies it either at once or with a 200 ms rotation animation.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Arrow of an expandable group row: points down when the group is expanded, up when collapsed. */
public class ExpandableItemIndicator extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public ExpandableItemIndicator(Context context) {
        this(context, null);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default; without this call the arrow would never be drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF757575);
        setRotation(180);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        float rotation = expanded ? 0 : 180;
        // The running animation is cancelled first, so it cannot finish later and override a
        // direct setRotation.
        animate().cancel();
        if (animate) animate().rotation(rotation).setDuration(200);
        else setRotation(rotation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is a quarter of the shorter side: in a 48 x 48 view s = 12, the stroke is 6, and the V
        // runs from (12, 18) to (24, 30) to (36, 18).
        float w = getWidth(), h = getHeight(), s = Math.min(w, h) / 4;
        paint.setStrokeWidth(s / 2);
        arrow.reset();
        arrow.moveTo(w / 2 - s, h / 2 - s / 2);
        arrow.lineTo(w / 2, h / 2 + s / 2);
        arrow.lineTo(w / 2 + s, h / 2 - s / 2);
        canvas.drawPath(arrow, paint);
    }
}
