/*
 * Stores the logical state in checked, while progress, from 0 to 1, drives the drawing. setChecked
 * flips the state at once, tells the listener and animates progress toward the new end over 200
 * ms, invalidating on each frame. performClick routes clicks through setChecked, so clicks and
 * calls from code behave the same. onDraw always paints the ring, then the disc and tick scaled
 * and faded by progress.
 */
package com.project.xenotictracker.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round check box: a grey ring when unchecked, a teal disc with a white tick when checked, grown in
 * by a short animation; faded when disabled. A click toggles it.
 */
public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked;
    /**
     * Animation position: 0 when unchecked, 1 when checked; it lags behind checked while the
     * animator runs.
     */
    private float progress;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Changes the state with the animation; the listener hears only a real change. */
    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        // Cancelling keeps two animators from writing progress; the new one starts from the
        // current progress, so a reversal mid-way turns back from where it is.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f).setDuration(200);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
        // The listener runs as soon as the animation starts, not when it ends, and isChecked
        // already returns the new value.
        if (listener != null) listener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The toggle happens before super, so a click listener already sees the new state.
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 24 dp, e.g. 72 px at density 3; resolveSize lets an exact or at-most spec from
        // the parent override or cap it.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
        // 2 px is left for the stroke: in a 72 px view r = 34 and the ring stroke is about 5.7 px.
        float r = Math.min(w, h) / 2 - 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 6);
        paint.setColor(0xFF9E9E9E);
        canvas.drawCircle(cx, cy, r, paint);
        // At rest in the unchecked state only the grey ring is drawn.
        if (progress <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF26A69A);
        canvas.drawCircle(cx, cy, r * progress, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        // setAlpha must follow setColor, which replaces the alpha with the colour's own; the tick
        // keeps the r / 6 stroke width set above.
        paint.setAlpha((int) (255 * progress));
        tick.reset();
        tick.moveTo(cx - r / 2, cy);
        tick.lineTo(cx - r / 8, cy + r * 3 / 8);
        tick.lineTo(cx + r / 2, cy - r / 3);
        canvas.drawPath(tick, paint);
    }
}
