/*
 * Plain AppCompatTextView subclass with no behaviour of its own; its three constructors only pass
 * their arguments through, so it takes whatever font and style the app applies to text views.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the app's texts. Its font is the one App sets through Calligraphy for every text view
 * (the Persian-digit variant when the language is "fa").
 */
public class PersianTextView extends AppCompatTextView {

    public PersianTextView(Context context) {
        super(context);
    }

    public PersianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersianTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
