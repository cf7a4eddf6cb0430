/*
 * Runs a dialog that takes a verification code tied to an old and a new phone number. Creating the
 * view binds the controls and starts a 90-second countdown on a java.util.Timer, whose ticks
 * redraw the label on the UI thread. It also starts the Play services SMS retriever and subscribes
 * to SMS text from RxBus to fill the code in. When the countdown ends or a code is filled in, the
 * resend link replaces the timer; a resend posts both encrypted numbers and, on a 200, restarts
 * the countdown. Sending broadcasts the code locally and closes the dialog, so setPhones must come
 * before the dialog is shown.
 */
package com.project.xenotictracker.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.rey.material.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import api.ApiClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bus.RxBus;

import network.SmsWatcher;
import network.ResponseErrorHandler;

import io.reactivex.Observer;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import io.reactivex.disposables.Disposable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnSuccessListener;

public class ActiveCodeDialog extends BaseDialogFragment {

  /**
   * Shown only while a resend request is in flight; both callbacks of that request hide it again.
   */
  private RelativeLayout loadingPanel;
  /**
   * Each dialog counts down from 90. A 200 response to a resend sets it back to 90.
   */
  private int remainingSeconds = 90;
  /**
   * Encrypts both phone numbers for the resend call and is used for nothing else here.
   */
  private GtcTracker tracker = new GtcTracker();
  private String newPhone;
  private String oldPhone;
  private View rootView;
  private boolean timerFinished = false;
  private PersianTextView resendView;
  private PersianTextView timerView;
  /**
   * The current countdown task: each restart replaces it and stopTimer cancels it, so stopTimer
   * must not run before one has been scheduled.
   */
  private TimerTask timerTask;
  /**
   * Handed over in onSubscribe and disposed in onDestroy.
   */
  private Disposable smsSubscription;
  private Timer timer;
  /**
   * Set by setPhones and used only as the context for the local broadcast of the code.
   */
  private Context context;
  private Button sendButton;
  private EditText codeInput;

