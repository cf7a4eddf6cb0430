/*
 * Declares the backend endpoints as Retrofit service methods, from which Retrofit builds the proxy
 * ApiClient uses. Each method posts a form-urlencoded body to a path resolved against the
 * configured base URL and returns Call<String>, so responses arrive as raw text through the
 * plain-text converter. The @Field names are the keys the server receives, independent of the Java
 * parameter names and order. Most calls that act on a user's data carry a token field, while
 * login, registration, password reset, phone activation and app-mode calls identify the caller by
 * phone, email or app details instead.
 */
package api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    @FormUrlEncoded
    @POST("/api/login")
    Call<String> login(@Field("phone") String phone, @Field("pushToken") String pushToken, @Field("password") String password, @Field("phoneType") String phoneType);

    /**
     * Integer values are sent as decimal text, for example bankId 3 becomes bankId=3 in the body.
     */
    @FormUrlEncoded
    @POST("/api/deviceRenew")
    Call<String> renewDevice(@Field("token") String token, @Field("userId") Integer userId, @Field("time") Integer time, @Field("deviceId") Integer deviceId, @Field("bankId") Integer bankId);

    @FormUrlEncoded
    @POST("/api/logout")
    Call<String> logout(@Field("token") String token, @Field("pushToken") String pushToken);

    /**
     * encoded = false is Retrofit's default, so the token is percent-encoded like every other
     * field here; a '+' or '=' inside it is escaped before sending.
     */
    @FormUrlEncoded
    @POST("/api/deviceFences")
    Call<String> getDeviceFences(@Field(value = "token", encoded = false) String token);

    @FormUrlEncoded
    @POST("/api/changeLang")
    Call<String> changeLanguage(@Field("token") String token, @Field("userId") Integer userId, @Field("lang") String lang);

    /**
     * One endpoint serves both profile and account edits; an empty activeCode is still sent,
     * because only null values are skipped.
     */
    @FormUrlEncoded
    @POST("/api/editUser")
    Call<String> editUser(@Field("token") String token, @Field("userId") Integer userId, @Field("firstName") String firstName, @Field("lastName") String lastName, @Field("email") String email, @Field("phone") String phone, @Field("password") String password, @Field("activeCode") String activeCode);

    /**
     * phoneNumbers is a single form value, so any list of numbers travels as one string; delete is
     * a String here, whereas setCenterNumber declares it Boolean.
     */
    @FormUrlEncoded
    @POST("/api/sosNumber")
    Call<String> editSosNumbers(@Field(value = "token", encoded = false) String token, @Field(value = "phoneNumbers", encoded = false) String phoneNumbers, @Field(value = "delete", encoded = false) String delete, @Field(value = "deviceId", encoded = false) Integer deviceId);

    /**
     * Same token, deviceId and command shape as x3Control and sendAccAlarm; only the path differs.
     */
    @FormUrlEncoded
    @POST("/api/doorAlarm")
    Call<String> doorAlarm(@Field("token") String token, @Field("deviceId") Integer deviceId, @Field("command") String command);

    /**
     * A Boolean active is sent as true or false, and a null one is omitted entirely;
     * vibrationAlarm posts the same four keys to its own path.
     */
    @FormUrlEncoded
    @POST("/api/lowBatteryAlarm")
    Call<String> lowBatteryAlarm(@Field("token") String token, @Field("active") Boolean active, @Field("mode") Integer mode, @Field("deviceId") Integer deviceId);

    /**
     * Carries a password field alongside disable, so this command is authorized by both the token
     * and that password.
     */
    @FormUrlEncoded
    @POST("/api/remoteControl")
    Call<String> remoteControl(@Field(value = "token", encoded = false) String token, @Field(value = "disable", encoded = false) Boolean disable, @Field(value = "deviceId", encoded = false) Integer deviceId, @Field(value = "password", encoded = false) String password);

    /**
     * The command text is percent-encoded, so spaces or commas inside it reach the server decoded
     * as written.
     */
    @FormUrlEncoded
    @POST("/api/manualCommand")
    Call<String> sendManualCommand(@Field("token") String token, @Field("command") String command, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/emergencyRenew")
    Call<String> emergencyRenew(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getNewsDetail")
    Call<String> getNewsDetail(@Field("token") String token, @Field("newsId") Integer newsId);

    @FormUrlEncoded
    @POST("/api/getTicketList")
    Call<String> getTicketList(@Field("token") String token, @Field("userId") String userId);

    /**
     * Uses the snake_case key ticket_id, unlike the camelCase ticketId of replyTicket and
     * markTicketRead; the parameter order only changes the order of keys in the body.
     */
    @FormUrlEncoded
    @POST("/api/getTicketDetail")
    Call<String> getTicketDetail(@Field("ticket_id") String ticketId, @Field("token") String token);

    /**
     * Posts price, operator, phone and bank alongside the user; the Java parameter names match
     * these keys one to one.
     */
    @FormUrlEncoded
    @POST("/api/rechargeDevice")
    Call<String> rechargeDevice(@Field("token") String token, @Field("userId") Integer userId, @Field("price") Integer price, @Field("operator") String operator, @Field("phone") String phone, @Field("bank") Integer bank);

    /**
     * The path has a nested segment and the keys use snake_case, os_type and app_version; no token
     * is sent.
     */
    @FormUrlEncoded
    @POST("/api/app/mode")
    Call<String> getAppMode(@Field("os_type") String osType, @Field("app_version") String appVersion);

    /**
     * setting is a primitive boolean and cannot be null, so this key is present in every request.
     */
    @FormUrlEncoded
    @POST("/api/setAlarmSetting")
    Call<String> setAlarmSetting(@Field("token") String token, @Field("deviceId") Integer deviceId, @Field("alarmId") Integer alarmId, @Field("setting") boolean setting);

    @FormUrlEncoded
    @POST("/api/getVibration")
    Call<String> getVibration(@Field("token") String token, @Field("deviceId") Integer deviceId);

    /**
     * Sends both a version name string and a numeric version code; isTest is primitive, so it is
     * present in every request.
     */
    @FormUrlEncoded
    @POST("/api/update")
    Call<String> checkUpdate(@Field("token") String token, @Field("operationSystem") String operationSystem, @Field("currentVersion") String currentVersion, @Field("currentVersionCode") Integer currentVersionCode, @Field("userId") Integer userId, @Field("isTest") boolean isTest, @Field("appName") String appName);

    @FormUrlEncoded
    @POST("/api/getAlarmSetting")
    Call<String> getAlarmSetting(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/x3Control")
    Call<String> x3Control(@Field("token") String token, @Field("deviceId") Integer deviceId, @Field("command") String command);

    /**
     * Like the other alarm switches it carries active and mode, plus a radius for this alarm.
     */
    @FormUrlEncoded
    @POST("/api/movingAlarm")
    Call<String> movingAlarm(@Field("token") String token, @Field("active") Boolean active, @Field("mode") Integer mode, @Field("radius") Integer radius, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/replyTicket")
    Call<String> replyTicket(@Field("token") String token, @Field("userId") Integer userId, @Field("ticketId") Integer ticketId, @Field("message") String message);

    @FormUrlEncoded
    @POST("/api/getOverSpeed")
    Call<String> getOverSpeed(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/ticketIsRead")
    Call<String> markTicketRead(@Field("token") String token, @Field("ticketId") Integer ticketId);

    @FormUrlEncoded
    @POST("/api/getCenterNumber")
    Call<String> getCenterNumber(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/activation")
    Call<String> activate(@Field("token") String token, @Field("activationCode") String activationCode);

    /**
     * Only phoneNumber spells out encoded = false, which matches the default used for the other
     * fields.
     */
    @FormUrlEncoded
    @POST("/api/centerNumber")
    Call<String> setCenterNumber(@Field("token") String token, @Field(value = "phoneNumber", encoded = false) String phoneNumber, @Field("delete") Boolean delete, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/email/activation")
    Call<String> activateEmail(@Field("token") String token, @Field("activationCode") String activationCode);

    @FormUrlEncoded
    @POST("/api/getOilStatus")
    Call<String> getOilStatus(@Field("token") String token, @Field("deviceId") Integer deviceId);

    /**
     * data is a free-form string; count is 100 when called through ApiClient.
     */
    @FormUrlEncoded
    @POST("/api/userDeviceTracks")
    Call<String> getUserDeviceTracks(@Field("token") String token, @Field("data") String data, @Field("count") Integer count);

    /**
     * Eleven fields with devicePhone last; editUserDevice sends the same device fields without
     * deviceImei and with deviceId in place of userId.
     */
    @FormUrlEncoded
    @POST("/api/userAddDevice")
    Call<String> addUserDevice(@Field("token") String token, @Field("userId") Integer userId, @Field("deviceName") String deviceName, @Field("deviceType") String deviceType, @Field("deviceImei") String deviceImei, @Field("deviceColor") String deviceColor, @Field("devicePlate") String devicePlate, @Field("deviceOwner") String deviceOwner, @Field("deviceOwnerPhone") String deviceOwnerPhone, @Field("deviceOwnerCellPhone") String deviceOwnerCellPhone, @Field("devicePhone") String devicePhone);

    @FormUrlEncoded
    @POST("/api/getBatteryLow")
    Call<String> getBatteryLow(@Field("token") String token, @Field("deviceId") Integer deviceId);

    /**
     * Shares its path with getDeviceAlarmsPage; this variant posts a devices key, while that one
     * posts deviceId and offset.
     */
    @FormUrlEncoded
    @POST("/api/getDeviceAlarms")
    Call<String> getDeviceAlarms(@Field("token") String token, @Field("devices") String devices);

    /**
     * Sends a speed and a time threshold along with the usual active, mode and deviceId.
     */
    @FormUrlEncoded
    @POST("/api/overSpeedAlarm")
    Call<String> overSpeedAlarm(@Field("token") String token, @Field("active") Boolean active, @Field("speed") Integer speed, @Field("time") Integer time, @Field("mode") Integer mode, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/email/register")
    Call<String> registerEmail(@Field("firstName") String firstName, @Field("lastName") String lastName, @Field("email") String email, @Field("password") String password, @Field("pushToken") String pushToken, @Field("phoneType") String phoneType, @Field("lang") String lang);

    /**
     * The zone goes out as a string, with the hour and minute as separate integers.
     */
    @FormUrlEncoded
    @POST("/api/changeGmt")
    Call<String> changeGmt(@Field("token") String token, @Field("gZone") String gZone, @Field("gHour") Integer gHour, @Field("gMinute") Integer gMinute, @Field("check") Boolean check, @Field("deviceId") Integer deviceId);

    /**
     * The Java parameter aNew maps to the form key new; the dates and lastLocationId are strings,
     * sent in whatever format the caller supplies.
     */
    @FormUrlEncoded
    @POST("/api/devicePlayBack")
    Call<String> devicePlayBack(@Field("new") Boolean aNew, @Field("token") String token, @Field("deviceId") Integer deviceId, @Field("startDate") String startDate, @Field("endDate") String endDate, @Field("lastLocationId") String lastLocationId);

    @FormUrlEncoded
    @POST("/api/vibrationAlarm")
    Call<String> vibrationAlarm(@Field("token") String token, @Field("active") Boolean active, @Field("mode") Integer mode, @Field("deviceId") Integer deviceId);

    /**
     * This path and resendActivation's have no leading slash, so Retrofit resolves them against
     * the base URL's path, while slash-prefixed paths resolve from the host root. With a base URL
     * whose path is only '/', both forms reach the same URL.
     */
    @FormUrlEncoded
    @POST("api/activate")
    Call<String> activateByPhone(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("api/reSendActivation")
    Call<String> resendActivation(@Field("phone") String phone);

    /**
     * latitude and longitude are strings, so the caller controls decimal format and precision.
     */
    @FormUrlEncoded
    @POST("/api/deviceEditFence")
    Call<String> editFence(@Field("token") String token, @Field("latitude") String latitude, @Field("longitude") String longitude, @Field("radius") Integer radius, @Field("fenceName") String fenceName, @Field("mode") String mode, @Field("fenceId") Integer fenceId, @Field("alarmType") Integer alarmType);

    /**
     * Sends both email and phone, whereas registerEmail has no phone field.
     */
    @FormUrlEncoded
    @POST("/api/register")
    Call<String> register(@Field("firstName") String firstName, @Field("lastName") String lastName, @Field("email") String email, @Field("phone") String phone, @Field("password") String password, @Field("pushToken") String pushToken, @Field("phoneType") String phoneType, @Field("lang") String lang);

    @FormUrlEncoded
    @POST("/api/reSendActivationProfile")
    Call<String> resendProfileActivation(@Field("oldPhone") String oldPhone, @Field("newPhone") String newPhone);

    /**
     * isActive is an Integer rather than a Boolean, so it is sent as a digit.
     */
    @FormUrlEncoded
    @POST("/api/deviceStatusFence")
    Call<String> setFenceStatus(@Field("token") String token, @Field("isActive") Integer isActive, @Field("fenceId") Integer fenceId);

    @FormUrlEncoded
    @POST("/api/deviceAddFence")
    Call<String> addFence(@Field("token") String token, @Field("latitude") String latitude, @Field("longitude") String longitude, @Field("radius") Integer radius, @Field("fenceName") String fenceName, @Field("mode") String mode, @Field("deviceId") Integer deviceId, @Field("alarmType") Integer alarmType);

    @FormUrlEncoded
    @POST("/api/userEditDevice")
    Call<String> editUserDevice(@Field("token") String token, @Field("deviceId") Integer deviceId, @Field("deviceName") String deviceName, @Field("deviceType") String deviceType, @Field("deviceColor") String deviceColor, @Field("devicePlate") String devicePlate, @Field("deviceOwner") String deviceOwner, @Field("deviceOwnerPhone") String deviceOwnerPhone, @Field("deviceOwnerCellPhone") String deviceOwnerCellPhone, @Field("devicePhone") String devicePhone);

    @FormUrlEncoded
    @POST("/api/getDisplacement")
    Call<String> getDisplacement(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getPowerOff")
    Call<String> getPowerOff(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/accAlarm")
    Call<String> sendAccAlarm(@Field("token") String token, @Field("deviceId") Integer deviceId, @Field("command") String command);

    @FormUrlEncoded
    @POST("/api/newTicket")
    Call<String> newTicket(@Field("token") String token, @Field("userId") String userId, @Field("subject") String subject, @Field("message") String message, @Field("priority") Integer priority);

    /**
     * offset is filled from ApiClient's pageNumber unchanged.
     */
    @FormUrlEncoded
    @POST("/api/getDeviceAlarms")
    Call<String> getDeviceAlarmsPage(@Field("token") String token, @Field("deviceId") String deviceId, @Field("offset") Integer offset);

    @FormUrlEncoded
    @POST("/api/getNews")
    Call<String> getNews(@Field("token") String token, @Field("lastNewsId") Integer lastNewsId);

    @FormUrlEncoded
    @POST("/api/getRenewPrices")
    Call<String> getRenewPrices(@Field("token") String token, @Field("deviceId") Integer deviceId);

    /**
     * Carries two separate time values, time1 and time2, alongside active and mode.
     */
    @FormUrlEncoded
    @POST("/api/powerOffAlarm")
    Call<String> powerOffAlarm(@Field("token") String token, @Field("active") Boolean active, @Field("mode") Integer mode, @Field("time1") Integer time1, @Field("time2") Integer time2, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getSosNumbers")
    Call<String> getSosNumbers(@Field("token") String token, @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/email/login")
    Call<String> loginEmail(@Field("email") String email, @Field("password") String password, @Field("phoneType") String phoneType);

    @FormUrlEncoded
    @POST("/api/getRenewsBank")
    Call<String> getRenewsBank(@Field("token") String token);

    @FormUrlEncoded
    @POST("/api/getAlarmDetail")
    Call<String> getAlarmDetail(@Field("token") String token, @Field("alarmId") String alarmId);

    /**
     * Versioned under /api/v2; userId is declared as a String.
     */
    @FormUrlEncoded
    @POST("/api/v2/userDevices")
    Call<String> getUserDevices(@Field("token") String token, @Field("userId") String userId);

    @FormUrlEncoded
    @POST("/api/forgetPassword")
    Call<String> forgetPassword(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("/api/email/forgetPassword")
    Call<String> forgetPasswordEmail(@Field("email") String email);
}
