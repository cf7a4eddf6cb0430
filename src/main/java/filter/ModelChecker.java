/*
 * Builds control-feature lists from string resources. modelName is accepted but never read, so
 * every model gets the same answer and the same list. The context is kept only to resolve strings.
 */
package filter;

import android.content.Context;

import com.project.xenotictracker.R;

/**
 * Which control features a tracker model offers. The code names no model that lacks a feature, so every model
 * takes remote commands and offers every feature.
 */
public class ModelChecker {

    /**
     * Array order is spinner order after the leading select entry: feature i here becomes spinner
     * item i + 1.
     */
    private static final int[] FEATURES = {R.string.emergency_numbers, R.string.unauthorized_speed_warning,
            R.string.vibration_warning, R.string.movement_alert, R.string.power_cut_warning,
            R.string.low_battery_alert, R.string.disconnect_reconnect_vehicle_power,
            R.string.change_device_time_zone, R.string.custom_commands, R.string.alarm_interface,
            R.string.acc_warning, R.string.door_open_alert};

    private final Context context;

    public ModelChecker(Context context) {
        this.context = context;
    }

    /** The model takes remote commands. */
    public boolean isSupported(String modelName) {
        // Ignores modelName, so every model counts as supported.
        return true;
    }

    /** The control screen's spinner items: "select", then the model's features. */
    public String[] getModelItems(String modelName) {
        // One extra slot for the select prompt at index 0. With twelve features the array holds 13
        // items.
        String[] items = new String[FEATURES.length + 1];
        items[0] = context.getString(R.string.select);
        for (int i = 0; i < FEATURES.length; i++) items[i + 1] = context.getString(FEATURES[i]);
        return items;
    }
}