  private void bindViews(View rootView) {
    resendView = rootView.findViewById(R.id.tv_resend);
    timerView = rootView.findViewById(R.id.tv_timer);
    codeInput = rootView.findViewById(R.id.et_code);
    sendButton = rootView.findViewById(R.id.btn_send_save);
    loadingPanel = rootView.findViewById(R.id.loadingPanel);

    resendView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resendView.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        requestResend();
      }
    });

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Six or more characters are sent. An SMS fill of four or five digits passes the SMS rule
        // below but still fails this one, and any shorter input, empty included, only shows the
        // verification_code toast.
        if (codeInput.getText() != null && codeInput.getText().toString().length() >= 6) {
          sendCode(context, codeInput.getText().toString());
          // The dialog closes right after broadcasting and does not wait for whoever receives the
          // code.
          dismiss();
        } else {
          if (codeInput.getText() != null && codeInput.getText().toString().length() >= 1
              && codeInput.getText().toString().length() <= 5) {
            ToastUtils.showToast(getActivity(),
                getString(R.string.verification_code));
          } else {
            ToastUtils.showToast(getActivity(),
                getString(R.string.verification_code));
          }
        }
      }
    });
  }

  /**
   * Any exception from the animation is printed and ignored, so a failed bounce never blocks the
   * dialog.
   */
  private void playBounceIn() {
    try {
      YoYo.with(Techniques.BounceInUp).playOn(rootView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.dialog_activecode_profile, container);
    if (isAdded()) {
      try {
        bindViews(rootView);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Posted so the bounce starts after the view is laid out.
    rootView.post(() -> playBounceIn());
    codeInput.setText("");
    // Starts the first countdown from the field's starting value of 90.
    restartTimer();
    new SmsWatcher(getContext());
    // Starts the Play services SMS retriever. Both listeners below are empty, so a failed start
    // leaves manual typing as the only way in.
    Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();
    // Listen for success/failure of the start task.
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {

      }
    });

    // Each RxBus item is cast to String, so the bus must carry only message text here.
    RxBus.getInstance().observeSms()
        .subscribe(new Observer<Object>() {
          @Override
          public void onSubscribe(Disposable d) {
            smsSubscription = d;
          }

          @Override
          public void onNext(Object data) {
            String smsCode = (String) data;
            // Take the first run of at least four digits in the message as the code
            String[] nums = smsCode.replaceAll("\\s", "")
                .split("(?<=\\D)(?=\\d)");
            for (String strNum : nums) {
              String onlyNum = strNum.replaceAll("[^0-9]", "");
              if (onlyNum.length() >= 4) {
                codeInput.setText(onlyNum);
                // A filled code ends the countdown early, which shows the resend link in place of
                // the timer.
                stopTimer();
                break;
              }
            }
          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onComplete() {
          }
        });
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops SMS items from writing into the views of a destroyed dialog.
    smsSubscription.dispose();
    stopTimer();
  }

  @Override
  public void onStop() {
    // Leaving the screen stops the countdown and closes the dialog, so it never survives going to
    // the background. The host has saved its state by then, so the closing allows state loss.
    super.onStop();
    stopTimer();
    dismissAllowingStateLoss();
  }

  private void sendCode(Context context, String code) {
    // The action string and the "code" extra are the contract with the receiver; only receivers
    // registered with LocalBroadcastManager for this action in the same process get it.
    Intent intent = new Intent("ACTIVITY_CODE_EDIT_PROFILE");
    intent.putExtra("code", code);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  private void startCountdown() {
    try {
      // The task runs on the Timer's background thread, so its body is posted to the UI thread,
      // where it reads and decrements the shared count and updates the label.
      timerTask = new TimerTask() {
        @Override
        public void run() {
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              timerFinished = false;
              // While a minute remains, the label uses the value before the decrement; once
              // minutes is 0 it uses the value after it. So 90 shows 01:30, 60 shows 01:00, 59
              // shows 00:58, 10 shows 00:09, and 0 drops to -1 and stops the timer.
              int seconds = remainingSeconds % 60;
              int minutes = remainingSeconds / 60;
              remainingSeconds--;
              if (minutes == 0) {
                if (remainingSeconds >= 10) {
                  timerView.setText("00" + ":" + String.valueOf(remainingSeconds));
                } else if (remainingSeconds >= 0) {
                  timerView.setText("00" + ":" + String.valueOf("0" + remainingSeconds));
                } else if (remainingSeconds < 0) {
                  stopTimer();
                }
              } else {
                if (seconds >= 10) {
                  // With a start of 90 the minutes part can only be 0 or 1, so the minute digits
                  // are fixed at 01.
                  timerView.setText("01" + ":" + String.valueOf(seconds));
                } else {
                  timerView.setText("01" + ":" + String.valueOf("0" + seconds));
                }
              }
            }
          });
        }
      };
      // The first tick runs at once, then one follows every 1000 ms.
      timer.schedule(timerTask, 0, 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Cancels the previous task so that only one task decrements remainingSeconds, then schedules a
   * new one on a fresh Timer.
   */
  private void restartTimer() {
    // Cancel any previous countdown task before starting a new one
    try {
      timer = new Timer();
      if (timerTask != null) {
        timerTask.cancel();
        timerTask = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    timer = new Timer();
    startCountdown();
  }

  private void stopTimer() {
    // Runs on the UI thread because it changes views: it hides the countdown, shows the resend
    // link, drops the Timer reference and cancels the current task.
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        timerFinished = true;
        timerView.setVisibility(View.GONE);
        resendView.setVisibility(View.VISIBLE);
        timer = null;
        timerTask.cancel();
      }
    });
  }

  private void requestResend() {
    // Both phones go through tracker.encrypt, so setPhones must be called first.
    ApiClient.getInstance()
        .resendProfileActivation(tracker.encrypt(oldPhone),
            tracker.encrypt(newPhone))
        .enqueue(new Callback<Void>() {
          @Override
          public void onFailure(Call<Void> call, Throwable throwable) {
            // A failed request puts the resend link back so the user can try again.
            resendView.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
          }

          @Override
          public void onResponse(Call<Void> call, Response<Void> response) {
            try {
              // Only a 200 resets the count to 90 and restarts the countdown. A 204 or any other
              // code offers the resend link again, and codes other than 204 go to the shared
              // error handler.
              resendView.setVisibility(View.VISIBLE);
              loadingPanel.setVisibility(View.GONE);
              if (response.code() == 200) {
                loadingPanel.setVisibility(View.GONE);
                remainingSeconds = 90;
                timerView.setVisibility(View.VISIBLE);
                resendView.setVisibility(View.GONE);
                restartTimer();
              } else if (response.code() == 204) {
              } else {
                ResponseErrorHandler.handleError(response, getActivity());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
  }

  /**
   * Must be called before the dialog is shown: the phones feed the resend call and the context
   * feeds the code broadcast.
   */
  public void setPhones(String oldPhone, String newPhone, Context context) {
    this.context = context;
    this.oldPhone = oldPhone;
    this.newPhone = newPhone;
  }

}
