package com.project.xenotictracker;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import b9.f_2;

import com.google.firebase.messaging.FirebaseMessaging;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Locale;

import k8.LocaleHelper;
import k8.StringRes;

import m1.a_2;

import m5.i_2;

import v8.AppInitializer;
import v8.AppSettings;

public class App extends Application {
    public static App instance;

    /**
     * Runs when the token task registered in onCreate completes; nothing is stored unless task.s()
     * holds.
     */
    private static void handleFcmToken(i_2 task) {
        if (!task.s()) {
            return;
        }
        String token = (String) task.o();
        new StringBuilder().append("firebase token: ").append(token);
        AppSettings.setFirebaseToken(getAppContext(), token);

    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run before a_2.l(this) so the base context is already attached when that call
        // receives this.
        super.attachBaseContext(base);
        a_2.l(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.updateConfiguration(this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, because getAppContext dereferences instance and
        // handleFcmToken depends on it.
        instance = this;
        AppInitializer.initialize(this);

        // Persian uses a font variant with Persian digits
        if (AppSettings.getLanguage(getAppContext()).equals("fa"))
            f_2.e(f_2.c()
                    .a(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/iransans_mobile_fa_num.ttf")
                                    .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                                    .build())).b());
        else
            f_2.e(f_2.c()
                    .a(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/iran_sansmobile.ttf")
                                    .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                                    .build())).b());

        FirebaseMessaging.m().C(true);
        FirebaseMessaging.m().p().d(App::handleFcmToken);
        // Locale comes from the saved language; the configuration is then updated and also passed
        // through onConfigurationChanged, so both paths apply it at startup.
        LocaleHelper.setLocale(new Locale(AppSettings.getLanguage(App.this)), getAppContext());
        LocaleHelper.updateConfiguration(App.this, getBaseContext().getResources().getConfiguration());
        onConfigurationChanged(getBaseContext().getResources().getConfiguration());
        new StringBuilder().append("map key: ").append(getString(StringRes.map_key));

    }
}
