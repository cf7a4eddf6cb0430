package com.project.xenotictracker.widget.dialog;

/**
 * Callbacks for a dialog being shown, confirmed, rejected or closed.
 */
public interface DialogActionListener {

  void onShown();

  void onClosed();

  void onRejected();

  void onConfirmed();
}
