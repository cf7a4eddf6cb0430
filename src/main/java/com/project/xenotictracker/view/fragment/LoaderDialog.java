/*
 * A modal dialog that switches between a loading state and an error state. onCreate inflates the
 * layout, binds the five views and wires the two buttons. After that, showLoading and showError
 * toggle which views are visible and which message is shown. Exit dismisses the dialog, and retry
 * is passed to the RetryListener that the caller set.
 */
package com.project.xenotictracker.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.project.xenotictracker.R;

/**
 * Dialog that shows a progress indicator while loading and offers retry and exit buttons on failure.
 */

public class LoaderDialog extends Dialog {
    private TextView retryButton, exitButton, describeText;
    private RetryListener retryListener;
    private ProgressBar progressBar;
    private ImageView infoImage;

    public LoaderDialog(Context context) {
        super(context);


    }


    /**
     * The view fields are only assigned in onCreate, which Dialog runs on the first show or
     * create. Calling this or showLoading before then throws NullPointerException.
     */
    public void showError() {
        this.infoImage.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.describeText.setText(R.string.check_internet_try_again);
        this.retryButton.setVisibility(View.VISIBLE);
        this.exitButton.setVisibility(View.VISIBLE);
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void create() {
        super.create();
    }

    public void showLoading() {
        this.infoImage.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.describeText.setText(R.string.receivin_information_please_wait);
        this.retryButton.setVisibility(View.GONE);
        this.exitButton.setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loder_dialog);
        retryButton = findViewById(R.id.tv_again);
        exitButton = findViewById(R.id.tv_exit);
        describeText = findViewById(R.id.tv_describe);
        progressBar = findViewById(R.id.progressBar2);
        infoImage = findViewById(R.id.img_info);
        // Together with setCancelable(false), the back key and outside taps cannot close the
        // dialog. Only the exit button or code calling dismiss closes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, retry does nothing. Even with one, this class does not switch
                // back to the loading state itself, so the listener must call showLoading if it
                // wants that.
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void show() {
        super.show();
    }


    public interface RetryListener {
        void onRetry();
    }
}
