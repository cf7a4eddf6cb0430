/*
 * Holds one Retrofit-built ApiService and wraps each device endpoint so callers never pass the
 * session token. Each method reads the token at call time and reorders its arguments into the
 * ApiService order. It returns an unexecuted Call<String> that the caller must enqueue or execute,
 * and bodies come back as plain strings through ApiClient's converter factory.
 */
package api;

import com.project.xenotictracker.App;

import retrofit2.Call;
import retrofit2.Retrofit;

import util.AppSettings;

/**
 * Second shared client over ApiService for the device-command and playback endpoints. Every call
 * adds the session token from AppSettings itself; replies are plain strings, as with ApiClient.
 */
public class DeviceApiClient {

    /**
     * Created eagerly at class load, which also builds ApiClient's instance for the converter
     * below.
     */
    private static DeviceApiClient instance = new DeviceApiClient();

    /**
     * The base URL comes from the "api.base.url" system property, with a built-in fallback; the
     * converter is an inner class of ApiClient and needs its instance to be created.
     */
    private final ApiService api = new Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", "https://service.example/"))
            .addConverterFactory(ApiClient.getInstance().new PlainTextConverterFactory())
            .build()
            .create(ApiService.class);

    public static DeviceApiClient getInstance() {
        return instance;
    }

    /**
     * Read on every call rather than cached, so a token saved after login applies to the next
     * request.
     */
    private static String token() {
        return AppSettings.getToken(App.getAppContext());
    }

    public Call<String> sendAccAlarm(int deviceId, String command) {
        return api.sendAccAlarm(token(), deviceId, command);
    }

    public Call<String> x3Control(int deviceId, String command) {
        return api.x3Control(token(), deviceId, command);
    }

    public Call<String> doorAlarm(int deviceId, String command) {
        return api.doorAlarm(token(), deviceId, command);
    }

    /**
     * Here the command comes before the device id, unlike the three methods above.
     */
    public Call<String> sendManualCommand(String command, int deviceId) {
        return api.sendManualCommand(token(), command, deviceId);
    }

    /**
     * ApiService takes mode before the device id, so the wrapper moves it; vibrationAlarm below
     * does the same.
     */
    public Call<String> lowBatteryAlarm(Boolean active, int deviceId, Integer mode) {
        return api.lowBatteryAlarm(token(), active, mode, deviceId);
    }

    public Call<String> vibrationAlarm(Boolean active, int deviceId, Integer mode) {
        return api.vibrationAlarm(token(), active, mode, deviceId);
    }

    public Call<String> setCenterNumber(String phone, Boolean delete, int deviceId) {
        return api.setCenterNumber(token(), phone, delete, deviceId);
    }

    /**
     * Radius comes first here but goes after active and mode in the service call.
     */
    public Call<String> movingAlarm(Integer radius, Boolean active, int deviceId, Integer mode) {
        return api.movingAlarm(token(), active, mode, radius, deviceId);
    }

    /**
     * Passed through in the order active, speed, time, mode, device id.
     */
    public Call<String> overSpeedAlarm(Boolean active, int deviceId, Integer speed, Integer time, Integer mode) {
        return api.overSpeedAlarm(token(), active, speed, time, mode, deviceId);
    }

    /**
     * Mode moves ahead of both times in the service call.
     */
    public Call<String> powerOffAlarm(Boolean active, int deviceId, Integer time1, Integer time2, Integer mode) {
        return api.powerOffAlarm(token(), active, mode, time1, time2, deviceId);
    }

    /**
     * The password is sent as received; any encryption happens before this call.
     */
    public Call<String> remoteControl(boolean disable, int deviceId, String encryptedPassword) {
        return api.remoteControl(token(), disable, deviceId, encryptedPassword);
    }

    /**
     * Phone numbers and deletions travel as JSON text built by the caller.
     */
    public Call<String> editSosNumbers(String phoneNumbersJson, String deleteJson, Integer deviceId) {
        return api.editSosNumbers(token(), phoneNumbersJson, deleteJson, deviceId);
    }

    public Call<String> changeGmt(String zone, Integer hour, Integer minute, Boolean check, int deviceId) {
        return api.changeGmt(token(), zone, hour, minute, check, deviceId);
    }

    public Call<String> getBatteryLow(int deviceId) {
        return api.getBatteryLow(token(), deviceId);
    }

    public Call<String> getCenterNumber(int deviceId) {
        return api.getCenterNumber(token(), deviceId);
    }

    public Call<String> getDisplacement(int deviceId) {
        return api.getDisplacement(token(), deviceId);
    }

    public Call<String> getOilStatus(int deviceId) {
        return api.getOilStatus(token(), deviceId);
    }

    public Call<String> getOverSpeed(int deviceId) {
        return api.getOverSpeed(token(), deviceId);
    }

    public Call<String> getPowerOff(int deviceId) {
        return api.getPowerOff(token(), deviceId);
    }

    public Call<String> getSosNumbers(int deviceId) {
        return api.getSosNumbers(token(), deviceId);
    }

    public Call<String> getVibration(int deviceId) {
        return api.getVibration(token(), deviceId);
    }

    /**
     * isNew is the first service argument, ahead of the token, unlike every other method here.
     */
    public Call<String> getReplay(Boolean isNew, int deviceId, String start, String end, String lastLocationId) {
        return api.devicePlayBack(isNew, token(), deviceId, start, end, lastLocationId);
    }
}
