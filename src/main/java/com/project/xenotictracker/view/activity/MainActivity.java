/*
 * Runs the main screen shown after login. It hosts a three-tab device pager for all, online and
 * offline devices, a side drawer menu, and a toolbar whose icons open notifications and the
 * drawer. Drawer items either swap fragments into the content frame or start other activities.
 * onCreate loads the stored user and devices, handles pending alarm, news or ticket launches,
 * builds the menu and drawer, registers broadcast receivers that rebuild the pager, checks for
 * updates, syncs devices from the server and may start a chain of guide dialogs. A timer started
 * in onResume re-syncs devices every 60 seconds while guideActive is true. EventBus subscribers,
 * registered in onResume and unregistered in onPause, receive device actions and guide events.
 * Fields such as currentTag, titleText, previousFragment and selectedDevices carry state between
 * navigation, back handling and routing.
 */
package com.project.xenotictracker.view.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.project.xenotictracker.App;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.datetimepicker.date.DatePickerDialogView;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AllSelectedDevice;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.MenuItem;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.UpdateModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.AddTicketFragment;
import com.project.xenotictracker.view.fragment.ContactUsFragment;
import com.project.xenotictracker.view.fragment.DeviceControlFragment;
import com.project.xenotictracker.view.fragment.DeviceFormFragment;
import com.project.xenotictracker.view.fragment.EditProfileFragment;
import com.project.xenotictracker.view.fragment.ExpandableDeviceFragment;
import com.project.xenotictracker.view.fragment.FragmentBuyAccount;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;
import com.project.xenotictracker.view.fragment.LanguageSelectFragment;
import com.project.xenotictracker.view.fragment.ListOfSafeZoneFragment;
import com.project.xenotictracker.view.fragment.MainFragment;
import com.project.xenotictracker.view.fragment.ManualRoutingFragment;
import com.project.xenotictracker.view.fragment.NotificationTabFragment;
import com.project.xenotictracker.view.fragment.OfflineDevicesFragment;
import com.project.xenotictracker.view.fragment.RechargeFragment;
import com.project.xenotictracker.view.fragment.SettingsFragment;
import com.project.xenotictracker.view.fragment.TicketListFragment;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.ResultCallback;
import com.rey.material.widget.FloatingActionButton;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import api.ApiClient;
import api.ErrorMessages;

import locale.LocaleHelper;

import com.project.xenotictracker.R;
import common.GuideDialog;

import adapter.MenuAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import r8.DeviceAddedEvent;
import event.DeviceEvent;
import r8.DeviceRemovedEvent;
import r8.GuideHideEvent;
import r8.GuideSkipEvent;
import r8.OfflineEvent;
import event.ProfileChangedEvent;
import r8.RouteDevicesEvent;
import bus.RxBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import guide.GuideView;

import util.AppSettings;
import util.ViewAnimationUtils;
import util.NetworkUtils;

import network.ResponseErrorHandler;
import filter.ModelChecker;

public class MainActivity extends BaseActivity implements DatePickerDialogView.OnDateSetListener, ResultCallback {
    /**
     * Drawer menu tags: buildMenu stores one in each MenuItem, selectMenuItem switches on them,
     * and currentTag keeps the last one so that picking the same item again does not clear the
     * fragment back stack.
     */
    private final String tagExit="TAG_EXIT";
    private final String tagDeleteAccount="TAG_DELETE_ACCOUNT";
    private final String tagMap="TAG_MAP";
    private final String tagLanguage="TAG_LANGUAGE";
    private final String tagMessage="TAG_MESSAGE";
    private final String tagBackUp="TAG_BACK_UP";
    private final String tagDirection="TAG_DIRICTION";
    private final String tagRechargeSimCard="TAG_RECHARGE_SIM_CARD";
    private final String tagEdit="TAG_EDIT";
    private final String tagHome="TAG_HOME";
    private final String tagRout="TAG_ROUT";
    private final String tagBuy="TAG_BUY";
    private final String tagUpdate="TAG_UPDATE";
    private final String tagContactUs="TAG_CONTACT_US";
    private final String tagProfile="TAG_PROFILE";
    /**
     * Values of DeviceEvent.tag that getDevice switches on to open replay, safe zone, control or
     * settings for one device.
     */
    private final String replayTag="replay";
    private final String safeTag="safe";
    private final String controlTag="control";
    private final String settingTag="setting";
    /**
     * Fragment tags compared with previousFragment.getTag() in onBackPressed to restore the
     * toolbar title when leaving notifications; each must equal the tag its fragment was added
     * under.
     */
    private final String listChargeTag="listchargefragment";
    private final String selectLanguageTag="selectLanguageFragment";
    private final String ticketListTag="ListOfTicket";
    private final String buyFragmentTag="FragmentBuyAccount";
    private final String safeZoneNeshanTag="SafeZoneFragmentNeshan";
    private final String safeZoneTag="SafeZoneFragment";
    private final String settingsFragmentTag="SettingFragment";
    private final String safeZoneListTag="ListOfSafeZoneFragment";
    private final String contactUsFragmentTag="FragmentContactUs";
    private final String controlFragmentTag="ControlFragment";
    private final String addTicketTag="AddTicketFragment";
    private final String addDeviceTag="AddDeviceFragment";
    private final String editProfileTag="EditProfileFragment";
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private FrameLayout contentFrame;
    private DrawerLayout drawerLayout;
    /**
     * Public so other code can reach the drawer list; initDrawer assigns it.
     */
    public ListView drawerListView;
    private GuideView guideView;
    public MenuAdapter menuAdapter;
    /**
     * Static, so it holds the guide view of the most recently created instance; onCreate assigns
     * it before initDrawer sets its click listener.
     */
    public static TextView guideText;
    private TextView rightIconView;
    private TextView leftIconView;
    private TextView toolbarTitle;
    /**
     * True between the drawer listener's onDrawerOpened and onDrawerClosed callbacks.
     */
    public boolean drawerOpen;
    /**
     * First stored user row, read in onCreate and reloaded each time the drawer opens;
     * checkForUpdate sends nothing while it is null.
     */
    public UserInfoModel userInfo;
    private RoundedImageView profilePicView;
    private PersianTextView nameView;
    private PersianTextView nickNameView;
    private FloatingActionButton addButton;
    private TextView directionButton;
    /**
     * Refresh period in milliseconds. refreshDelay reuses it, so the first timed sync runs one
     * full minute after startRefreshTimer.
     */
    private final Integer refreshInterval = 60000;
    private final Integer refreshDelay = refreshInterval;
    /**
     * Delay in milliseconds before the pager is rebuilt after syncDevices replaces the device
     * table.
     */
    private final Integer retryDelay = 200;
    /**
     * Delay in milliseconds before the language fragment is shown after the Language menu item is
     * picked.
     */
    private final int languageDelay = 250;
    private final int drawerGravity = Gravity.START;
    /**
     * Created once by startRefreshTimer; logOut and onDestroy cancel it.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Captured in onSubscribe of the unread observer set up in onCreate and disposed in onDestroy.
     */
    private Disposable unreadSubscription;
    /**
     * Created when the activity is constructed, so its posts run on the main looper; syncDevices
     * uses it to rebuild the pager.
     */
    private Handler handler = new Handler();
    private String accessToken;
    private int userPkId;
    /**
     * Gates two things: the refresh task syncs only while it is true, and getDevice opens replay,
     * safe zone, settings or control only while it is true. onCreate, the guide dialogs and
     * onGuideSkip set it; the unread observer clears it once the add-device guide is done.
     */
    private boolean guideActive = false;
    /**
     * Set when onCreate opens a pending ticket; the next Home selection then calls navigateBack
     * once and clears it.
     */
    private boolean backToHomePending = false;
    /**
     * Stops runStartupGuide from starting again while a run is in progress; the direction guide's
     * click and onGuideSkip clear it.
     */
    private boolean guideRunning = false;
    /**
     * Fragment that was in the content frame when notifications were opened from the toolbar icon;
     * onBackPressed reads its tag to pick the title to restore.
     */
    private Fragment previousFragment=null;
    private ArrayList<MenuItem> menuItems=new ArrayList<MenuItem>();
    private List<DeviceInformation> sameDeviceList=new ArrayList<>();
    /**
     * One instance shared by every TabPagerAdapter at position 0, so showMenuGuide can call
     * showSelectGuide on the list the pager shows.
     */
    private MainFragment homeFragment=new MainFragment();
    /**
     * Devices chosen for routing: loaded from storage in onCreate, replaced by tagless
     * DeviceEvents, and posted in RouteDevicesEvent by the direction button and the Routing menu
     * item.
     */
    private List<DeviceInformation> selectedDevices=new ArrayList<DeviceInformation>();
    /**
     * Filled once in onCreate from the stored selection.
     */
    private List<DeviceInformation> allSelectedDevices = new ArrayList<>();
    /**
     * Drawer position of the last picked item; stays -1 until selectMenuItem runs and is handed to
     * the adapter in initDrawer.
     */
    private int selectedMenuPosition=-1;
    /**
     * While this download layout is visible, back presses and navigateBack only show a toast.
     */
    private RelativeLayout downloadDialogLayout;
    private DialogFragment loadingDialog;
    private Fragment currentFragment;
    /**
     * Title set by the last menu selection; onProfileChanged puts it back on the toolbar.
     */
    private String titleText="";
    /**
     * Link from the latest update reply; saved in onSaveInstanceState and restored in onCreate so
     * onResult and the permission callbacks can open it after recreation.
     */
    private String updateUrl="";
    private String currentTag=tagHome;
    /**
     * When true, a successful logOut also opens the account deletion page.
     */
    private boolean deleteAccountPending=false;
    private FirebaseAnalytics analytics;
    /**
     * Number of stored devices, taken in onCreate and onDirectionClicked; showMenuGuide uses it to
     * pick the next guide step.
     */
    private int deviceCount = 0;
    /**
     * Decides in getDevice whether a device model may open the control fragment.
     */
    private ModelChecker deviceModelChecker;
    AppUpdateManager appUpdateManager;

