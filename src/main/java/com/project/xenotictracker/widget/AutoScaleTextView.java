/*
 * Keeps one-line text inside the view's width by measuring it with a copy of the paint and
 * stepping the size down 1 px at a time before each measure pass. onMeasure always starts from
 * maxTextSize, so text that gets shorter grows back up to the chosen size.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One-line text view that shrinks its text size until the text fits its width. The size set from the
 * layout or by setTextSize is the largest it uses.
 */
public class AutoScaleTextView extends AppCompatTextView {
    private float maxTextSize;

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxLines(1);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels whatever unit was passed, so maxTextSize is always in px.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // UNSPECIFIED gives no width to fit, and a width of zero or less after padding leaves
        // nothing to fit into, so the size is left unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            String text = getText().toString();
            // Trial sizes go to a copy, so the view's own paint is untouched until a size is
            // chosen.
            Paint paint = new Paint(getPaint());
            float size = maxTextSize;
            paint.setTextSize(size);
            // The loop stops at the first size whose text fits, or at 1 px even if it still does
            // not fit.
            while (size > 1 && paint.measureText(text) > width) {
                paint.setTextSize(--size);
            }
            // super.setTextSize is called directly; the override would record the shrunk size as
            // the new maximum.
            if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
