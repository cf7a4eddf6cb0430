/*
 * Hosts a two-tab settings screen: a ViewPager showing DeviceFormFragment and
 * SettingFragmentNotification, linked to a TabLayout that takes its titles from the adapter.
 * onCreateView marks this screen as current in AppSettings, takes the fragment's arguments and
 * passes that same bundle to both pages through the adapter. onDestroyView resets the current
 * screen to "first". The arguments bundle must be set before the view is created, because
 * onCreateView writes into it without a null check.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.project.xenotictracker.R;

import util.AppSettings;

public class SettingsFragment extends Fragment {

    private ViewPager viewPager;

    private TabLayout tabLayout;
    private View rootView;
    private Bundle fragmentArgs;

    /**
     * Written only while page 0 scrolls, with the fraction of the way toward page 1 from 0.0 up to
     * 1.0.
     */
    float pageOffset = 0.0f;

    private void setupViewPager() {

        final SettingsPagerAdapter adapter = new SettingsPagerAdapter(getChildFragmentManager(), fragmentArgs);
        viewPager.setAdapter(adapter);
        // With only two pages and a limit of 1, the page that is not showing stays created.
        viewPager.setOffscreenPageLimit(1);

        tabLayout = rootView.findViewById(R.id.tabs);
        // Tab titles and count come from the adapter's getPageTitle and getCount, so the tabs
        // always match the pages.
        tabLayout.setupWithViewPager(viewPager);

        // The screen always opens on the device page, position 0.
        viewPager.setCurrentItem(0, true);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (position == 0) {
                    // Store the scroll offset of the first page
                    pageOffset = positionOffset;
                }

            }

            @Override
            public void onPageSelected(int position) {
                adapter.getItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frgment_settings, container, false);

        AppSettings.setCurrentScreen(getActivity(), SettingsFragment.class.getName());

        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewPager);

        // The same Bundle instance is given to the adapter, and through it to both pages.
        fragmentArgs = getArguments();
        fragmentArgs.putSerializable("info", getArguments().getSerializable("info"));

        setupViewPager();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        // Resets the value set in onCreateView before the view goes away.
        AppSettings.setCurrentScreen(getActivity(), "first");
        super.onDestroyView();

    }

    public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

        private Bundle pageArgs;

        public SettingsPagerAdapter(@NonNull FragmentManager fragmentManager, Bundle args) {
            super(fragmentManager);
            // Both pages get this same bundle as their arguments, so each reads the same "info"
            // entry.
            pageArgs = args;

        }

        /**
         * Must match the positions handled in getPageTitle and getItem; any other position gives null.
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getActivity().getResources().getString(R.string.device);
            } else if (position == 1) {
                return getActivity().getResources().getString(R.string.noti);
            }

            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives a new device form and position 1 a new notification page; any other
            // position returns null.
            Fragment fragment = null;
            if (position == 0) {
                fragment = new DeviceFormFragment();
                fragment.setArguments(pageArgs);

            } else if (position == 1) {
                fragment = new SettingFragmentNotification();
                fragment.setArguments(pageArgs);

            }

            return fragment;
        }


    }

}
