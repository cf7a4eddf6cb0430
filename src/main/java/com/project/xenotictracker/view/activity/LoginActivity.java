/*
 * Hosts the start pages in a pager whose pages come from MainPagerAdapter.
 */
package com.project.xenotictracker.view.activity;

import android.content.Context;
import android.os.Bundle;

import com.project.xenotictracker.widget.CustomViewPager;

import adapter.MainPagerAdapter;
import locale.LocaleHelper;
import com.project.xenotictracker.R;

/** Login host: the start pages (splash, register, login, forgot password, activation code, language) in a pager. */
public class LoginActivity extends BaseActivity {

    public CustomViewPager viewPager;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context applies the app's chosen language before any resource of this
        // activity is loaded, which setContentView then uses.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        viewPager = findViewById(R.id.pager);
        // The adapter gets the activity's fragment manager, so the pages are fragments of the
        // activity itself.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
    }
}