    /**
     * Receives the local broadcast with action OnlineDeviceFragment and rebuilds the pager on the
     * online tab; registered in onCreate, unregistered in onDestroy.
     */
    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupPagerOnline();
        }
    };
    /**
     * Receives the AllDeviceFragment broadcast and rebuilds the pager on the all-devices tab.
     */
    private final BroadcastReceiver allReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupPagerAll();
        }
    };
    /**
     * Receives the OfflineDeviceFragment broadcast and rebuilds the pager on the offline tab.
     */
    private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupPagerOffline();
        }
    };
    private void onGuideClicked(View view)
    {
        // The guide is restarted from the animation callback, after the click animation on
        // guideText.
        ViewAnimationUtils.animateClick(guideText, () -> {
            runStartupGuide();
        });
    }

    private  void showNotifications()
    {
        // Notifications need a network connection; without one only a toast is shown and the
        // screen stays as it is.
        if (NetworkUtils.isNetworkAvailable(getApplication()))
        {
            guideText.setVisibility(View.GONE);
            toolbarTitle.setText(R.string.notifications);
            // The covered fragment is captured before showFragment replaces it, so a later back
            // press can restore the matching title; with an empty content frame this is null and
            // the title is left alone.
            previousFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Marks notifications as current so that picking Notifications from the drawer right
            // after does not pop the back stack.
            currentTag = tagMessage;
            showFragment(true, new NotificationTabFragment(), null, true, 1,
                    getString(R.string.notification_fragment));
        }
        else
        {
            ToastUtils.showToast(this, getString(R.string.check_internet));
        }
    }

    private void onLeftIconClicked(View view)
    {
        ViewAnimationUtils.animateClick(this.leftIconView, () -> {
            showNotifications();
        });
    }

    private void toggleDrawer(View view)
    {
        // The keyboard is hidden first so it does not stay over the drawer when it opens or
        // closes.
        hideKeyboard();

        if(this.drawerLayout.isDrawerOpen(this.drawerGravity))
        {
            this.drawerLayout.closeDrawer(this.drawerGravity);
        }
        else
        {
            this.drawerLayout.openDrawer(this.drawerGravity);
        }
    }

    private void onDirectionClicked(View view)
    {
        // currentTag is set before the checks below, so it changes even when a toast ends the
        // method early.
        currentTag = tagDirection;
        deviceCount = DeviceInformation.getAll(this).size();

        // First gate: any non-empty selection, either in selectedDevices or in one of the
        // AllSelectedDevice counts, lets the method go on; otherwise the toast depends on whether
        // any device is stored.
        if (selectedDevices.size() > 0
                || AllSelectedDevice.getSizeAll() > 0
                || AllSelectedDevice.getSizeOffline() > 0
                || AllSelectedDevice.getSizeOnline() > 0)
        {
            // Fall through to open manual routing for custom selections
        }
        else if (deviceCount > 0)
        {
            ToastUtils.showToast(this, getString(R.string.no_device_select));
            return;
        }
        else
        {
            ToastUtils.showToast(this, getString(R.string.device_first));
            return;
        }

        // Second gate, only when tracking is enabled: selectedDevices itself must be non-empty.
        // Example: selectedDevices empty, AllSelectedDevice.getSizeOnline() 2, deviceCount 3
        // passes the first gate but stops here with no_device_selected.
        if (selectedDevices.size() == 0 && AppSettings.isTrackingEnabled(this))
        {
            if (deviceCount > 0)
            {
                ToastUtils.showMessageRes(this, R.string.no_device_selected);
            }
            else
            {
                ToastUtils.showMessageRes(this, R.string.device_first);
            }
            return;
        }

        guideText.setVisibility(View.GONE);
        // Records that routing was opened before the routing activity starts.
        AppSettings.setRouteOpened(this, true);
        // The event is sticky, so the routing activity receives it when it registers, even though
        // it is posted before that activity exists; the null first argument means no single
        // device, only the selected list.
        EventBus.getDefault()
                .postSticky(new RouteDevicesEvent((DeviceInformation) null, selectedDevices, "main"));

        // The routing activity is chosen by the stored map setting: RoutingActivity when
        // isGoogleMapEnabled is true, the other routing activity otherwise.
        if (AppSettings.isGoogleMapEnabled(this))
        {
            startActivity(new Intent(this, RoutingActivity.class));
        }
        else
        {
            startActivity(new Intent(this, RoutingNeshanActivity.class));
        }

        // This activity closes after starting routing, and the overridden finish plays the exit
        // animation.
        finish();
    }

    private void onAddDeviceClicked(View view)
    {
        // Opens the device form in add mode; currentTag becomes tagEdit, the same marker the
        // settings screen uses.
        toolbarTitle.setText(R.string.add_device);
        guideText.setVisibility(View.GONE);
        showFragment(true, new DeviceFormFragment(true), null, true, 1,
                getString(R.string.add_device_fragment));
        currentTag = tagEdit;
    }
    /**
     * Each call builds a new adapter, so every receiver broadcast and every sync rebuilds the
     * whole pager.
     */
    private void setupPagerAll()
    {
        ArrayList<String> tabs = new ArrayList<>();

        // Tab order must stay all, online, offline to match TabPagerAdapter positions 0, 1 and 2
        // and the indexes setupPagerOnline and setupPagerOffline select.
        tabs.add(getString(R.string.all_device));
        tabs.add(getString(R.string.online));
        tabs.add(getString(R.string.offline));
        // An exception during setup is printed and not rethrown, so a failed rebuild leaves the
        // screen running.
        try
        {
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);

            this.viewPager.setAdapter(adapter);
            this.viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.global_padding));
            // Keeps one page on each side of the current tab alive.
            this.viewPager.setOffscreenPageLimit(1);
            this.tabLayout.setViewPager(this.viewPager);
            // Lands on position 0, the shared homeFragment.
            this.viewPager.setCurrentItem(0);
            this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                public void onPageScrollStateChanged(int state)
                {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                public void onPageSelected(int position)
                {
                    adapter.getItem(position);
                }
            });
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void setupPagerOnline()
    {
        ArrayList<String> tabs = new ArrayList<>();

        tabs.add(getString(R.string.all_device));
        tabs.add(getString(R.string.online));
        tabs.add(getString(R.string.offline));
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);

        this.viewPager.setAdapter(adapter);
        this.viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.global_padding));
        this.viewPager.setOffscreenPageLimit(1);
        this.tabLayout.setViewPager(this.viewPager);
        // With three tabs, size minus 2 is index 1, the online tab.
        this.viewPager.setCurrentItem(tabs.size() - 2);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                adapter.getItem(position);
            }
        });
    }
    private void setupPagerOffline()
    {
        ArrayList<String> tabs = new ArrayList<>();

        tabs.add(getString(R.string.all_device));
        tabs.add(getString(R.string.online));
        tabs.add(getString(R.string.offline));
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);

        this.viewPager.setAdapter(adapter);
        this.viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.global_padding));
        this.viewPager.setOffscreenPageLimit(1);
        this.tabLayout.setViewPager(this.viewPager);
        // With three tabs, size minus 1 is index 2, the offline tab.
        this.viewPager.setCurrentItem(tabs.size() - 1);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                adapter.getItem(position);
            }
        });
    }
    /**
     * Asks the server whether a newer build exists, and does nothing until userInfo is loaded.
     * automatic is true for automatic checks and false when the user picks Update from the menu. A
     * manual check shows the update_txt message on a non-update or unreadable reply; an automatic
     * one shows it only when the server sends force as false.
     */
    private void checkForUpdate(Boolean automatic)
    {
        if (this.userInfo != null)
        {
            // Fixed literal arguments are sent together with the user's pk id; the reply body is a
            // JSON string that is parsed into UpdateModel below.
            ApiClient.getInstance().checkUpdate(
                    "android",
                    "2.2.25",
                    Integer.valueOf(123),
                    this.userInfo.getPkId(),
                    false,
                    "Trackly"
            ).enqueue(new Callback()
            {
                public void onFailure(Call call, Throwable t)
                {
                    try
                    {
                        // loadingDialog is only assigned in logOut, so if that dialog is
                        // showing, a failed update check dismisses it.
                        if (MainActivity.this.loadingDialog != null)
                        {
                            MainActivity.this.loadingDialog.dismiss();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                public void onResponse(Call call, Response response)
                {
                    try
                    {
                        UpdateModel updateModel =
                                new Gson().fromJson((String) response.body(), UpdateModel.class);

                        // The link is stored even when no update is offered, so updateUrl always
                        // holds the latest parsed reply's link.
                        MainActivity.this.updateUrl = updateModel.getUrl();
                        Boolean force = updateModel.getForce();

                        // Only a status of exactly "100" leads to the update dialog, and only
                        // while the updateChecked flag is false; openUrl sets that flag, and the
                        // Update menu item clears it.
                        if (updateModel.getStatus().compareTo("100") == 0)
                        {
                            if (!AppSettings.isUpdateChecked(MainActivity.this))
                            {
                                DialogUtils.showUpdateDialog(
                                        MainActivity.this.getSupportFragmentManager(),
                                        updateModel.getWhatsNew(),
                                        new ResultCallback()
                                        {
                                            public void onResult(String value)
                                            {
                                                // Opens the link from this reply; the activity's own
                                                // onResult covers a dialog recreated by the system.
                                                MainActivity.this.openUrl(updateModel.getUrl());
                                            }
                                        },
                                        force
                                );
                            }
                        }
                        else
                        {
                            System.out.println("status: " + String.valueOf(automatic));

                            // For any status other than "100": force false shows update_txt; force
                            // true shows nothing; force null shows update_txt only for a manual
                            // check. Example: automatic true with force null shows nothing.
                            if (force != null)
                            {
                                if (!force.booleanValue())
                                {
                                    ToastUtils.showToast(
                                            MainActivity.this,
                                            MainActivity.this.getString(R.string.update_txt)
                                    );
                                }
                            }
                            else if (!automatic.booleanValue())
                            {
                                ToastUtils.showToast(
                                        MainActivity.this,
                                        MainActivity.this.getString(R.string.update_txt)
                                );
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A parse failure, such as a missing status that makes compareTo throw,
                        // shows update_txt only when the user asked for the check.
                        if (!automatic.booleanValue())
                        {
                            ToastUtils.showToast(
                                    MainActivity.this,
                                    MainActivity.this.getString(R.string.update_txt)
                            );
                        }

                        e.printStackTrace();
                    }
                }
            });
        }
    }
    private void buildMenu() {
        // Items are appended to the field list in this order, and list positions are the drawer
        // positions passed to selectMenuItem; calling buildMenu twice would repeat every entry.
        this.menuItems.add(new MenuItem(this.tagHome, R.string.home, R.string.icon_home, R.color.black_light));
        this.menuItems.add(new MenuItem(this.tagRout, R.string.routing, R.string.icon_rout, R.color.black_light));
        // Maps and SIM recharge appear only for language "fa", delete account only outside phone
        // mode. Example: language "en" and not phone mode give ten items, ending with exit and
        // delete account.
        if (AppSettings.getLanguage(this).equals("fa")) {
            AppSettings.setLanguage(this, AppSettings.getLanguage(this));
            this.menuItems.add(new MenuItem(this.tagMap, R.string.maps, R.string.icon_map, R.color.black_light));
        }
        this.menuItems.add(new MenuItem(this.tagLanguage, R.string.languages, R.string.icon_language, R.color.black_light));
        // A pending new-notification flag swaps the message icon for the bell icon in a fixed
        // colour, then clears the flag, so the highlight shows in this one menu build.
        if (AppSettings.hasNewNotification(this)) {
            this.menuItems.add(new MenuItem(this.tagMessage, R.string.notif, R.string.icon_notif_bells, Color.parseColor("#ff004d")));
            AppSettings.setNewNotification(this, false);
        } else {
            this.menuItems.add(new MenuItem(this.tagMessage, R.string.notif, R.string.icon_notif, R.color.black_light));
        }
        this.menuItems.add(new MenuItem(this.tagBackUp, R.string.support, R.string.icon_headphone, R.color.black_light));
        if (AppSettings.getLanguage(this).equals("fa")) {
            this.menuItems.add(new MenuItem(this.tagRechargeSimCard, R.string.recharge_sim_card, R.string.icon_recharge, R.color.black_light));
        }
        this.menuItems.add(new MenuItem(this.tagBuy, R.string.buy, R.string.icon_money, R.color.black_light));
        this.menuItems.add(new MenuItem(this.tagUpdate, R.string.update, R.string.icon_upload, R.color.black_light));
        this.menuItems.add(new MenuItem(this.tagContactUs, R.string.contact_us, R.string.icon_contact_us, R.color.black_light));
        this.menuItems.add(new MenuItem(this.tagExit, R.string.log_out, R.string.icon_power, R.color.black_light));
        if (!ResponseErrorHandler.isPhoneMode(this)) {
            this.menuItems.add(new MenuItem(this.tagDeleteAccount, R.string.log_delete_account, R.string.delete_user_account, R.color.black_light));
        }
    }
    private void openDeleteAccountPage() {
        // The page opens in whichever app handles a VIEW intent for this web address.
        String url = "https://trackly.example" + "/delete/account";
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    private void openUrl(String url) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        // Marks the update as handled after opening the link, so onResume stops starting automatic
        // checks and a status "100" reply no longer shows the dialog.
        AppSettings.setUpdateChecked(this, true);
    }

    /** Answers for the update dialog's callback once the system has recreated the dialog. */
    @Override
    public void onResult(String result) {
        openUrl(updateUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the link survives recreation; onCreate reads it back under the
        // same key.
        outState.putString("updateUrl", updateUrl);
        super.onSaveInstanceState(outState);
    }
    /**
     * Logging out and deleting the account share logOut. tagExit clears
     * deleteAccountPending first, so this path only logs out.
     */
    private void confirmLogout() {
        this.accessToken = AppSettings.getToken(this);
        DialogUtils.showSimpleDialog(getSupportFragmentManager(), R.string.log_out, R.string.log_out_description,
                getString(R.string.yes), getString(R.string.cancel), false, false, new DialogActionListener() {
                    public void onShown() {
                    }

                    public void onClosed() {
                    }

                    // Only the confirm button logs out; closing or rejecting the dialog does
                    // nothing.
                    public void onConfirmed() {
                        MainActivity.this.logOut();
                    }

                    public void onRejected() {
                    }
                });
    }

    private void syncDevices() {
        // userPkId is set in onCreate before the first call; the refresh task calls this again
        // from the Timer thread.
        ApiClient.getInstance().getUserDevices(userPkId, AppSettings.getToken(this)).enqueue(new Callback() {
            // A network failure leaves the local device table as it was; the next timer tick tries
            // again.
            public void onFailure(Call call, Throwable t) {
            }

            public void onResponse(Call call, Response response) {
                String status;
                // A null body ends the callback without touching the table or the pager.
                if (response.body() != null) {
                    if (response.code() == 200) {
                        try {
                            // The body is a JSON array of devices that is mapped one by one into
                            // DeviceInformation rows.
                            List<DeviceInfoResponse> sameDeviceList = (List) new Gson().fromJson((String) response.body(), new TypeToken<List<DeviceInfoResponse>>() {
                            }.getType());
                            List<DeviceInformation> deviceInformationList = new ArrayList();
                            for (DeviceInfoResponse devices : sameDeviceList) {
                                DeviceInformation deviceInformation;
                                if(devices.getLastLocation()!=null){
                                    // Status defaults to off and becomes on only when the first
                                    // two characters of the course string are both 1. Example: a
                                    // course starting "11" gives on, "10" gives off; a course
                                    // shorter than two characters or not numeric throws into the
                                    // catch below.
                                    status = MainActivity.this.getResources().getString(R.string.off);
                                    if (Integer.valueOf(devices.getLastLocation().getCourse().substring(0, 1)).intValue() == 1 && Integer.valueOf(devices.getLastLocation().getCourse().substring(1, 2)).intValue() == 1) {
                                        status = MainActivity.this.getResources().getString(R.string.on);
                                    }
                                    deviceInformation = new DeviceInformation(devices.getId(), devices.getUserId(), devices.getDeviceName(), devices.getDeviceModel(), devices.getDeviceType(), devices.getDeviceImei(), devices.getDevicePhone(), devices.getCarPelak(), devices.getCarOwner(), devices.getCarOwnerPhone(), devices.getCarOwnerCellPhone(), devices.getColor(), devices.getExpireDate(), devices.getDeviceIp(), devices.getDevicePort(), devices.getIsConnected(), devices.getLastLocation().getId(), devices.getLastLocation().getLatitude(), devices.getLastLocation().getLongitude(), devices.getExpire(), devices.getLastLocation().getSpeed(), devices.getLastLocation().getUpdatedAt(), devices.getLastLocation().getGpsInformation(), status, devices.getStaticTime(), devices.getInFreeSupport(),devices.getModelName(),devices.getHasDev());
                                }else {

                                    // A device with no last location is stored as off, with
                                    // location id 0, fixed coordinate strings and empty speed,
                                    // update time and GPS fields.
                                    status = MainActivity.this.getResources().getString(R.string.off);
                                    deviceInformation = new DeviceInformation(devices.getId(), devices.getUserId(), devices.getDeviceName(), devices.getDeviceModel(), devices.getDeviceType(), devices.getDeviceImei(), devices.getDevicePhone(), devices.getCarPelak(), devices.getCarOwner(), devices.getCarOwnerPhone(), devices.getCarOwnerCellPhone(), devices.getColor(), devices.getExpireDate(), devices.getDeviceIp(), devices.getDevicePort(), devices.getIsConnected(), 0, "32.4279", "53.6880", devices.getExpire(), "", "", "", status, devices.getStaticTime(), devices.getInFreeSupport(),devices.getModelName(),devices.getHasDev());
                                }

                                // The old local row must be read before the table is cleared
                                // below; it keeps lastAlarmId, and keeps the selection only if the
                                // device was selected and is not expired. Devices with no old row
                                // keep the values they were built with.
                                DeviceInformation deviceTemp = DeviceInformation.getDeviceWithId(MainActivity.this, devices.getId());
                                if (deviceTemp != null) {
                                    deviceInformation.setLastAlarmId(deviceTemp.getLastAlarmId());
                                    if (deviceTemp.getSelected() && !deviceTemp.getExpire()) {
                                        deviceInformation.setSelected(Boolean.valueOf(true));
                                    } else {
                                        deviceInformation.setSelected(Boolean.valueOf(false));
                                    }
                                }

                                deviceInformationList.add(deviceInformation);
                            }
                            // Clear then insert replaces the whole device table with this reply's
                            // devices.
                            DeviceInformation.clear(MainActivity.this);
                            DeviceInformation.insert(MainActivity.this, deviceInformationList);
                            // The pager is rebuilt retryDelay (200 ms) later on the main looper so
                            // its fragments read the new table.
                            MainActivity.this.handler.postDelayed(() -> MainActivity.this.setupPagerAll(), (long) MainActivity.this.retryDelay.intValue());
                            return;
                        } catch (Exception e) {
                            // If parsing or mapping fails, the table is emptied and the pager
                            // rebuilt, so the lists show no devices; a second failure is only
                            // printed.
                            try {
                                List<DeviceInformation> deviceInformationList2 = new ArrayList();
                                DeviceInformation.clear(MainActivity.this);
                                DeviceInformation.insert(MainActivity.this, deviceInformationList2);
                                MainActivity.this.handler.postDelayed(() -> MainActivity.this.setupPagerAll(), (long) MainActivity.this.retryDelay.intValue());
                                e.printStackTrace();
                                return;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                return;
                            }
                        }
                    } else if (response.code() == 204) {
                        ToastUtils.showToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.invalid_user));
                        MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        return;
                    } else if (response.code() == 404) {
                        ResponseErrorHandler.handleError(response, MainActivity.this);
                        return;
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handleError(response, MainActivity.this);
                        return;
                    } else {
                        ToastUtils.showToast(MainActivity.this, ErrorMessages.describeError("", MainActivity.this));
                        return;
                    }
                }
                return;
            }
        });
    }
    private void showAddDeviceGuide() {
        // Each guide dialog sets guideActive while it is on screen.
        guideActive =true;
        GuideDialog.show(MainActivity.this, addButton, getString(R.string.guide_add_device_title),
                getString(R.string.guide_add_device_description), new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking through marks the add-device step done and moves on to the
                        // direction step.
                        guideActive=false;
                        AppSettings.setAddDeviceGuideDone(MainActivity.this,true);
                        showDirectionGuide();
                    }
                },new GuideDialog.GuideDismissListener() {});
    }
    private void showNotificationGuide() {
        guideActive =true;
        GuideDialog.show(MainActivity.this, leftIconView, getString(R.string.guide_notification_title),
                getString(R.string.guide_notification_description), new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chain goes notification, then menu, then either the home select
                        // guide or the add-device guide, then direction.
                        AppSettings.setNotificationGuideDone(MainActivity.this,true);
                        guideActive=false;
                        showMenuGuide();
                    }
                },new GuideDialog.GuideDismissListener() {});
    }
    private void showDirectionGuide() {
        guideActive =true;
        GuideDialog.show(MainActivity.this, directionButton, getString(R.string.guide_direction_title),
                getString(R.string.guide_direction_description), new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This click stores the direction-guide-done flag as false while setting
                        // both hint flags, so the else-if chains in onCreate and runStartupGuide
                        // still treat the direction step as pending.
                        guideActive=true;
                        guideRunning =false;
                        AppSettings.setDirectionGuideDone(MainActivity.this,false);
                        AppSettings.setDirectionHintActive(MainActivity.this,true);
                        AppSettings.setDirectionHintShown(MainActivity.this,true);
                    }
                },new GuideDialog.GuideDismissListener() {});
    }
    private void showMenuGuide() {
        // Unlike the other guide steps, this one leaves guideActive unchanged.
        GuideDialog.show(MainActivity.this, rightIconView, getString(R.string.guide_open_menu_title),
                getString(R.string.guide_open_menu_description), new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppSettings.setMenuGuideDone(MainActivity.this,true);
                        // deviceCount is the value last taken in onCreate or onDirectionClicked,
                        // not a fresh count. With devices, the home list shows its select guide with
                        // selectGuidePending set while the home guide is not done. Without devices,
                        // the add-device step follows.
                        if (deviceCount > 0)
                        {
                            if (!AppSettings.isHomeGuideDone(MainActivity.this))
                            {
                                MainFragment.selectGuidePending = true;
                                homeFragment.showSelectGuide();
                            }
                        }
                        else
                        {
                            showAddDeviceGuide();
                        }
                    }
                },new GuideDialog.GuideDismissListener() {});
    }
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is taking text, using the window token of
        // the focused view.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void onProfileClicked(View view)
    {
        guideText.setVisibility(View.GONE);
        toolbarTitle.setText(getString(R.string.edit_info));

        Bundle bundle = new Bundle();

        currentTag = tagProfile;
        // The current user is passed as "item" so the edit screen starts from the stored values.
        bundle.putSerializable("item", this.userInfo);
        showFragment(true, new EditProfileFragment(), bundle, true, 1,
                getString(R.string.edit_profile_fragment));
        // The drawer is closed after the fragment is shown, because the profile button sits in the
        // drawer header.
        drawerLayout.closeDrawers();
    }

    private void runStartupGuide()
    {
        // A second tap on the guide text while a run is in progress is ignored.
        if (guideRunning)
        {
            return;
        }

        guideRunning = true;
        // Jumps to tab 0 so the guide targets the shared homeFragment.
        viewPager.setCurrentItem(0, true);

        // This local currentTag shadows the field and holds the stored screen name, not a menu
        // tag.
        String currentTag = AppSettings.getCurrentScreen(this);
        boolean isHomeTag = currentTag.equals(MainFragment.class.getName());
        boolean isFirstTag = currentTag.equals("first");
        boolean isEmptyTag = currentTag.equals("");

        // On the home screen, on "first" or with no stored screen, four done flags are reset to
        // false. Since the notification flag was just cleared, the first branch runs, and each
        // dialog's click then leads to the next step.
        if (isHomeTag || isFirstTag || isEmptyTag)
        {
            AppSettings.setNotificationGuideDone(this, false);
            AppSettings.setRoutingGuideDone(this, false);
            AppSettings.setAddDeviceGuideDone(this, false);
            AppSettings.setProfileGuideDone(this, false);

            if (!AppSettings.isNotificationGuideDone(this))
            {
                showNotificationGuide();
            }
            else if (!AppSettings.isMenuGuideDone(this))
            {
                showMenuGuide();
            }
            else if (!AppSettings.isAddDeviceGuideDone(this))
            {
                showAddDeviceGuide();
            }
            else if (!AppSettings.isDirectionGuideDone(this))
            {
                showDirectionGuide();
            }
        }
        else
        {
            // On other screens the guide goes through RxBus: 8 for the ticket list, 9 for the safe
            // zone list; any other screen publishes nothing.
            if (currentTag.equals(TicketListFragment.class.getName()))
            {
                RxBus.getInstance().publishGuide(8);
            }
            else if (currentTag.equals(ListOfSafeZoneFragment.class.getName()))
            {
                RxBus.getInstance().publishGuide(9);
            }
        }
    }
    /**
     * Calls the logout endpoint. On an ok_res reply it wipes every local table, the token, the
     * logged-in flag and the sync flags, cancels notifications and the refresh timer, and returns to login. When
     * deleteAccountPending is set it then also opens the account deletion web page.
     */
    public void  logOut() {
        accessToken = AppSettings.getToken(this);
        // The loading dialog is stored so both callbacks, and a failed update check, can dismiss
        // it.
        loadingDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), R.string.pls_wait);
        ApiClient.getInstance().logout(accessToken).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // The dialog is dismissed before the body is read, so it closes on every
                    // reply.
                    loadingDialog.dismiss();
                    // A null body throws here and ends in the catch, which hands the response to
                    // ResponseErrorHandler.
                    if (response.body().equals(getString(R.string.ok_res))) {
                        UserInfoModel.clear(MainActivity.this);
                        Alarm.clear(MainActivity.this);
                        Ticket.clear(MainActivity.this);
                        DeviceInformation.clear(MainActivity.this);
                        NotificationModel.clear(MainActivity.this);
                        AppSettings.setToken(MainActivity.this,"");
                        AppSettings.setLoggedIn(MainActivity.this, false);
                        AppSettings.setProfileSynced(MainActivity.this, false);
                        AppSettings.setDevicesSynced(MainActivity.this, false);
                        AppSettings.setAlarmsSynced(MainActivity.this, false);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears every notification posted by the app before leaving.
                        notificationManager.cancelAll();
                        // Both the task and the timer are cancelled, so no sync runs after the
                        // session ends.
                        refreshTask.cancel();
                        refreshTimer.cancel();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                        // finishAffinity also closes the activities below this one in the task, so
                        // back from login does not come back here.
                        finishAffinity();
                        finishActivity(1);
                        // The delete-account toast and page come after login has started, so the
                        // web page opens on top of the login screen.
                        if (deleteAccountPending) ToastUtils.showToast(MainActivity.this,getString(R.string.delete_account_started));
                        if (deleteAccountPending) {
                            openDeleteAccountPage();
                        }
                    } else {
                        // A body other than ok_res keeps the session; 502 and 400 go to
                        // ResponseErrorHandler, anything else shows a generic error.
                        if (response.code() == 502) {
                            ResponseErrorHandler.handleError(response, MainActivity.this);
                        } else if (response.code() == 400) {
                            ResponseErrorHandler.handleError(response, MainActivity.this);
                        } else {
                            ToastUtils.showToast(MainActivity.this, ErrorMessages.describeError("", MainActivity.this));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ResponseErrorHandler.handleError(response, MainActivity.this);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    // A transport failure dismisses the dialog and shows a toast, and the user
                    // stays logged in.
                    loadingDialog.dismiss();
                    ToastUtils.showToast(MainActivity.this, getString(R.string.error_failur_retrofit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is read, so every string and layout uses the
        // stored language.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    protected void navigateBack() {
        try {
            // While the download layout is visible, only a toast is shown.
            if (downloadDialogLayout.getVisibility()==View.VISIBLE){

                ToastUtils.showToast(this,getString(R.string.currently_updated));
            }else {
                FragmentManager fm = getSupportFragmentManager();
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // Acts only with exactly one back stack entry, the ticket fragment opened at
                // start; with none or several entries nothing happens.
                if (fm.getBackStackEntryCount() == 1) {
                    showDirectionButton();
                    // Removal goes through getFragmentManager(), and super.onBackPressed pops the
                    // single support back stack entry.
                    if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();
                    }
                    toolbarTitle.setText(getString(R.string.list_of_device));
                    guideText.setVisibility(View.VISIBLE);
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void selectMenuItem(String tag,int position) {
        drawerLayout.closeDrawer(drawerGravity);
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        // A different tag clears the screen: the content fragment is removed and every back stack
        // entry popped, so the new screen starts from the device list.
        if (!currentTag.equals(tag)) {
            if (currentFragment != null) {
                try {
                    if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // popBackStack is asynchronous, so the count does not drop during the loop and
                    // one pop is queued per entry.
                    for (int n = 0; n < fm.getBackStackEntryCount(); n++) {
                        fm.popBackStack();
                    }
                }
            }
        }else {
            drawerLayout.closeDrawer(drawerGravity);
        }

            // The switch runs even when the same item is picked again; only the stack clearing is
            // skipped.
            switch (tag) {
                case tagMessage: {
                    if (NetworkUtils.isNetworkAvailable(getApplication())) {
                        guideText.setVisibility(View.GONE);
                        toolbarTitle.setText(R.string.notifications);
                        titleText = toolbarTitle.getText().toString();
                        menuItems.get(0).setColorRes(R.color.black_light);
                        // Clears the new-notification flag so the next buildMenu shows the plain
                        // message icon.
                        AppSettings.setNewNotification(MainActivity.this, false);
                        showFragment(true, new NotificationTabFragment(), null, true, 1, getString(R.string.notification_fragment));
                    }else {
                        ToastUtils.showToast(this,getString(R.string.check_internet));
                    }
                    break;
                }
                case tagHome: {
                    // One-shot: after a startup ticket, the first Home pick leaves the ticket
                    // screen through navigateBack.
                    if (backToHomePending) {
                        navigateBack();
                        backToHomePending = false;
                    }
                    guideText.setVisibility(View.VISIBLE);
                    toolbarTitle.setText(getString(R.string.list_of_device));
                    titleText = toolbarTitle.getText().toString();
                    showDirectionButton();
                    break;
                }
                case tagDirection: {
                    toolbarTitle.setText(getString(R.string.direction));
                    titleText = toolbarTitle.getText().toString();
                    showFragment(true, new ManualRoutingFragment(), null, true, 1,
                            getString(R.string.manual_routing));
                    break;
                }
                case tagRout: {
                    // Unlike the direction button, this path looks only at selectedDevices; with a
                    // selection it posts the sticky route event, starts routing and closes this
                    // activity.
                    if (selectedDevices != null && selectedDevices.size() > 0) {
                        EventBus.getDefault().postSticky(new RouteDevicesEvent((DeviceInformation) null, selectedDevices, "main"));
                        if (AppSettings.isGoogleMapEnabled(MainActivity.this)) {
                            startActivity(new Intent(MainActivity.this, RoutingActivity.class));
                        } else {
                            startActivity(new Intent(MainActivity.this, RoutingNeshanActivity.class));
                        }
                        finish();
                    } else {
                        toolbarTitle.setText(getString(R.string.list_of_device));
                        titleText = toolbarTitle.getText().toString();
                        ToastUtils.showToast(this, getString(R.string.no_device_selected));
                    }
                    break;
                }

                case tagBackUp: {
                    guideText.setVisibility(View.VISIBLE);
                    toolbarTitle.setText(getString(R.string.support));
                    titleText = toolbarTitle.getText().toString();
                    showFragment(true, new TicketListFragment(), null, true, 1,
                            getString(R.string.list_of_ticket_fm));
                    break;
                }
                case tagLanguage: {
                    guideText.setVisibility(View.GONE);
                    toolbarTitle.setText(getString(R.string.language));
                    titleText = toolbarTitle.getText().toString();
                    // The language fragment is shown languageDelay (250 ms) later through a new
                    // Handler on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFragment(true, new LanguageSelectFragment(false), null, true, 1,
                                    getString(R.string.select_language_fragment));
                        }
                    }, languageDelay);
                    break;
                }
                case tagRechargeSimCard: {
                    // Recharge needs a network connection and at least one stored device, each
                    // with its own toast.
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        if (DeviceInformation.getAll(this).size() > 0) {
                            guideText.setVisibility(View.GONE);
                            currentTag = "tag_recharge";
                            toolbarTitle.setText(R.string.charge_sim);
                            currentTag = "tag_safe";
                            titleText = toolbarTitle.getText().toString();
                            showFragment(true, new RechargeFragment(this), null, true, 1,
                                    getString(R.string.list_charge_fragment));
                        } else {
                            ToastUtils.showToast(this, getString(R.string.charge_sim_card));
                        }
                    } else {
                        ToastUtils.showToast(this, getString(R.string.check_internet));
                    }
                    break;
                }

                case tagBuy: {
                    // Buying needs at least one stored device; otherwise renew_your_device is
                    // shown.
                    if (DeviceInformation.getAll(this).size() > 0) {
                        guideText.setVisibility(View.GONE);
                        toolbarTitle.setText(getString(R.string.buy));
                        titleText = toolbarTitle.getText().toString();
                        showFragment(true, new FragmentBuyAccount(), null, true, 1,
                                getString(R.string.fragment_buy));
                    } else {
                        ToastUtils.showToast(this, getString(R.string.renew_your_device));
                    }
                    break;
                }
                case tagMap: {
                    // Maps opens a dialog only; the content frame is left as it is.
                    DialogUtils.showMapDialog(getSupportFragmentManager());
                    break;
                }
                case tagUpdate: {
                    // The flag is cleared first so a status "100" reply can show the update dialog
                    // again, then a manual check runs.
                    AppSettings.setUpdateChecked(this, false);
                    toolbarTitle.setText(getString(R.string.list_of_device));
                    titleText = toolbarTitle.getText().toString();
                    MainActivity.this.checkForUpdate(false);
                    break;
                }
                case tagContactUs: {
                    guideText.setVisibility(View.GONE);
                    toolbarTitle.setText(getString(R.string.contact_us));
                    titleText = toolbarTitle.getText().toString();
                    showFragment(true, new ContactUsFragment(), null, true, 1,
                            getString(R.string.fragment_contactus));
                    break;
                }
                case tagExit: {
                    deleteAccountPending = false;
                    confirmLogout();
                    break;
                }
                case tagDeleteAccount: {
                    accessToken = AppSettings.getToken(this);
                    DialogUtils.showSimpleDialog(getSupportFragmentManager(), R.string.log_delete_account, R.string.delete_account_description,
                            getString(R.string.yes), getString(R.string.cancel), false, false, new DialogActionListener() {
                                public void onShown() {
                                }

                                public void onClosed() {
                                }

                                public void onConfirmed() {
                                    // The flag is set before logOut so its success path opens the
                                    // deletion page.
                                    deleteAccountPending = true;
                                    logOut();
                                }

                                public void onRejected() {
                                }
                            });

                    break;
                }
            }
        // Runs for every tag, even those that only show a dialog or a toast, so the drawer
        // highlight follows the last pick.
        currentTag = tag;
        selectedMenuPosition = position;
        drawerListView.setItemChecked(position, true);
        menuAdapter.setSelectedItem(position);
    }
    public void setTitleText(String title){
        toolbarTitle.setText(title);
    }
    public void showDirectionButton() {
        directionButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void onBackPressed() {
        // Any exception here is printed and the back press is dropped.
        try {
            if (downloadDialogLayout.getVisibility()==View.VISIBLE){

                ToastUtils.showToast(this,getString(R.string.currently_updated));
            }else {
                    // An open drawer takes the back press first and nothing else happens.
                    if (drawerLayout.isDrawerOpen(drawerGravity)) {
                        drawerLayout.closeDrawer(drawerGravity);
                    }

                    else {
                        FragmentManager fm = getSupportFragmentManager();
                        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        // Leaving notifications restores the title of the fragment that was under
                        // it; tags missing from this switch leave the title as it is.
                        if (currentFragment instanceof NotificationTabFragment) {
                            if (previousFragment != null) {
                                switch (previousFragment.getTag().toString()) {
                                    case selectLanguageTag:
                                        toolbarTitle.setText(getString(R.string.select_language));
                                        break;
                                    case listChargeTag:
                                        toolbarTitle.setText(getString(R.string.charge_sim));
                                        break;
                                    case safeZoneTag:
                                        toolbarTitle.setText(getString(R.string.safe_zone));
                                        break;
                                    case safeZoneNeshanTag:
                                        toolbarTitle.setText(getString(R.string.safe_zone));
                                        break;
                                    case safeZoneListTag:
                                        toolbarTitle.setText(getString(R.string.safe_zone));
                                        break;
                                    case contactUsFragmentTag:
                                        toolbarTitle.setText(getString(R.string.contact_us));
                                        break;
                                    case ticketListTag:
                                        toolbarTitle.setText(getString(R.string.support));
                                        break;
                                    case buyFragmentTag:
                                        toolbarTitle.setText(getString(R.string.buy));
                                        break;
                                    case settingsFragmentTag:
                                        toolbarTitle.setText(getString(R.string.setting));
                                        break;
                                    case controlFragmentTag:
                                        toolbarTitle.setText(getString(R.string.control));
                                        break;
                                    case addTicketTag:
                                        toolbarTitle.setText(getString(R.string.support));
                                        break;
                                    case addDeviceTag:
                                        toolbarTitle.setText(getString(R.string.add_device));
                                        break;
                                    case editProfileTag:
                                        toolbarTitle.setText(getString(R.string.edit_info));
                                        break;
                                }
                            }
                        }
                        // With one entry left, the pop returns to the pager, so the device list
                        // title, the guide text and the direction button come back.
                        if (fm.getBackStackEntryCount() == 1) {
                            showDirectionButton();
                            if (getFragmentManager().findFragmentById(R.id.content_frame) != null) {
                                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content_frame)).commit();
                            }
                            String titleToShow = getString(R.string.list_of_device);
                            toolbarTitle.setText(titleToShow);
                            guideText.setVisibility(View.VISIBLE);
                        }
                        // Pops the top back stack entry, or finishes the activity when the stack
                        // is empty.
                        super.onBackPressed();
                    }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void finish() {
        // Every finish, including those from routing and logout, plays the fade and slide-down
        // exit animation.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
    }
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Created with the listener on the main thread, so both delayed posts run there.
         */
        Handler handler = new Handler();

        private void runMenuItem(int position) {
            // The position indexes menuItems, whose order buildMenu sets, and selectMenuItem
            // receives the item's tag with that position.
            MainActivity.this.selectMenuItem(menuItems.get(position).getTag(), position);
        }

        private void scheduleMenuItem(int position) {
            this.handler.postDelayed(() -> DrawerItemClickListener.this.runMenuItem(position), 400);
        }

        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (this.handler == null) {
                this.handler = new Handler();
            }
            // Two delays in a row, 100 ms then 400 ms, so selectMenuItem runs about half a second
            // after the tap.
            this.handler.postDelayed(() -> DrawerItemClickListener.this.scheduleMenuItem(position), 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2296 on API 30 and later, the update link opens once all-files access
        // is granted; otherwise a toast asks for it. Older versions do nothing here.
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    MainActivity.this.openUrl(updateUrl);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.allow_memory), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Plays the slide-in enter animation that the finish override reverses.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        // The theme style is applied before setContentView so the layout inflates with it.
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);

        setContentView(R.layout.activity_main);
        // Restores the link saved in onSaveInstanceState so a recreated update dialog can still
        // open it.
        if (savedInstanceState != null) updateUrl = savedInstanceState.getString("updateUrl");
        deviceModelChecker = new ModelChecker(this);

        analytics = FirebaseAnalytics.getInstance(this);
        appUpdateManager = AppUpdateManagerFactory.create(this);
        if (!AppSettings.isUpdateChecked(this)) {
            AppSettings.setUpdateChecked(this, false);
            checkForUpdate(true);
        }
        
        this.tabLayout = findViewById(R.id.tabIndicator);
        this.contentFrame = findViewById(R.id.frame);
        this.directionButton = findViewById(R.id.directionBtn);
        this.viewPager = findViewById(R.id.pager);
        // A no-op listener; setup methods add their own change listener.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
            }
        });
        this.addButton = findViewById(R.id.add);
        this.rightIconView = findViewById(R.id.toolbar_main_right_icon);
        this.leftIconView = findViewById(R.id.toolbar_main_left_icon);
        this.toolbarTitle = findViewById(R.id.toolbar_main_title);
        // English gets a font loaded from assets for the toolbar title.
        if (AppSettings.getLanguage(App.getAppContext()).equals("en")) {
            Typeface typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
            toolbarTitle.setTypeface(typeface);

        }
        this.downloadDialogLayout = findViewById(R.id.downloadDialog);

        MainActivity.guideText = findViewById(R.id.tv_guide);

        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            try {
                // A launch link needs both status and authority: status "1000" shows
                // payments_successfully, another status shows nothing, and a missing parameter
                // shows payment_failed.
                if (data.getQueryParameter("status")!=null&&data.getQueryParameter("authority")!=null) {
                    if (data.getQueryParameter("status").equals("1000")) {
                        ToastUtils.showToast(getApplication(), getString(R.string.payments_successfully));
                    }
                }else{
                    ToastUtils.showToast(getApplication(), getString(R.string.payment_failed));

                }
            } catch(Exception e){
                e.printStackTrace();

            }
        }
        // At least one stored user row is required; get(0) on an empty list throws here and again
        // where userPkId is read.
        if (UserInfoModel.getAll(MainActivity.this)!=null) {
            this.userInfo = UserInfoModel.getAll(MainActivity.this).get(0);
        }
        // Only one pending launch is handled per creation, in the order alarm, news, ticket.
        if (AppSettings.hasPendingAlarm(this))
        {
            Intent intentNotification;
            // The alarm detail activity follows the same map setting as routing.
            if (AppSettings.isGoogleMapEnabled(this))
            {
                intentNotification = new Intent(this, NotificationDetailActivity.class);
            }
            else
            {
                intentNotification = new Intent(this, NotificationDetailNeshanActivity.class);
            }

            intentNotification.putExtra("isFromNotification", true);
            intentNotification.putExtra("id", AppSettings.getAlarmId(this));
            startActivity(intentNotification);
        }
        else if (AppSettings.hasPendingNews(this))
        {
            Intent intentNews = new Intent(this, FragmentDetailNotificationActivity.class);

            intentNews.putExtra("isFromNotification", true);
            intentNews.putExtra("newsId", AppSettings.getNewsId(this));
            startActivity(intentNews);
        }
        else if (AppSettings.hasPendingTicket(this))
        {
            guideText.setVisibility(View.GONE);
            // The ticket fragment opens over the pager, and the next Home pick goes back from it.
            backToHomePending = true;
            showFragment(false,
                    new AddTicketFragment(Boolean.valueOf(true),
                            AppSettings.getTicketSubject(this),
                            Integer.valueOf(AppSettings.getTicketId(this))), null, true, 1,
                    getString(R.string.add_ticket_fm));
        }
        this.userPkId = UserInfoModel.getAll(App.getAppContext()).get(0).getPkId();
        // The pager is built before the menu and drawer; syncDevices rebuilds it again after its
        // reply.
        setupPagerAll();
        toolbarTitle.setText(getString(R.string.list_of_device));

        // initDrawer hands menuItems to the adapter, so buildMenu must run first.
        buildMenu();
        initDrawer();

        LocalBroadcastManager.getInstance(this).registerReceiver(this.onlineReceiver, new IntentFilter("OnlineDeviceFragment"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.allReceiver, new IntentFilter("AllDeviceFragment"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.offlineReceiver, new IntentFilter("OfflineDeviceFragment"));

        // selectedDevices is replaced by the stored selection, so routing works before any
        // DeviceEvent arrives.
        selectedDevices = DeviceInformation.getAllSelectedDevice(MainActivity.this);

        allSelectedDevices.addAll(DeviceInformation.getAllSelectedDevice(MainActivity.this));

        deviceCount=DeviceInformation.getAll(this).size();
        // Click listeners are set after deviceCount is read, so the direction button and
        // showMenuGuide start from a fresh count.
        directionButton.setOnClickListener(this::onDirectionClicked);
        addButton.setOnClickListener(this::onAddDeviceClicked);
        checkForUpdate(true);
        syncDevices();
        // guideActive is set before the guides; each guide dialog sets it again while it shows.
        this.guideActive = true;

        // The automatic guide runs at most once while the skipped flag stays set, because it is
        // set right before the chain starts; the guide text button can still start runStartupGuide
        // later.
        if (!AppSettings.isGuidesFinished(this))
        {
            if (!AppSettings.isGuideSkipped(this))
            {
                AppSettings.setGuideSkipped(this, true);

                if (!AppSettings.isNotificationGuideDone(this))
                {
                    showNotificationGuide();
                }
                else if (!AppSettings.isMenuGuideDone(this))
                {
                    showMenuGuide();
                }
                else if (!AppSettings.isAddDeviceGuideDone(this))
                {
                    showAddDeviceGuide();
                }
                else if (!AppSettings.isDirectionGuideDone(this))
                {
                    showDirectionGuide();
                }
            }
            else
            {
                this.guideActive = true;
            }
        }

        // Results are delivered on the main thread, so guide dialogs can be shown from onNext.
        RxBus.getInstance().observeUnread()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        unreadSubscription = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Each unread emission shows the add-device guide until it is done; after
                        // that it clears guideActive, which stops timed syncs and device actions
                        // in getDevice.
                        if(!AppSettings.isAddDeviceGuideDone(MainActivity.this)) {
                            showAddDeviceGuide();
                        }else {
                            guideActive = false;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Subscribe
    public void onGuideHide(GuideHideEvent event) {
        guideText.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Records "finish" as the current screen, which runStartupGuide later reads.
        AppSettings.setCurrentScreen(MainActivity.this, "finish");
        // The refresh timer, the pager receivers and the unread subscription end with this activity.
        if (refreshTimer != null) refreshTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.onlineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.allReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.offlineReceiver);
        // unreadSubscription was captured in onSubscribe during onCreate.
        unreadSubscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.setCurrentScreen(MainActivity.this, "finish");
        // EventBus is unregistered on every pause and registered again in onResume, so events
        // posted while paused are missed, apart from sticky ones delivered on the next register.
        EventBus.getDefault().unregister(MainActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 2296 on API 30 and later, the link opens when all-files access is held;
        // older versions show allow_memory_update_app.
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    MainActivity.this.openUrl(updateUrl);
                }
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();

            }

        } else if (requestCode == 10020) {
            // Request 10020 reads the first two results, so at least two entries are expected when
            // any are present; both granted open the link.
            if (grantResults.length > 0) {
                boolean readExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readExternal && writeExternal) {
                    MainActivity.this.openUrl(updateUrl);
                } else {
                    // If either of the two is denied, API 30 and later still open the link when
                    // all-files access is held; older versions show a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            MainActivity.this.openUrl(updateUrl);
                        }

                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registering twice throws in EventBus, so registration is checked first.
        if(!EventBus.getDefault().isRegistered(MainActivity.this)) {
            EventBus.getDefault().register(MainActivity.this);

        }
        // Runs an automatic update check on each resume until openUrl marks the update handled.
        if (!AppSettings.isUpdateChecked(this)) {
            checkForUpdate(true);
        }
        // Safe to call on every resume because the timer guard keeps it to one per instance.
        startRefreshTimer();
    }

    public void startRefreshTimer()   {
        // This guard allows only one timer per activity instance. onResume runs on every return to
        // the foreground, and without the guard timers would stack. logOut cancels the
        // timer on logout, and onDestroy when the activity ends.
        if (refreshTimer != null) return;
        refreshTask= new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread and syncs only while guideActive is true;
                // skipped ticks are not made up later.
                if (guideActive) {
                    syncDevices();
                }
            }
        };
        refreshTimer = new Timer();
        // First run after refreshDelay, then every refreshInterval (both 60000 ms) at a fixed
        // rate.
        refreshTimer.scheduleAtFixedRate(refreshTask,refreshDelay,refreshInterval);
    }

    @Override
    public void onDateSet(DatePickerDialogView view, int year, int monthOfYear, int dayOfMonth) {
        // Parts are joined with hyphens without zero padding, so a single-digit month or day gives
        // one character.
        String date = year + "-" + monthOfYear + "-" + dayOfMonth;
        // Posted sticky, so a subscriber that registers later still gets the chosen date.
        EventBus.getDefault().postSticky(new DeviceEvent(date));
    }
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDeviceAdded(DeviceAddedEvent event) {
        throw null;
    }
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDeviceRemoved(DeviceRemovedEvent event) {
        throw null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileChanged(ProfileChangedEvent event) {
        try {
            // Restores the title saved by the last menu selection; a failure is only printed.
            this.toolbarTitle.setText(titleText);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDevice(DeviceEvent eventNotify) {
        // The event's device must be non-null even for selection events, because it is checked
        // first; only devices not expired and with an expire date pass.
        if (!eventNotify.device.getExpire()&&eventNotify.device.getExpireDate()!=null) {
            // A tag asks for one device screen; an empty or null tag means the event carries a new
            // selection list.
            if (!TextUtils.isEmpty(eventNotify.tag)) {
                switch (eventNotify.tag) {
                    case replayTag: {
                        if (guideActive) {
                            currentTag = "tag_replay";
                            Intent intent;
                            // Replay opens an activity rather than a fragment, with the device
                            // passed as "item" and the activity chosen by the map setting.
                            if (AppSettings.isGoogleMapEnabled(MainActivity.this)) {
                                intent = new Intent(this, ReplayActivity.class);

                            } else {
                                intent = new Intent(this, ReplayNeshanActivity.class);

                            }
                            intent.putExtra("item", eventNotify.device);
                            startActivity(intent);
                        }
                        break;
                    }
                    case safeTag: {
                        if (guideActive) {
                            // Safe zones open only when isConnected is 1; otherwise device_offline
                            // is shown.
                            if (eventNotify.device.getIsConnected()==1) {
                                toolbarTitle.setText(R.string.safe_zone);
                                currentTag = "tag_safe";
                                Bundle safeBundle = new Bundle();
                                safeBundle.putSerializable("item", eventNotify.device);
                                showFragment(true, new ListOfSafeZoneFragment(), safeBundle, true, 1,
                                        getString(R.string.list_safe_fragment));
                            } else {
                                ToastUtils.showToast(this,getString(R.string.device_offline));
                            }
                        }
                        break;
                    }
                    case settingTag: {
                        if (guideActive) {
                            guideText.setVisibility(View.GONE);
                            toolbarTitle.setText(R.string.setting);
                            currentTag = tagEdit;
                            Bundle editBundle = new Bundle();
                            // Settings receives the device under "info", unlike the other screens,
                            // which use "item".
                            editBundle.putSerializable("info", eventNotify.device);
                            showFragment(true, new SettingsFragment(), editBundle, true, 1, getString(R.string.setting_fragment));
                        }
                        break;
                    }
                    case controlTag: {
                        if (guideActive) {
                            if (eventNotify.device.getIsConnected()==1) {
                                // Control needs both a connected device and a model the checker
                                // supports, each failing case with its own toast.
                                if(deviceModelChecker.isSupported(eventNotify.device.getModelName())) {
                                    guideText.setVisibility(View.GONE);
                                    toolbarTitle.setText(R.string.control);
                                    currentTag = "tag_control";
                                    Bundle controlBundle = new Bundle();
                                    controlBundle.putSerializable("item", eventNotify.device);
                                    showFragment(true, new DeviceControlFragment(), controlBundle, true, 1, getString(R.string.control_fragment));
                                }else {
                                    ToastUtils.showToast(this,getString(R.string.err_message_device_is_not_defined_for_control));
                                }
                            } else {
                                ToastUtils.showToast(this,getString(R.string.device_offline));
                            }
                        }
                        break;
                    }

                }
            } else {

                // The selection is replaced, not merged, keeping the same list instance.
                selectedDevices.clear();

                selectedDevices.addAll(eventNotify.devices);
            }
        } else {
            // Expired devices with a date show device_expired; devices without an expire date show
            // connected_server.
            if (eventNotify.device.getExpireDate() != null) {
                ToastUtils.showToast(this, getString(R.string.device_expired));
            } else {
                ToastUtils.showToast(this, getString(R.string.connected_server));

            }
        }
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOffline(OfflineEvent event) {
        throw null;
    }
    @Subscribe
    public void onGuideSkip(GuideSkipEvent event) {
        // Skipping unblocks guideActive and guideRunning and stores the skip, so onCreate will not
        // start the guide chain again.
        this.guideActive = true;
        this.guideRunning = false;
        AppSettings.setGuideSkipped(this,true);
    }
    @Subscribe
    public void onGuideShow(GuideHideEvent.ShowEvent event) {
        guideText.setVisibility(View.VISIBLE);
    }
    public void initDrawer() {

        this.drawerListView = findViewById(R.id.listview_drawer);
        this.drawerLayout = findViewById(R.id.drawer_layout);

        TextView profileButton = findViewById(R.id.btnShowProfile);
        this.profilePicView = findViewById(R.id.profilePicHolder);
        this.nameView = findViewById(R.id.profileName);
        this.nickNameView = findViewById(R.id.profileNickName);
        this.menuAdapter = new MenuAdapter(this, this.menuItems);
        this.drawerListView.setAdapter(this.menuAdapter);
        this.menuAdapter.setItemClickListener(new DrawerItemClickListener());
        // Restores the highlight of the last picked position, or none while it is still -1.
        this.menuAdapter.setSelectedItem(this.selectedMenuPosition);

        // The footer shows the version text after the menu items.
        View footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_derawer, null, false);
        ((PersianTextView) footerView.findViewById(R.id.version)).setText(getString(R.string.version) + " 2.2.25");
        this.drawerListView.addFooterView(footerView);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileClicked(v);

            }
        });
        // guideText was assigned in onCreate before initDrawer, so the listener goes on the
        // current view.
        guideText.setOnClickListener(this::onGuideClicked);
        this.leftIconView.setOnClickListener(this::onLeftIconClicked);
        this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
            }

            public void onDrawerOpened(View drawerView)
            {
                MainActivity.this.drawerOpen = true;
                // Each opening scrolls the list to the top and reloads the user from storage, so
                // profile edits show in the header.
                MainActivity.this.drawerListView.setSelection(0);

                try
                {
                    MainActivity.this.userInfo = UserInfoModel.getAll(MainActivity.this).get(0);

                    String name = MainActivity.this.userInfo.getFirstName() + " "
                            + MainActivity.this.userInfo.getLastName();

                    nameView.setText(name);

                    // Phone mode shows the cell phone under the name; otherwise the email is
                    // shown.
                    if (ResponseErrorHandler.isPhoneMode(MainActivity.this))
                    {
                        nickNameView.setText(userInfo.getCellPhone());
                    }
                    else
                    {
                        nickNameView.setText(userInfo.getEmail());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The profile guide points at the header's profile button while its done flag is
                // false; the view is kept so closing the drawer can react.
                if (!AppSettings.isProfileGuideDone(MainActivity.this))
                {
                    guideView = GuideDialog.show(MainActivity.this, profileButton,
                            getString(R.string.guide_profile_menu_title),
                            getString(R.string.guide_profile_menu_description), new GuideDialog.GuideClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppSettings.setProfileGuideDone(MainActivity.this,true);

                                }
                            },new GuideDialog.GuideDismissListener() {});
                }
            }

            public void onDrawerClosed(View drawerView)
            {
                MainActivity.this.drawerOpen = false;
                // The adapter is refreshed on close so item changes such as colour resets show the
                // next time the drawer opens.
                menuAdapter.updateItems(menuItems);

                // Once a profile guide view exists, closing the drawer marks the guide done even
                // without a click on it.
                if (guideView != null)
                {
                    AppSettings.setProfileGuideDone(MainActivity.this, true);


                }
            }

            public void onDrawerStateChanged(int newState)
            {
            }
        });
        // The right toolbar icon toggles the drawer, hiding the keyboard first.
        this.rightIconView.setOnClickListener(this::toggleDrawer);
    }
    /**
     * Tab 0 shows all devices, tab 1 online and tab 2 offline. Position 0 always returns the
     * shared homeFragment, so showMenuGuide shows the select guide on the list that is actually on screen. The
     * other tabs are created on demand.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager, List<String> titles) {
            super(fragmentManager);
            // The titles list decides the tab count, three in every setup method here.
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();

        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return homeFragment;
                case 1:
                    return new ExpandableDeviceFragment();
                case 2:
                    return new OfflineDevicesFragment();
                // Any position past 2 also returns a new offline fragment.
                default:
                    return new OfflineDevicesFragment();

            }
        }
    }
}
