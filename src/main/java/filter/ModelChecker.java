package filter;

import android.content.Context;

import res.StringRes;

/**
 * Which control features a tracker model offers. The code names no model that lacks a feature, so every model
 * takes remote commands and offers every feature.
 */
public class ModelChecker {

    private static final int[] FEATURES = {StringRes.emergency_numbers, StringRes.unauthorized_speed_warning,
            StringRes.vibration_warning, StringRes.movement_alert, StringRes.power_cut_warning,
            StringRes.low_battery_alert, StringRes.disconnect_reconnect_vehicle_power,
            StringRes.change_device_time_zone, StringRes.custom_commands, StringRes.alarm_interface,
            StringRes.acc_warning, StringRes.door_open_alert};

    private final Context context;

    public ModelChecker(Context context) {
        this.context = context;
    }

    /** The model takes remote commands. */
    public boolean isSupported(String modelName) {
        return true;
    }

    /** The control screen's spinner items: "select", then the model's features. */
    public String[] getModelItems(String modelName) {
        String[] items = new String[FEATURES.length + 1];
        items[0] = context.getString(StringRes.select);
        for (int i = 0; i < FEATURES.length; i++) items[i + 1] = context.getString(FEATURES[i]);
        return items;
    }
}
