/*
 * Robolectric tests that drive the app's widgets as a user and the layout system would:
 * SmoothCheckBox through dispatched touch events, AutoScaleTextView by measuring it at a fixed
 * width, and RetryDialog and the DialogUtils popup by clicking views found in their trees. touch
 * and tap build MotionEvents and then run the main looper, so posted work and listener callbacks
 * have finished before a test asserts. withText finds a view by its visible text. Native graphics
 * mode gives real font metrics, so the measured text widths mean something.
 */
package com.project.xenotictracker.widget;

import com.project.xenotictracker.R;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.project.xenotictracker.view.fragment.RetryDialog;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsViewsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh activity;
     * setup() takes it through create, start and resume so content views can be laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A tap is a down and an up at the same point. Idling the main looper afterwards runs any
     * click or animation work the view posted, so listeners have already fired when the caller
     * checks them.
     */
    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly;
     * it returns null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void checkBoxTogglesOnTapWhileEnabledAndTellsOnlyChanges() {
        SmoothCheckBox box = new SmoothCheckBox(activity);
        // The box is 60×60 px so that taps at (30, 30) land in its middle; idling lets layout
        // happen before the first touch.
        activity.setContentView(box, new FrameLayout.LayoutParams(60, 60));
        ShadowLooper.idleMainLooper();
        List<Boolean> heard = new ArrayList<>();
        box.setOnCheckedChangeListener((b, checked) -> heard.add(checked));
        // The listener records every change it is told of, so after one tap heard is exactly
        // [true].
        box.setChecked(false);
        tap(box, 30, 30);
        assertEquals(Arrays.asList(true), heard);
        // The tap has already checked the box, so this call changes nothing and must add no entry;
        // the tap while disabled must then leave it checked and silent.
        box.setChecked(true);
        box.setEnabled(false);
        tap(box, 30, 30);
        assertTrue(box.isChecked());
        assertEquals(Arrays.asList(true), heard);
    }

    @Test
    public void autoScaleTextFitsItsWidthAndGrowsBackToTheSetSize() {
        AutoScaleTextView view = new AutoScaleTextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("A rather long device name");
        view.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertTrue(view.getTextSize() < 40);
        assertTrue(view.getPaint().measureText("A rather long device name") <= 150);
        view.setText("Car");
        view.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        // A delta of 0 means the short text must get back exactly the size that was set, not
        // something close to it.
        assertEquals(40, view.getTextSize(), 0);
    }

    @Test
    public void retryDialogRetriesFromItsErrorState() {
        RetryDialog dialog = new RetryDialog(activity);
        List<String> retries = new ArrayList<>();
        dialog.setRetryListener(() -> retries.add("retry"));
        dialog.show();
        String retryText = activity.getString(R.string.no_data_retry);
        // The retry view is found by its string resource text; it stays hidden until showError is
        // called.
        View retry = withText(dialog.getWindow().getDecorView(), retryText);
        assertEquals(View.GONE, retry.getVisibility());
        dialog.showError();
        assertEquals(View.VISIBLE, retry.getVisibility());
        // performClick runs the click listener synchronously, so no looper idle is needed before
        // checking retries.
        retry.performClick();
        assertEquals(Arrays.asList("retry"), retries);
    }

    @Test
    public void popupCloseButtonOnlyDismissesIt() {
        // DialogUtils needs a FragmentManager, so this test builds a FragmentActivity instead of
        // using the plain activity field.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StringBuilder heard = new StringBuilder();
        DialogUtils.showConfigDialog(host.getSupportFragmentManager(), null, "Title", "Text", "", "Yes", "No", true, false, new DialogActionListener() {
            public void onShown() { heard.append("shown "); }
            public void onClosed() { heard.append("closed "); }
            public void onRejected() { heard.append("rejected "); }
            public void onConfirmed() { heard.append("confirmed "); }
        });
        // Advancing the looper clock by one second lets the fragment transaction and any delayed
        // callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Whatever fired while the popup was shown is captured here, so the final assertion checks
        // only what the close button adds: exactly "closed ", with no rejected or confirmed.
        String shown = heard.toString();
        DialogUtils.lastDialog.getView().findViewById(R.id.popup_closeButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(shown + "closed ", heard.toString());
    }
}
