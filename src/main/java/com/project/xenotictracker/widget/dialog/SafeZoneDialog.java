/*
 * Lets the user pick a send method from a spinner, an IN or OUT direction from two radio buttons,
 * and a name, all prefilled from setOptions. bindViews builds the spinner with a hint row ahead of
 * the two real options and maps positions to selectedIndex. It keeps the radio buttons exclusive
 * by having each uncheck the other, then applies the preset values. Send and a tap on the
 * background run the same checks and hand selectedIndex, direction and the name to the callback
 * after a slide-out. The dialog enters with a bounce posted after layout.
 */
package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.project.xenotictracker.App;
import com.project.xenotictracker.widget.ToastUtils;
import com.rey.material.widget.Button;
import com.rey.material.widget.RadioButton;

import java.util.Arrays;
import java.util.List;

import com.project.xenotictracker.R;

import util.AppSettings;

/**
 * Dialog for choosing how a safe zone alert is sent, its direction (IN or OUT) and its name. The
 * result goes to SafeZoneOptionsCallback.onOptionsSelected.
 */
public class SafeZoneDialog extends BaseDialogFragment {

  /**
   * May be null; the dialog then still closes after the slide-out but reports nothing.
   */
  private SafeZoneOptionsCallback listener;
  /**
   * Null until a method is chosen; otherwise 0 or 1, the spinner position minus one, so choosing
   * the third row gives 1. Picking the hint row later leaves the earlier value in place.
   */
  private Integer selectedIndex;
  /**
   * Defaults to IN. setOptions may replace it, and a null or any value but OUT ends up as IN once
   * the view is bound.
   */
  private String direction = "IN";
  private RadioButton in;
  private RadioButton out;
  private EditText name;
  private Spinner sendViaSpinner;
  private Button send;
  private RelativeLayout parent;
  private String safeName;
  private View rootView;

  /**
   * Must be called before the view is created, since bindViews reads these values once to preset
   * the spinner, the radio buttons and the name.
   */
  public void setOptions(SafeZoneOptionsCallback listener, Integer selectedIndex, String direction,
      String name) {
    this.listener = listener;
    this.selectedIndex = selectedIndex;
    this.direction = direction;
    this.safeName = name;
  }

  private void bindViews(View rootView) {
    in = rootView.findViewById(R.id.in);
    out = rootView.findViewById(R.id.out);
    name = rootView.findViewById(R.id.name);
    // Persian and Arabic settings make the name field right-to-left; every other language uses
    // left-to-right.
    if (AppSettings.getLanguage(App.getAppContext()).equals("fa") ||
        AppSettings.getLanguage(App.getAppContext()).equals("ar")) {
      name.setTextDirection(View.TEXT_DIRECTION_RTL);
    } else {
      name.setTextDirection(View.TEXT_DIRECTION_LTR);
    }
    sendViaSpinner = rootView.findViewById(R.id.spinnerTypeSafe);
    send = rootView.findViewById(R.id.send);
    parent = rootView.findViewById(R.id.parent);
    // Row 0 is a hint; rows 1 and 2 are the choices that selectedIndex 0 and 1 stand for.
    List<String> sendViaOptions = Arrays.asList(getString(R.string.send_via), getString(R.string.site), getString(R.string.site_sMS));
    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(getActivity(), R.layout.row_spn, sendViaOptions);
    adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
    sendViaSpinner.setAdapter(adapter);
    sendViaSpinner.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager keyboard = (InputMethodManager) getActivity().
            getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened by the name field; returning false lets the spinner handle the
        // touch and open as usual.
        keyboard.hideSoftInputFromWindow(name.getWindowToken(), 0);
        return false;
      }
    });
    sendViaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first entry is only a hint, so real options start at index 0 after it
        if (position != 0) {
          selectedIndex = position - 1;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other button calls its listener with false, which does nothing, so the
        // two listeners do not loop.
        if (isChecked) {
          out.setChecked(false);
          direction = "IN";
        }
      }
    });
    out.setOnCheckedChangeListener((buttonView, isChecked) -> onDirectionChanged(buttonView, isChecked));


    if (selectedIndex != null) {
      // Adds one to skip the hint row, the reverse of the mapping above; a stored 0 selects row 1.
      sendViaSpinner.setSelection(selectedIndex + 1);
    }
    if (direction != null && direction.equals("OUT")) {
      // Checking a button runs its listener, which also sets direction and unchecks the other
      // button.
      out.setChecked(true);
    } else {
      in.setChecked(true);
    }
    if (!TextUtils.isEmpty(safeName)) {
      name.setText(safeName);
    }
    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Submitting needs both a send method and a non-empty name. The callback fires only after
        // the 250 ms slide-out ends, and then the dialog closes. Send and the background stop
        // answering once the slide-out starts, so one choice gives one callback.
        if (selectedIndex != null) {
          // The method is checked first, so when neither is set only the send-method toast
          // appears.
          if (TextUtils.isEmpty(name.getText().toString())) {
            ToastUtils.showToast(App.getAppContext(),
                SafeZoneDialog.this.getString(R.string.specify_itle));
            return;
          }
          safeName = name.getText().toString();
          send.setOnClickListener(null);
          parent.setOnClickListener(null);
          YoYo.with(Techniques.SlideOutDown).duration(250).
              withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);
                  if (listener != null) {
                    // Receives the name as typed at submit time, which may differ from the one
                    // passed to setOptions.
                    listener.onOptionsSelected(selectedIndex, direction, safeName);
                  }
                  dismiss();
                }
              }).playOn(rootView);
        } else {
          ToastUtils.showToast(App.getAppContext(),
              SafeZoneDialog.this.getString(R.string.specify_how_send_via));
        }

      }
    });

    // Mirrors the Send handler step for step, so a change to one must be made in the other too.
    parent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectedIndex != null) {
          if (TextUtils.isEmpty(name.getText().toString())) {
            ToastUtils.showToast(App.getAppContext(),
                SafeZoneDialog.this.getString(R.string.specify_itle));
            return;
          }
          safeName = name.getText().toString();
          send.setOnClickListener(null);
          parent.setOnClickListener(null);
          YoYo.with(Techniques.SlideOutDown).duration(250).
              withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);
                  if (listener != null) {
                    listener.onOptionsSelected(selectedIndex, direction, safeName);
                  }
                  dismiss();
                }
              }).playOn(rootView);
        } else {
          ToastUtils.showToast(App.getAppContext(),
              SafeZoneDialog.this.getString(R.string.specify_how_send_via));
        }
      }
    });
  }

  /**
   * Counterpart of the IN listener: a checked OUT unchecks IN and sets direction to OUT.
   */
  private void onDirectionChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      in.setChecked(false);
      direction = "OUT";
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.dialog_safe_zone, container);
    // Binding runs only while the fragment is attached; an exception during binding is printed,
    // and the view is still returned and animated.
    if (isAdded()) {
      try {
        bindViews(rootView);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    rootView.post(() -> playBounceIn());
    return rootView;
  }

  private void playBounceIn() {
    try {
      YoYo.with(Techniques.BounceInUp).playOn(rootView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
