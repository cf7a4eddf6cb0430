/*
 * Common parent of the app's dialog fragments. onCreate applies the no-title style with
 * DialogTheme, so every subclass gets the same window setup.
 */
package com.project.xenotictracker.widget.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.R;

/**
 * Base of the app's dialogs: no title, a full-size window with a transparent background; each
 * dialog layout draws its own box on a full-screen root that takes the outside taps.
 */
public class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is built, and onCreate runs before
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }
}
