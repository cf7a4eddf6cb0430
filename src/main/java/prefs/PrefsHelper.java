/*
 * Snapshot of guide state. The flag is computed once in the constructor and never refreshed, so a
 * new instance is needed after any of the four flags changes.
 */
package prefs;

import android.content.Context;

import util.AppSettings;

/** The splash screen's guide state, read once when built. */
public class PrefsHelper {

    /** True when all four splash guide steps (login, register, activation, language) were shown. */
    public boolean guideCompleted;

    public PrefsHelper(Context context) {
        guideCompleted = AppSettings.isLoginGuideShown(context) && AppSettings.isRegisterGuideShown(context)
                && AppSettings.isActivationGuideShown(context) && AppSettings.isLanguageGuideShown(context);
    }
}
