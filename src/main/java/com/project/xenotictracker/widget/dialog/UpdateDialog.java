/*
 * Shows an update message with a confirm button and a button that opens the app store. The forced
 * flag decides whether a tap on the background closes the dialog, while back presses and outside
 * touches never cancel it. forced and the message are saved with the instance state and read back
 * when the view is rebuilt.
 */
package com.project.xenotictracker.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rey.material.widget.Button;

import com.project.xenotictracker.R;

import util.NetworkUtils;

public class UpdateDialog extends BaseDialogFragment {


  /**
   * May be null; confirm then only closes the dialog.
   */
  private ResultCallback callback;
  private String message;
  private Boolean forced = false;

  private void bindViews(View rootView) {
    TextView description = rootView.findViewById(R.id.description);
    Button confirm = rootView.findViewById(R.id.confirm);
    Button storeNavigate = rootView.findViewById(R.id.btn_google_play);
    RelativeLayout popupLayout = rootView.findViewById(R.id.parentAll);
    popupLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A forced dialog ignores background taps, so confirm is its only way out; the store
        // button opens the store without closing it.
        if (!forced) {
          dismiss();
        }
      }
    });
    description.setText(message);
    confirm.setOnClickListener(view -> UpdateDialog.this.onConfirmClick(view));
    storeNavigate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NetworkUtils.openStore(getActivity());
      }
    });
  }

  private void onConfirmClick(View view) {
    if (callback != null) {
      // The result is always the string ok, and the dialog closes whether or not a callback is
      // set.
      callback.onResult("ok");
    }
    dismiss();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // A dialog the system recreates (through the no-argument constructor) takes its flag and
    // message back from the saved state. The callback cannot be saved: the host activity, which
    // keeps the update link, answers in its place.
    if (savedInstanceState != null) {
      forced = savedInstanceState.getBoolean("forced");
      message = savedInstanceState.getString("message");
      if (getActivity() instanceof ResultCallback) callback = (ResultCallback) getActivity();
    }
    if (getDialog() != null) {
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      getDialog().setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);
    }
    View rootView = inflater.inflate(R.layout.dialog_update, container);
    bindViews(rootView);
    return rootView;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys must match the ones read back in onCreateView.
    outState.putBoolean("forced", forced);
    outState.putString("message", message);
  }

  /**
   * Call before the view is created, since bindViews copies the message into the label once.
   */
  public void setMessage(String message, ResultCallback resultCallback) {
    this.callback = resultCallback;
    this.message = message;
  }

  public UpdateDialog(Boolean forced) {
    this.forced = forced;
  }

  /**
   * Used for system recreation; forced stays false until the saved state restores it.
   */
  public UpdateDialog() {
  }
}
