package com.project.xenotictracker.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class WidgetsDialogsTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private final DialogActionListener listener = new DialogActionListener() {
        public void onShown() { calls.add("close"); }
        public void onAccepted() { calls.add("dismissed"); }
        public void onRejected() { calls.add("right"); }
        public void onDismissed() { calls.add("left"); }
    };

    /** A two-button popup (logout / delete-account confirms): the left "yes" button, then the dismissal. */
    @Test
    public void popupLeftButtonReportsItselfThenTheDismissal() {
        PopupMessageDialog popup = new PopupMessageDialog();
        popup.configure(null, "Log out", "Sure?", "Yes", "No", true, false, listener);
        popup.show(activity.getSupportFragmentManager(), "popup");
        activity.getSupportFragmentManager().executePendingTransactions();
        View root = popup.getView();
        assertEquals("Sure?", ((TextView) root.findViewById(IdRes.popup_description)).getText().toString());
        assertEquals("No", ((TextView) root.findViewById(IdRes.popup_rightButton)).getText().toString());
        root.findViewById(IdRes.popup_leftButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("left", "dismissed"), calls);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
    }
}
