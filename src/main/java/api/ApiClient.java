/*
 * Wraps a Retrofit proxy of ApiService in one process-wide instance, so callers get ready-made
 * HTTP calls for each backend action. The constructor builds an OkHttp client that uses
 * TlsSocketFactory when it provides a trust manager. It then builds a Retrofit instance whose only
 * added converter turns String bodies to and from plain text. Most wrapper methods read the
 * session token from AppSettings at the moment they are called, then reorder or convert their
 * arguments into the field order ApiService declares. Each wrapper returns an unexecuted Call that
 * the caller must execute or enqueue.
 */
package api;

import com.project.xenotictracker.App;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;

import util.AppSettings;

public class ApiClient {

    /**
     * Created eagerly when the class loads, with a base URL (property api.base.url) that ends in "/"; Retrofit
     * requires that trailing slash.
     */
    private static ApiClient instance = new ApiClient(System.getProperty("api.base.url", "https://service.example/"));

    /**
     * Proxy generated by Retrofit from ApiService; every wrapper method below delegates to it.
     */
    private ApiService api;
    /**
     * The Retrofit instance the proxy was created from; its client, base URL and converter apply
     * to every call made through api.
     */
    private Retrofit retrofit;

    /**
     * Private, so the eagerly created static instance is the only one; createRetrofit must run
     * before create, because the proxy is bound to that Retrofit's base URL, client and
     * converters.
     */
    private ApiClient(String endPoint) {
        retrofit = createRetrofit(endPoint);
        api = retrofit.create(ApiService.class);
    }

