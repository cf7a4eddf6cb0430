/*
 * Single-method callback that hands back one string result.
 */
package com.project.xenotictracker.widget.dialog;

public interface ResultCallback {
    void onResult(String result);
}
