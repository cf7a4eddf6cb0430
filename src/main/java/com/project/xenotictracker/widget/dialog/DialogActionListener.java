package com.project.xenotictracker.widget.dialog;

/**
 * Callbacks for a dialog being shown, accepted, rejected or dismissed.
 */
public interface DialogActionListener {

  void onShown();

  void onAccepted();

  void onRejected();

  void onDismissed();
}