    private Retrofit createRetrofit(String endPoint) {
        OkHttpClient okHttpClient = new OkHttpClient();

        TlsSocketFactory socketFactory = null;
        // If the TlsSocketFactory constructor throws one of the three caught exceptions, or it
        // yields no trust manager, okHttpClient stays the plain default client. Requests then
        // still go out, but without the custom socket factory and with OkHttp's default timeouts
        // instead of 120 seconds.
        try {
            socketFactory = new TlsSocketFactory();
            if (socketFactory.getTrustManager() != null) {
                // OkHttpClient is immutable, so a new client is built rather than the default
                // being changed; the socket factory and its matching trust manager are passed
                // together, and read, connect and write each get 120 seconds.
                okHttpClient = new OkHttpClient.Builder()
                        .sslSocketFactory(socketFactory, socketFactory.getTrustManager())
                        .readTimeout(120, TimeUnit.SECONDS)
                        .connectTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build();
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Retrofit's baseUrl throws IllegalArgumentException for a malformed URL, and here that
        // would happen during static initialization of the class, surfacing as
        // ExceptionInInitializerError on first use of ApiClient.
        return new Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(new PlainTextConverterFactory())
                .client(okHttpClient)
                .build();
    }

    /**
     * Returns the instance built in the static initializer, which the JVM runs once, so no locking
     * is needed here.
     */
    public static ApiClient getInstance() {
        return instance;
    }

    // Sends and receives request and response bodies as plain strings.
    public class PlainTextConverterFactory extends Converter.Factory {

        /**
         * Content type attached to String request bodies built by this factory.
         */
        private final MediaType mediaType = MediaType.parse("text/plain");

        @Override
        public Converter<?, RequestBody> requestBodyConverter(
                Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory declines the type, so it tries other
            // factories. Values declared with @Field go through Retrofit's string conversion
            // rather than this method, so it only matters for @Body or @Part String parameters.
            if (String.class.equals(type)) {
                return new Converter<String, RequestBody>() {
                    @Override
                    public RequestBody convert(String value) {
                        // OkHttp encodes the string as UTF-8 here, because this media type names
                        // no charset.
                        return RequestBody.create(mediaType, value);
                    }
                };
            }
            return null;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(
                Type type, Annotation[] annotations, Retrofit retrofit) {
            // Every ApiService method returns Call<String>, so each response body passes through
            // this branch.
            if (String.class.equals(type)) {
                return new Converter<ResponseBody, String>() {
                    @Override
                    public String convert(ResponseBody value) throws IOException {
                        // Reads the whole body into memory and closes it, decoding with the
                        // Content-Type charset or UTF-8 by default; callers receive the raw text
                        // and parse it themselves.
                        return value.string();
                    }
                };
            }
            return null;
        }
    }

    /**
     * The token is read at call time, so a token stored after login is used without rebuilding the
     * client; for this endpoint it is the second field rather than the first.
     */
    public Call fetchTicketDetail(String ticketId) {
        return api.getTicketDetail(ticketId, AppSettings.getToken(App.getAppContext()));
    }

    public Call fetchTicketList(Integer userId) {
        // userId.toString() throws NullPointerException for a null userId, because ApiService
        // declares this field as a String.
        return api.getTicketList(AppSettings.getToken(App.getAppContext()), userId.toString());
    }

    public Call login(String phone, String password, String token) {
        // The platform label is fixed to "android" and sent as phoneType, while the token argument
        // fills the pushToken field.
        return api.login(phone, token, password, "android");
    }

    public Call loginEmail(String email, String password, String token) {
        return api.loginEmail(email, password, token);
    }

    public Call logout(String pushToken){
        return api.logout(AppSettings.getToken(App.getAppContext()), pushToken);
    }

    public Call forgetPassword(String phone){
        return api.forgetPassword(phone);
    }

    public Call forgetPasswordEmail(String email){
        return api.forgetPasswordEmail(email);
    }

    public Call createTicket(Integer userId, String subject, String text, Integer priority){
        // String.valueOf turns a null userId into the text "null" instead of throwing, unlike
        // fetchTicketList.
        return api.newTicket(AppSettings.getToken(App.getAppContext()), String.valueOf(userId), subject, text, priority);
    }

    public Call updateUser(Integer userId, Integer time, String planList, String paymentMethod, Integer bankId) {
        return api.rechargeDevice(AppSettings.getToken(App.getAppContext()), userId, time, planList, paymentMethod, bankId);
    }

    public Call activateByPhone(String phone){
        return api.activateByPhone(phone);
    }

    public Call resendActivation(String phone){
        return api.resendActivation(phone);
    }
    public Call resendProfileActivation(String oldPhone, String newPhone){
        return api.resendProfileActivation(oldPhone, newPhone);
    }

    public Call register(String phone, String password, String email, String firstName, String token, String lastName, String type, String lang) {
        // Parameters arrive in a different order from the service signature and are rearranged
        // with firstName first; token fills pushToken and type fills phoneType.
        return api.register(firstName, lastName, email, phone, password, token, type, lang);
    }

    public Call registerEmail(String firstName, String lastName, String email, String password, String token, String type, String lang) {
        return api.registerEmail(firstName, lastName, email, password, token, type, lang);
    }

    public Call replyTicket(Integer userId, String message, Integer ticketId){
        // message and ticketId swap places relative to this method's parameters, to match the
        // service's field order.
        return api.replyTicket(AppSettings.getToken(App.getAppContext()), userId, ticketId, message);
    }

    public Call setAlarmSetting(Integer deviceId, Integer alarmId, boolean setting){
        return api.setAlarmSetting(AppSettings.getToken(App.getAppContext()), deviceId, alarmId, setting);
    }

    public Call markTicketRead(Integer ticketId){
        return api.markTicketRead(AppSettings.getToken(App.getAppContext()), ticketId);
    }

    public Call checkUpdate(String systemType, String appVersion, Integer versionCode, Integer userId, boolean isTest, String appName){
        // isTest goes out as the text "true" or "false", because Retrofit converts field values
        // with toString.
        return api.checkUpdate(AppSettings.getToken(App.getAppContext()), systemType, appVersion, versionCode, userId, isTest, appName);
    }

    public Call activate(String code){
        return api.activate(AppSettings.getToken(App.getAppContext()), code);
    }

    public Call activateEmail(String code){
        return api.activateEmail(AppSettings.getToken(App.getAppContext()), code);
    }

    public Call addDevice(Integer userId, String deviceName, String deviceType, String imei, String activePhone, String deviceColor, String devicePlate, String deviceOwner, String deviceOwnerPhone, String deviceOwnerSecondPhone) {
        // activePhone is the fifth parameter here but is sent last, as devicePhone;
        // deviceOwnerSecondPhone is sent as deviceOwnerCellPhone.
        return api.addUserDevice(AppSettings.getToken(App.getAppContext()), userId, deviceName, deviceType, imei, deviceColor, devicePlate, deviceOwner, deviceOwnerPhone, deviceOwnerSecondPhone, activePhone);
    }

    public Call changeLanguage(String token, Integer userId, String lang) {
        // The token comes from the caller rather than AppSettings, so the caller chooses which
        // token is sent.
        return api.changeLanguage(token, userId, lang);
    }

    public Call addFence(String latitude, String longitude, Integer deviceId, Integer alarmType, Integer radius, String mode, String fenceName) {
        // Arguments are reordered to latitude, longitude, radius, fenceName, mode, deviceId,
        // alarmType; coordinates go out exactly as the strings given, with no number formatting
        // applied.
        return api.addFence(AppSettings.getToken(App.getAppContext()), latitude, longitude, radius, fenceName, mode, deviceId, alarmType);
    }

    public Call editFence(String latitude, String longitude, Integer fenceId, Integer alarmType, Integer radius, String mode, String fenceName) {
        // Same field order as addFence, with fenceId taking deviceId's place.
        return api.editFence(AppSettings.getToken(App.getAppContext()), latitude, longitude, radius, fenceName, mode, fenceId, alarmType);
    }

    public Call getDeviceFences() {
        return api.getDeviceFences(AppSettings.getToken(App.getAppContext()));
    }

    public Call renewDevice(Integer selectedDeviceId, Integer selectedPackageId, Integer amount, Integer paymentMethodId) {
        return api.renewDevice(AppSettings.getToken(App.getAppContext()), selectedDeviceId, selectedPackageId, amount, paymentMethodId);
    }

    public Call setFenceStatus(Integer isActive, Integer fenceId) {
        return api.setFenceStatus(AppSettings.getToken(App.getAppContext()), isActive, fenceId);
    }

    public Call editDevice(Integer deviceId, String deviceName, String deviceType, String activePhone, String deviceColor, String devicePlate, String deviceOwner, String deviceOwnerPhone, String deviceOwnerSecondPhone) {
        return api.editUserDevice(AppSettings.getToken(App.getAppContext()), deviceId, deviceName, deviceType, deviceColor, devicePlate, deviceOwner, deviceOwnerPhone, deviceOwnerSecondPhone, activePhone);
    }

    public Call editUserProfile(String newPhone, Integer userId, String newPassword,  String newEmail, String newName, String newFamily) {
        // Sends an empty activeCode, which still appears in the body as activeCode= because only
        // null fields are dropped; editUserAccount builds the same request with a caller-supplied
        // code.
        return api.editUser(AppSettings.getToken(App.getAppContext()), userId, newName, newFamily, newEmail, newPhone, newPassword, "");
    }
    public Call editUserAccount(String newPhone, Integer userId, String newPassword,  String newEmail, String newName, String newFamily, String activeCode) {
        return api.editUser(AppSettings.getToken(App.getAppContext()), userId, newName, newFamily, newEmail, newPhone, newPassword, activeCode);
    }

    /**
     * The integer is sent as the deviceId field.
     */
    public Call emergencyRenew(Integer deviceAdapterData) {
        return api.emergencyRenew(AppSettings.getToken(App.getAppContext()), deviceAdapterData);
    }

    public Call getAlarmDetail(String alarmId) {
        return api.getAlarmDetail(AppSettings.getToken(App.getAppContext()), alarmId);
    }

    public Call getDeviceAlarms(String deviceId) {
        // deviceId is sent under the key devices.
        return api.getDeviceAlarms(AppSettings.getToken(App.getAppContext()), deviceId);
    }
    public Call getDeviceAlarmsPage(String deviceId, Integer pageNumber) {
        // pageNumber is sent unchanged as offset, for example 2 becomes offset=2, posted to the
        // same path as getDeviceAlarms but keyed deviceId instead of devices.
        return api.getDeviceAlarmsPage(AppSettings.getToken(App.getAppContext()), deviceId, pageNumber);
    }

    public Call getAlarmSetting(Integer deviceId) {
        return api.getAlarmSetting(AppSettings.getToken(App.getAppContext()), deviceId);
    }

    public Call getUserDevices(Integer userId, String token) {
        // The caller supplies the token; this request goes to the versioned v2 path.
        return api.getUserDevices(token, String.valueOf(userId));
    }

    public Call getUserDeviceTracks(String data) {
        // The track count is fixed at 100 for every request made through this method.
        return api.getUserDeviceTracks(AppSettings.getToken(App.getAppContext()), data, 100);
    }

    public Call getNews(Integer lastNewsId) {
        return api.getNews(AppSettings.getToken(App.getAppContext()), lastNewsId);
    }

    public Call getNewsDetail(Integer newsId) {
        return api.getNewsDetail(AppSettings.getToken(App.getAppContext()), newsId);
    }

    public Call getAppMode(String systemType, String appVersion) {
        // Sends no token, so it does not depend on a stored session.
        return api.getAppMode(systemType, appVersion);
    }

    public Call getRenewPrices(Integer deviceId) {
        return api.getRenewPrices(AppSettings.getToken(App.getAppContext()), deviceId);
    }

    public Call getRenewsBank() {
        return api.getRenewsBank(AppSettings.getToken(App.getAppContext()));
    }
}
