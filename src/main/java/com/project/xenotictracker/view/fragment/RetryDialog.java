/*
 * Builds its layout in code: a vertical box holds a progress bar, an error text and a retry
 * button. showLoading shows only the bar, and showError shows only the other two. The constructor
 * ends in the loading state. Clicking retry calls the registered callback, or does nothing while
 * none is set; the dialog does not switch back to loading on its own.
 */
package com.project.xenotictracker.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.project.xenotictracker.R;

/** Small box that shows a spinner while loading, or an error text with a retry button. */
public class RetryDialog extends Dialog {

    public interface RetryCallback {
        void onRetry();
    }

    private final ProgressBar progress;
    private final TextView error;
    private final Button retry;
    private RetryCallback retryCallback;

    public RetryDialog(Context context) {
        super(context);
        // This must come before setContentView, because window features can no longer be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels: on a screen with density 2.0 this gives 48 px, and the cast
        // drops any fraction.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        box.setBackgroundColor(0xFFFFFFFF);
        progress = new ProgressBar(context);
        error = new TextView(context);
        error.setText(R.string.error_failur_retrofit);
        error.setTextColor(0xFF212121);
        retry = new Button(context);
        retry.setText(R.string.no_data_retry);
        // The callback is read at click time, so a listener set after construction still takes
        // effect.
        retry.setOnClickListener(v -> {
            if (retryCallback != null) retryCallback.onRetry();
        });
        box.addView(progress);
        box.addView(error);
        box.addView(retry);
        setContentView(box);
        showLoading();
    }

    public void showLoading() {
        progress.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    public void showError() {
        progress.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
    }

    public void setRetryListener(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }
}
