/*
 * Turns off swiping by declining every touch event: it neither takes gestures from its children
 * nor handles touches itself, so pages change only when code calls setCurrentItem.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the start pages. Swiping is off: the pages change only through their buttons
 * (setCurrentItem), so no step of sign-in or sign-up is skipped. Touches still reach the pages.
 * ViewPager has no (Context, AttributeSet, int) constructor to pass a style to.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves every gesture with the child pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the pager itself are not consumed, so no drag ever starts.
        return false;
    }
}
