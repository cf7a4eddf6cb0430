/*
 * Builds the notification-settings page for one device: the view is a bare RecyclerView, the
 * device comes from the "info" argument, and its alarm settings are fetched by pkId. When the
 * server answers 200 and the fragment still has an activity, the JSON body is parsed into a list
 * of NotificationTypeModel and shown by NotificationSettingAdapter. Each switch toggle then sends
 * setAlarmSetting for the same pkId. Reply is the shared callback: it reports non-200 answers
 * through ResponseErrorHandler and drops network failures.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.NotificationTypeModel;

import java.util.List;

import adapter.NotificationSettingAdapter;
import api.ApiClient;
import network.ResponseErrorHandler;
import com.project.xenotictracker.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Page 1 of SettingsFragment: the alarm types of the device ("info") with their notification switches. */
public class SettingFragmentNotification extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_main, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment must be created with a DeviceInformation under "info"; missing arguments
        // fail here or at getPkId before any request is sent.
        DeviceInformation device = (DeviceInformation) getArguments().getSerializable("info");
        ApiClient.getInstance().getAlarmSetting(device.getPkId()).enqueue(new Reply() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A reply that arrives after the fragment is detached is dropped, since both the
                // adapter and the error display need an activity; super shows a non-200 status
                // only while an activity exists.
                if (response.code() != 200 || getActivity() == null) {
                    super.onResponse(call, response);
                    return;
                }
                List<NotificationTypeModel> items = new Gson().fromJson(response.body(),
                        new TypeToken<List<NotificationTypeModel>>() {}.getType());
                NotificationSettingAdapter adapter = new NotificationSettingAdapter(getActivity(), items);
                // Each toggle sends its own request, and its plain Reply only surfaces a non-200
                // status.
                adapter.setListener((alarmId, checked) ->
                        ApiClient.getInstance().setAlarmSetting(device.getPkId(), alarmId, checked).enqueue(new Reply()));
                list.setAdapter(adapter);
            }
        });
        // The list is returned empty and is filled later, when the reply arrives on the callback.
        return list;
    }

    /** Shows the server's refusal; a reply the caller does not read is otherwise ignored. */
    private class Reply implements Callback<String> {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (response.code() != 200 && getActivity() != null) ResponseErrorHandler.handleError(response, getActivity());
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
        }
    }
}
