/*
 * Gives the subclass screens one helper that replaces whatever fragment sits in content_frame.
 * Each subclass layout must contain that container.
 */
package com.project.xenotictracker.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.project.xenotictracker.R;

/** Base of the app's screens: swaps the fragments shown in the screen's content_frame. */
public class BaseActivity extends AppCompatActivity {

    /** Shows the fragment in content_frame under the tag, optionally animated and on the back stack. */
    public void showFragment(boolean animate, Fragment fragment, Bundle args, boolean addToBackStack, int mode, String tag) {
        if (args != null) fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.content_frame, fragment, tag);
        // The tag also names the back-stack entry, so popping by that name returns to the state
        // before this fragment was shown.
        if (addToBackStack) transaction.addToBackStack(tag);
        // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, but such a
        // change can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }
}
