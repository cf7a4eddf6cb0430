// Stand-in for Play in-app update (no Play Store host here): hands out a manager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
        };
    }
}
