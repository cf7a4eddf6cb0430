/*
 * Hosts a tab strip over a ViewPager with a messages tab and, when the language is fa, a news tab,
 * plus a badge shown when AppSettings reports a new notification. onCreateView records this screen
 * in AppSettings, registers with EventBus, starts an IP-info request that fills countryCode and
 * builds the pager. onDestroyView resets the screen record and unregisters. The String events
 * "support" and "simcard" are consumed here.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.project.xenotictracker.R;

import network.NetworkClient;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationTabFragment extends Fragment {

    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView badgeView;

    private String countryCode;

    // TabsPagerAdapter
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab titles; the pager has one page per title, so the language check in setupViewPager
         * decides whether the second page exists.
         */
        private List pages = new ArrayList();

        public TabsPagerAdapter(FragmentManager fm, List pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) pages.get(position);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int pos) {
            // Page 0 shows the message list only while online; offline it shows a toast and falls
            // back to a NewsFragment. Every other position also gets a NewsFragment.
            switch (pos) {
                case 0:
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        return new ListMessageFragment();
                    } else {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.check_internet));
                        return new NewsFragment();
                    }
                case 1:
                    return new NewsFragment();
            }

            return new NewsFragment();
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    // Setup ViewPager Custom
    private void setupViewPager() {

        try {

            List pages = new ArrayList();
            pages.add(getActivity().getResources().getString(R.string.msg));
            // Only fa adds the second tab; any other language leaves a single tab.
            if (AppSettings.getLanguage(getContext()).equals("fa")) {
                pages.add(getActivity().getResources().getString(R.string.news));
            }

            TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), pages);
            viewPager.setAdapter(adapter);
            viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.global_padding));
            viewPager.setOffscreenPageLimit(1);
            tabLayout.setViewPager(viewPager);
            // With two tabs this selects index 0; with one tab it is -1, which ViewPager clamps to
            // 0, so the first tab is shown either way.
            viewPager.setCurrentItem(pages.size() - 2);

        } catch (NullPointerException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        AppSettings.setCurrentScreen(getActivity(), NotificationTabFragment.class.getName());

        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // init UI
        tabLayout = view.findViewById(R.id.tabIndicator);
        viewPager = view.findViewById(R.id.pager);
        badgeView = view.findViewById(R.id.tv_bage);

        // Badge visibility is decided once, when the view is created.
        if (AppSettings.hasNewNotification(getActivity())) {
            badgeView.setVisibility(View.VISIBLE);

        } else {
            badgeView.setVisibility(View.GONE);

        }

        // The request runs asynchronously, so setupViewPager below does not wait for countryCode.
        // A 200 response with a parsable body that has a "countryCode" key sets it, and a 403
        // sets "IR". On failure the field keeps its previous value.
        NetworkClient.getInstance().getIpInfo().enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.body() != null || response.code() == 403) {
                    if (response.code() == 200) {
                        try {
                            String jsonData = ((ResponseBody) response.body()).string();
                            JSONObject json = new JSONObject(jsonData);
                            countryCode = json.getString("countryCode");
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 403) {
                        countryCode = "IR";
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }
        });

        setupViewPager();

        return view;
    }

    /**
     * Receives every String posted on the default EventBus; for "support" and "simcard" it cancels
     * further delivery so subscribers later in line don't get them, and any other string passes
     * through untouched.
     */
    @Subscribe
    public void onTitleEvent(String string) {
        if (string.equals("support")) {
            EventBus.getDefault().cancelEventDelivery("support");

        }

        if (string.equals("simcard")) {
            EventBus.getDefault().cancelEventDelivery("simcard");

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        AppSettings.setCurrentScreen(getActivity(), "first");
        // Pairs with the registration in onCreateView, so events stop arriving once the view is
        // gone.
        EventBus.getDefault().unregister(this);

        super.onDestroyView();

    }

    @Override
    public void onDetach() {

        // Shows the host's direction button again; any exception, such as a host that isn't
        // MainActivity, is only printed.
        try {
            ((MainActivity) getActivity()).showDirectionButton();

        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onDetach();

    }

}
