/*
 * Static getters and setters over the private preferences file app_settings. Each public method
 * names one key and a default and routes through prefs, the typed get overloads and put. Reads
 * return the default while a key is absent. Writes use apply, so they reach memory at once and
 * disk in the background. Many keys have only a setter or only a getter here; a getter without a
 * setter reads its default until that key is written.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.project.xenotictracker.App;

/**
 * The app's stored settings: one SharedPreferences file, one key per stored value. A null context
 * falls back to the application context, because several callers run in async callbacks.
 */
public class AppSettings {

    /**
     * A null context uses App.getAppContext(). Both reach the same file, since its name and mode
     * are fixed.
     */
    private static SharedPreferences prefs(Context context) {
        return (context != null ? context : App.getAppContext()).getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Each typed read must match the type stored under its key. SharedPreferences throws
     * ClassCastException when, for example, getBoolean meets a key saved as a string.
     */
    private static boolean get(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static String get(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    private static int get(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    /**
     * One writer for every type. Null removes the key, so the getter falls back to its default.
     * Boolean and Integer keep their own types, and any other object is stored as its toString, so
     * a getter must read it as a string.
     */
    private static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Removing the key instead of storing null is what makes getUserId return null again after
        // setUserId(c, null).
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, value.toString());
        // apply updates the in-memory values before returning, so a get right after a put sees the
        // new value even before the disk write ends.
        editor.apply();
    }

    /**
     * Defaults to fa, so a fresh install starts in Persian and LocaleHelper lays it out right to
     * left.
     */
    public static String getLanguage(Context c) { return get(c, "language", "fa"); }
    public static void setLanguage(Context c, String language) { put(c, "language", language); }
    /**
     * Kept apart from language: getLanguage always returns a value, so only this flag tells
     * whether the user picked one.
     */
    public static boolean isLanguageSet(Context c) { return get(c, "language_set", false); }
    public static void setLanguageSet(Context c, boolean set) { put(c, "language_set", set); }
    /** The language sent at login is taken unless the user chose one by hand. */
    public static boolean shouldSyncLanguage(Context c) { return !isLanguageSet(c); }

    /**
     * Reads an empty string, never null, while no token is stored.
     */
    public static String getToken(Context c) { return get(c, "token", ""); }
    public static void setToken(Context c, String token) { put(c, "token", token); }
    /**
     * Checks contains first, so an unset id reads as null rather than 0, while a stored 0 still
     * reads as 0.
     */
    public static Integer getUserId(Context c) { return prefs(c).contains("user_id") ? get(c, "user_id", 0) : null; }
    public static void setUserId(Context c, Integer userId) { put(c, "user_id", userId); }
    public static boolean isLoggedIn(Context c) { return get(c, "logged_in", false); }
    /**
     * Reads false on a fresh install until a login stores true.
     */
    public static void setLoggedIn(Context c, boolean loggedIn) { put(c, "logged_in", loggedIn); }
    /** The push (FCM) token, sent as pushToken at login and register. */
    public static String getPushToken(Context c) { return get(c, "push_token", ""); }
    /**
     * Reads an empty string until a push token is stored.
     */
    public static void setPushToken(Context c, String token) { put(c, "push_token", token); }
    public static String getUsername(Context c) { return get(c, "username", ""); }
    public static void setUsername(Context c, String username) { put(c, "username", username); }
    public static String getPassword(Context c) { return get(c, "password", ""); }
    public static void setPassword(Context c, String password) { put(c, "password", password); }
    /** "FirstPage", "SignUp" or "". */
    public static String getAuthPage(Context c) { return get(c, "auth_page", ""); }
    /**
     * Stored as given. Readers compare it with those values, and any other string matches none of
     * them.
     */
    public static void setAuthPage(Context c, String page) { put(c, "auth_page", page); }
    /**
     * The setters from here through setStartupFlag only write; nothing in this class reads those
     * keys back.
     */
    public static void setSessionActive(Context c, boolean v) { put(c, "session_active", v); }
    public static void setRegistered(Context c, boolean v) { put(c, "registered", v); }
    public static void setActivated(Context c, boolean v) { put(c, "activated", v); }
    public static void setVerified(Context c, boolean v) { put(c, "verified", v); }
    public static void setFirstRun(Context c, boolean v) { put(c, "first_run", v); }
    public static void setPendingActivation(Context c, boolean v) { put(c, "pending_activation", v); }
    public static void setStartupFlag(Context c, boolean v) { put(c, "startup_flag", v); }
    /** False only when /api/app/mode answered "test". */
    public static boolean isReleaseMode(Context c) { return get(c, "release_mode", true); }
    /**
     * True and false are both stored explicitly, so once a mode has been written, the default of
     * true no longer applies.
     */
    public static void setReleaseMode(Context c, boolean release) { put(c, "release_mode", release); }
    /**
     * Written here, but no getter in this class reads country_code.
     */
    public static void setCountryCode(Context c, String code) { put(c, "country_code", code); }

    /** How many 31-day months the replay date pickers look back (login "playBackMonthCount"). */
    public static int getPlayBackMonthCount(Context c) { return get(c, "playback_months", 1); }
    /**
     * The Integer is boxed. Passing null removes the key, and the getter returns 1 again.
     */
    public static void setPlayBackMonthCount(Context c, Integer months) { put(c, "playback_months", months); }
    /** Longest replay span in days (login "playBackMaxWeek"). */
    public static int getMaxReplayDays(Context c) { return get(c, "playback_max", 7); }
    /**
     * Passing null removes the key, so the getter falls back to 7 days.
     */
    public static void setMaxReplayDays(Context c, Integer days) { put(c, "playback_max", days); }

    /** Class name of the visible screen, "first" back on home, "finish" when MainActivity pauses. */
    public static String getCurrentScreen(Context c) { return get(c, "current_screen", ""); }
    /**
     * Any string is accepted; readers compare it with class names and with the values first and
     * finish.
     */
    public static void setCurrentScreen(Context c, String screen) { put(c, "current_screen", screen); }

    /**
     * Each pending target is a boolean flag plus its own id key. Clearing the flag leaves the id
     * at its last value until it is overwritten.
     */
    public static boolean hasPendingAlarm(Context c) { return get(c, "pending_alarm", false); }
    public static void setPendingAlarm(Context c, boolean v) { put(c, "pending_alarm", v); }
    /**
     * Alarm ids are strings that read empty while unset, while news and ticket ids are ints that
     * read 0.
     */
    public static String getAlarmId(Context c) { return get(c, "pending_alarm_id", ""); }
    public static void setAlarmId(Context c, String id) { put(c, "pending_alarm_id", id); }
    public static boolean hasPendingNews(Context c) { return get(c, "pending_news", false); }
    public static void setPendingNews(Context c, boolean v) { put(c, "pending_news", v); }
    public static int getNewsId(Context c) { return get(c, "pending_news_id", 0); }
    public static void setNewsId(Context c, int id) { put(c, "pending_news_id", id); }
    public static boolean hasPendingTicket(Context c) { return get(c, "pending_ticket", false); }
    public static void setPendingTicket(Context c, boolean v) { put(c, "pending_ticket", v); }
    /**
     * Reads 0 while no ticket is pending an open.
     */
    public static int getTicketId(Context c) { return get(c, "pending_ticket_id", 0); }
    public static void setTicketId(Context c, int id) { put(c, "pending_ticket_id", id); }
    public static String getTicketSubject(Context c) { return get(c, "pending_ticket_subject", ""); }
    /**
     * Stored next to the ticket id and read together with it, so both should describe the same
     * ticket.
     */
    public static void setTicketSubject(Context c, String subject) { put(c, "pending_ticket_subject", subject); }
    /**
     * The only pending-open key that defaults to true. No setter here, so it reads true until
     * open_detail is written.
     */
    public static boolean shouldOpenDetail(Context c) { return get(c, "open_detail", true); }
    public static boolean isOpenedFromNotification(Context c) { return get(c, "opened_from_notification", false); }
    /**
     * Reads false until a notification tap stores true.
     */
    public static void setOpenedFromNotification(Context c, boolean v) { put(c, "opened_from_notification", v); }
    /**
     * Write-only in this class.
     */
    public static void setDetailScreenShown(Context c, boolean v) { put(c, "detail_screen_shown", v); }
    public static boolean hasNewNotification(Context c) { return get(c, "new_notification", false); }
    /**
     * Reads false until a new notification is recorded.
     */
    public static void setNewNotification(Context c, boolean v) { put(c, "new_notification", v); }
    public static int getLastNewsId(Context c) { return get(c, "last_news_id", 0); }
    /**
     * Reads 0 before any news id has been stored.
     */
    public static void setLastNewsId(Context c, int id) { put(c, "last_news_id", id); }
    /**
     * Write-only in this class.
     */
    public static void setNewsScreenActive(Context c, boolean v) { put(c, "news_screen_active", v); }

    /** True opens the Google map screens, false the Neshan ones; written only by MapDialog. */
    public static boolean isGoogleMapEnabled(Context c) { return get(c, "google_map", true); }
    /**
     * Reads true on a fresh install, so the Google map screens are the default.
     */
    public static void setGoogleMapEnabled(Context c, boolean v) { put(c, "google_map", v); }
    public static boolean isDarkMode(Context c) { return get(c, "dark_mode", false); }
    /**
     * Dark mode reads false on a fresh install.
     */
    public static void setDarkMode(Context c, boolean v) { put(c, "dark_mode", v); }
    /**
     * multi_select and show_all have only getters here, so both read false until those keys are
     * written.
     */
    public static boolean isMultiSelect(Context c) { return get(c, "multi_select", false); }
    public static boolean isShowAll(Context c) { return get(c, "show_all", false); }
    /**
     * The setters from here through setRouteOpened only write flags that no getter in this class
     * reads.
     */
    public static void setDevicesLoaded(Context c, boolean v) { put(c, "devices_loaded", v); }
    public static void setMapLoaded(Context c, boolean v) { put(c, "map_loaded", v); }
    public static void setRouteOpened(Context c, boolean v) { put(c, "route_opened", v); }
    /**
     * Reads false until tracking_enabled is written; no setter here writes it.
     */
    public static boolean isTrackingEnabled(Context c) { return get(c, "tracking_enabled", false); }
    public static boolean isUpdateChecked(Context c) { return get(c, "update_checked", false); }
    /**
     * Reads false on a fresh install until set to true.
     */
    public static void setUpdateChecked(Context c, boolean v) { put(c, "update_checked", v); }
    /**
     * The setters from here through setDeviceInfoChanged only write sync and change markers that
     * no getter in this class reads.
     */
    public static void setProfileSynced(Context c, boolean v) { put(c, "profile_synced", v); }
    public static void setDevicesSynced(Context c, boolean v) { put(c, "devices_synced", v); }
    public static void setAlarmsSynced(Context c, boolean v) { put(c, "alarms_synced", v); }
    public static void setDeviceListChanged(Context c, boolean v) { put(c, "device_list_changed", v); }
    public static void setDeviceInfoChanged(Context c, boolean v) { put(c, "device_info_changed", v); }

    // First-run guide flags
    public static boolean isNotificationGuideDone(Context c) { return get(c, "notification_guide_done", false); }
    /**
     * Like every guide flag below, it reads as not done on a fresh install, because the boolean
     * default is false.
     */
    public static void setNotificationGuideDone(Context c, boolean v) { put(c, "notification_guide_done", v); }
    public static boolean isMenuGuideDone(Context c) { return get(c, "menu_guide_done", false); }
    /**
     * Separate key from menu_guide_shown further down; the two are read and written independently.
     */
    public static void setMenuGuideDone(Context c, boolean v) { put(c, "menu_guide_done", v); }
    public static boolean isAddDeviceGuideDone(Context c) { return get(c, "add_device_guide_done", false); }
    public static void setAddDeviceGuideDone(Context c, boolean v) { put(c, "add_device_guide_done", v); }
    public static boolean isDirectionGuideDone(Context c) { return get(c, "direction_guide_done", false); }
    public static void setDirectionGuideDone(Context c, boolean v) { put(c, "direction_guide_done", v); }
    public static boolean isProfileGuideDone(Context c) { return get(c, "profile_guide_done", false); }
    public static void setProfileGuideDone(Context c, boolean v) { put(c, "profile_guide_done", v); }
    public static boolean isGuideSkipped(Context c) { return get(c, "guide_skipped", false); }
    /**
     * A single flag, independent of each guide's own done flag; setting it leaves the others
     * unchanged.
     */
    public static void setGuideSkipped(Context c, boolean v) { put(c, "guide_skipped", v); }
    /**
     * home_guide_done and guides_finished have only getters here, so both read false until those
     * keys are written.
     */
    public static boolean isHomeGuideDone(Context c) { return get(c, "home_guide_done", false); }
    public static boolean isGuidesFinished(Context c) { return get(c, "guides_finished", false); }
    /**
     * The setters from here through setDisableSafeZoneGuideShown only write; nothing here reads
     * their keys.
     */
    public static void setRoutingGuideDone(Context c, boolean v) { put(c, "routing_guide_done", v); }
    public static void setDirectionHintActive(Context c, boolean v) { put(c, "direction_hint_active", v); }
    public static void setDirectionHintShown(Context c, boolean v) { put(c, "direction_hint_shown", v); }
    public static void setSelectGuideShown(Context c, boolean v) { put(c, "select_guide_shown", v); }
    public static void setDisableSafeZoneGuideShown(Context c, boolean v) { put(c, "disable_safe_zone_guide_shown", v); }
    public static boolean isMenuGuideShown(Context c) { return get(c, "menu_guide_shown", false); }
    /**
     * Independent of menu_guide_done, despite the similar name.
     */
    public static void setMenuGuideShown(Context c, boolean v) { put(c, "menu_guide_shown", v); }
    public static boolean isSettingGuideShown(Context c) { return get(c, "setting_guide_shown", false); }
    /**
     * Reads false until the setting screen's guide has been marked as shown.
     */
    public static void setSettingGuideShown(Context c, boolean v) { put(c, "setting_guide_shown", v); }
    public static boolean isReplayGuideShown(Context c) { return get(c, "replay_guide_shown", false); }
    /**
     * Reads false until the replay guide has been marked as shown.
     */
    public static void setReplayGuideShown(Context c, boolean v) { put(c, "replay_guide_shown", v); }
    public static boolean isControlGuideShown(Context c) { return get(c, "control_guide_shown", false); }
    /**
     * Reads false until the control guide has been marked as shown.
     */
    public static void setControlGuideShown(Context c, boolean v) { put(c, "control_guide_shown", v); }
    public static boolean isSafeZoneGuideShown(Context c) { return get(c, "safe_zone_guide_shown", false); }
    /**
     * The safe-zone list, edit and add guides each keep their own key.
     */
    public static void setSafeZoneGuideShown(Context c, boolean v) { put(c, "safe_zone_guide_shown", v); }
    public static boolean isEditSafeZoneGuideShown(Context c) { return get(c, "edit_safe_zone_guide_shown", false); }
    /**
     * Independent of safe_zone_guide_shown and add_safe_zone_guide_shown.
     */
    public static void setEditSafeZoneGuideShown(Context c, boolean v) { put(c, "edit_safe_zone_guide_shown", v); }
    public static boolean isAddSafeZoneGuideShown(Context c) { return get(c, "add_safe_zone_guide_shown", false); }
    /**
     * Reads false until the add safe-zone guide has been marked as shown.
     */
    public static void setAddSafeZoneGuideShown(Context c, boolean v) { put(c, "add_safe_zone_guide_shown", v); }
    public static boolean isIntroShown(Context c) { return get(c, "intro_shown", false); }
    /**
     * Reads false until the intro has been marked as shown.
     */
    public static void setIntroShown(Context c, boolean v) { put(c, "intro_shown", v); }
    /**
     * These four keys feed PrefsHelper.guideCompleted, which is true only when all four read true.
     */
    public static boolean isLoginGuideShown(Context c) { return get(c, "login_guide_shown", false); }
    public static void setLoginGuideShown(Context c, boolean v) { put(c, "login_guide_shown", v); }
    public static boolean isRegisterGuideShown(Context c) { return get(c, "register_guide_shown", false); }
    /**
     * Part of the four-step splash check in PrefsHelper.
     */
    public static void setRegisterGuideShown(Context c, boolean v) { put(c, "register_guide_shown", v); }
    public static boolean isActivationGuideShown(Context c) { return get(c, "activation_guide_shown", false); }
    /**
     * Part of the four-step splash check in PrefsHelper.
     */
    public static void setActivationGuideShown(Context c, boolean v) { put(c, "activation_guide_shown", v); }
    public static boolean isLanguageGuideShown(Context c) { return get(c, "language_guide_shown", false); }
    /**
     * The last of the four splash keys; until it is true, PrefsHelper reports the guide as not
     * complete.
     */
    public static void setLanguageGuideShown(Context c, boolean v) { put(c, "language_guide_shown", v); }
    public static boolean isTicketGuideShown(Context c) { return get(c, "ticket_guide_shown", false); }
    /**
     * Reads false until the ticket guide has been marked as shown.
     */
    public static void setTicketGuideShown(Context c, boolean v) { put(c, "ticket_guide_shown", v); }
    public static boolean isPasswordGuideShown(Context c) { return get(c, "password_guide_shown", false); }
    /**
     * Reads false until the password guide has been marked as shown.
     */
    public static void setPasswordGuideShown(Context c, boolean v) { put(c, "password_guide_shown", v); }
    /**
     * A guard flag that reads false until register_event_handled is stored as true.
     */
    public static boolean isRegisterEventHandled(Context c) { return get(c, "register_event_handled", false); }
    public static void setRegisterEventHandled(Context c, boolean v) { put(c, "register_event_handled", v); }
}
