/*
 * sync() enqueues one server call. Its callback parses the JSON body into device records, writes
 * each online flag through DeviceInformation.updateStatus, appends to the shared device list and
 * then calls complete. complete and setSyncListener are synchronized on this object and share the
 * done flag. A listener set before the reply is called from complete, and one set afterwards is
 * posted to the main looper. A non-200 code, a null body or a failed call never sets done, so no
 * listener hears of it.
 */
package com.project.xenotictracker.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceType;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * One pass of the routing screens' device sync: reads the user's devices from the server, stores
 * each one's online state and keeps (id, type, online) for the map icons; the listener hears of it
 * on the main thread, also when it is attached after sync() was called.
 */
public class DeviceSync {

    public interface SyncListener {
        void onSyncComplete();
    }

    private final Context context;
    private final Integer userPkId;
    private final List<DeviceType> devices = new ArrayList<>();
    private SyncListener listener;
    /**
     * Set once by complete and never cleared. Calling sync again appends the devices a second time
     * rather than replacing them.
     */
    private boolean done;

    public DeviceSync(Context context, Integer userPkId) {
        // Keeps the application context, so a pending call does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.userPkId = userPkId;
    }

    public void sync() {
        ApiClient.getInstance().getUserDevices(userPkId, AppSettings.getToken(context)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200 || response.body() == null) return;
                // The body is cast to String, so the call must return its body as text; Gson then
                // reads it as a JSON array of device objects.
                List<DeviceInfoResponse> list = new Gson().fromJson((String) response.body(), new TypeToken<List<DeviceInfoResponse>>() {
                }.getType());
                for (DeviceInfoResponse device : list) {
                    DeviceInformation.updateStatus(context, device.getIsConnected(), device.getId());
                    devices.add(new DeviceType(device.getId(), device.getDeviceType(), device.getIsConnected()));
                }
                complete();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    private synchronized void complete() {
        done = true;
        if (listener != null) listener.onSyncComplete();
    }

    public synchronized void setSyncListener(SyncListener listener) {
        this.listener = listener;
        // The listener must not be null once done is set, since the method reference binds it
        // here. Posting runs the callback on a later main-thread turn rather than inside this
        // call.
        if (done) new Handler(Looper.getMainLooper()).post(listener::onSyncComplete);
    }

    public List<DeviceType> getDevices() {
        // Returns the live list, not a copy, so it is complete only once the listener has fired.
        return devices;
    }
}
