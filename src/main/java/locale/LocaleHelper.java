/*
 * Every path goes through apply, which sets the JVM default locale, the configuration's locale and
 * its layout direction together, so right-to-left languages flip layouts. wrap builds a fresh
 * context for attachBaseContext. setLocale and updateConfiguration change the existing Resources
 * in place. recreateActivity relaunches the task so every screen is rebuilt with the change.
 */
package locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import util.AppSettings;

/** Applies the stored language (AppSettings.getLanguage) to the app, its screens and their layout direction. */
public class LocaleHelper {

    /** For attachBaseContext: a context in the stored language, wrapped so the Calligraphy fonts set in App apply. */
    public static Context wrap(Context base) {
        // Works on a copy, so the base context's own configuration is not modified.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        apply(config, new Locale(AppSettings.getLanguage(base)));
        // createConfigurationContext returns a new context bound to the copied configuration.
        // ViewPump wrapping must be outermost for its view interception to apply.
        return ViewPumpContextWrapper.wrap(base.createConfigurationContext(config));
    }

    public static void setLocale(Locale locale, Context context) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        apply(config, locale);
        // Changes the shared Resources in place, so later string lookups through this context use
        // the new locale without a new context.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** Puts the stored language into the given configuration and updates the app's resources with it. */
    public static void updateConfiguration(Context context, Configuration config) {
        apply(config, new Locale(AppSettings.getLanguage(context)));
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** Restarts the app from its launcher so every screen shows the new language. */
    public static void recreateActivity(Activity activity) {
        if (activity == null) return;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // CLEAR_TASK together with NEW_TASK removes every open screen, so no activity keeps the
        // old language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void apply(Configuration config, Locale locale) {
        // Also changes formatting done with the default locale, such as String.format of numbers,
        // for the whole process.
        Locale.setDefault(locale);
        config.setLocale(locale);
        // Takes the direction from the locale, so fa, the stored default, lays out right to left.
        config.setLayoutDirection(locale);
    }
}
