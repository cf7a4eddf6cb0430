/*
 * Callers must implement onGranted. onDenied has an empty default, so a caller that does not
 * override it ignores denials.
 */
package com.project.xenotictracker.permissions;

import android.content.Context;

import java.util.ArrayList;

/** Result of PermissionHelper.request. */
public abstract class PermissionCallback {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
