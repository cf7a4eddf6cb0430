/*
 * Sets up application-wide state when the process starts. It stores the running instance in a
 * static field so that getAppContext can serve other code, runs the app initializer, picks the
 * default font for inflated views from the saved language, requests the messaging push token, and
 * applies the saved locale. getAppContext works only after onCreate has assigned instance.
 * Configuration changes reapply the locale through LocaleHelper.
 */
package com.project.xenotictracker;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import io.github.inflationx.viewpump.ViewPump;

import com.google.firebase.messaging.FirebaseMessaging;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Locale;

import locale.LocaleHelper;

import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.Task;

import v8.AppInitializer;
import util.AppSettings;

public class App extends Application {
    /**
     * Assigned in onCreate and read by getAppContext, and so also by handleFcmToken, which runs
     * after onCreate has finished.
     */
    public static App instance;

    /**
     * Runs when the token task registered in onCreate completes; nothing is stored unless task.isSuccessful()
     * holds.
     */
    private static void handleFcmToken(Task task) {
        if (!task.isSuccessful()) {
            return;
        }
        String token = (String) task.getResult();
        new StringBuilder().append("firebase token: ").append(token);
        AppSettings.setPushToken(getAppContext(), token);

    }

    /**
     * Dereferences instance, so it throws NullPointerException if called before onCreate has run.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run before MultiDex.install(this) so the base context is already attached when that call
        // receives this.
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.updateConfiguration(this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the getAppContext calls below, which read instance.
        instance = this;
        AppInitializer.initialize(this);

        // Persian uses a font variant with Persian digits
        if (AppSettings.getLanguage(getAppContext()).equals("fa"))
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/iransans_mobile_fa_num.ttf")
                                    .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                                    .build())).build());
        else
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/iran_sansmobile.ttf")
                                    .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                                    .build())).build());

        // Auto-init is turned on before the token is requested. handleFcmToken runs asynchronously
        // when getToken completes and saves the token only on success.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(App::handleFcmToken);
        // The locale is built from the saved language code, so "fa" gives new Locale("fa"). The
        // current base configuration is then pushed through LocaleHelper twice: once directly and
        // once through onConfigurationChanged.
        LocaleHelper.setLocale(new Locale(AppSettings.getLanguage(App.this)), getAppContext());
        LocaleHelper.updateConfiguration(App.this, getBaseContext().getResources().getConfiguration());
        onConfigurationChanged(getBaseContext().getResources().getConfiguration());
        new StringBuilder().append("map key: ").append(getString(R.string.map_key));

    }
}
