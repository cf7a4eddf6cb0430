// Stand-in for Play in-app update (no Play Store host here): the app calls no member of it.
package com.google.android.play.core.appupdate;

public interface AppUpdateManager {
}
