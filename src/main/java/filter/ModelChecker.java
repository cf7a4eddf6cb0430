package filter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import res.StringRes;

/**
 * Which control features a tracker model offers. Models not in the table get every feature; a model
 * listed with none takes no remote commands.
 */
public class ModelChecker {

    private static final int[] ALL = {StringRes.emergency_numbers, StringRes.unauthorized_speed_warning,
            StringRes.vibration_warning, StringRes.movement_alert, StringRes.power_cut_warning,
            StringRes.low_battery_alert, StringRes.disconnect_reconnect_vehicle_power,
            StringRes.change_device_time_zone, StringRes.custom_commands, StringRes.alarm_interface,
            StringRes.acc_warning, StringRes.door_open_alert};
    private static final Map<String, int[]> MODELS = new HashMap<>();

    static {
        MODELS.put("personal", new int[0]);
        MODELS.put("vehicle", new int[]{StringRes.emergency_numbers, StringRes.unauthorized_speed_warning,
                StringRes.vibration_warning, StringRes.movement_alert, StringRes.power_cut_warning,
                StringRes.low_battery_alert, StringRes.disconnect_reconnect_vehicle_power,
                StringRes.change_device_time_zone, StringRes.custom_commands});
        MODELS.put("vehicle_x3", ALL);
    }

    private final Context context;

    public ModelChecker(Context context) {
        this.context = context;
    }

    private static int[] features(String modelName) {
        int[] features = modelName == null ? null : MODELS.get(modelName);
        return features == null ? ALL : features;
    }

    /** The model takes remote commands. */
    public boolean isSupported(String modelName) {
        return features(modelName).length > 0;
    }

    /** The control screen's spinner items: "select", then the model's features. */
    public String[] getModelItems(String modelName) {
        int[] features = features(modelName);
        String[] items = new String[features.length + 1];
        items[0] = context.getString(StringRes.select);
        for (int i = 0; i < features.length; i++) items[i + 1] = context.getString(features[i]);
        return items;
    }
}
