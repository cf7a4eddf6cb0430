/*
 * Lists the latest alarms of every stored device, grouped under one header per device.
 * fetchAlarmsFromServer sends all device ids in one request, replaces the local alarm store with
 * the response and records each device's total. buildAlarmList then reads the alarms back from the
 * store and builds the list adapter, wrapped in a header adapter. The per-device maps, keyed by
 * device name, feed the header adapter and let a header click open FragmentMoreNotification with
 * that device's id and total.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AlarmModel;
import com.project.xenotictracker.model.AlarmViewModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adapter.AlarmHeaderAdapter;
import adapter.AlarmItemDecoration;
import adapter.AlarmListAdapter;

import com.project.xenotictracker.R;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

import network.ResponseErrorHandler;

public class ListMessageFragment extends Fragment{

	private RecyclerView recyclerView;
	private List devices = new ArrayList();
	private List alarms = new ArrayList();
	/**
	 * Maps keyed by device name, holding: the number of alarms loaded from the store, the last
	 * alarm id recorded before the request, the device primary key, and the server total. Devices
	 * that share a name overwrite one another.
	 */
	private HashMap loadedCountByDevice = new HashMap();
	private HashMap lastAlarmIdByDevice = new HashMap();
	private HashMap deviceIdByName = new HashMap();
	private HashMap totalCountByDevice = new HashMap(); 
	/**
	 * Server total per device, indexed in the order of the response; all zeros when the request
	 * fails.
	 */
	private int alarmCounts[];
	private AlarmListAdapter adapter;
	/**
	 * Position in the response while totals are stored.
	 */
	private int deviceIndex = 0;
	/**
	 * Shown by fetchAlarmsFromServer and dismissed by buildAlarmList or by the non-200 branches.
	 */
	private DialogFragment loadingDialog;

	/**
	 * Builds the grouped list from the local store. It pairs alarmCounts[i] with devices.get(i),
	 * so it relies on the response listing devices in the same order as the local device list,
	 * with no more entries than there are devices.
	 */
	private void buildAlarmList() {
		try {
			// Dismissed first, so an exception while building cannot leave it shown.
			loadingDialog.dismiss();
			int resId = R.anim.layout_animation_fall_down;
			LayoutAnimationController animation = AnimationUtils
					.loadLayoutAnimation(getActivity(), resId);
			// position of each device's first alarm in the combined list -> device name
			HashMap headerItemsMap = new HashMap();
			List alarmList = new ArrayList();
			int alarmPositionIndex = 0;
			for (int deviceNumber = 0; deviceNumber < alarmCounts.length; deviceNumber++) {
				DeviceInformation information = (DeviceInformation) devices.get(deviceNumber);
				List<Alarm> deviceAlarms = Alarm.getAllWithId(getActivity(), information.getPkId(), true);
				// Tags each alarm with its device so openAlarm can pass the device id.
				for (int j = 0; j < deviceAlarms.size(); j++) {
					Alarm alarmItem = deviceAlarms.get(j);
					alarmItem.setDeviceId(information.getPkId());
				}
				// Counts are recorded even for a device with no stored alarms, so the header
				// adapter's maps hold an entry for every device looped over.
				totalCountByDevice.put(information.getDeviceName(), alarmCounts[deviceNumber]);
				loadedCountByDevice.put(information.getDeviceName(), deviceAlarms.size());
				deviceIdByName.put(information.getDeviceName(), information.getPkId());
				// A device with stored alarms gets a header at the position of its first alarm.
				// Example: 3 alarms for the first device, none for the second and 2 for the third
				// give headers at 0 and 3, with 5 alarms in all.
				if(!deviceAlarms.isEmpty()) {
					alarms = new ArrayList();
					alarms.addAll(deviceAlarms);
					// The first device starts at 0 and sets the running offset. If it has no
					// alarms, the next device takes the else branch with the offset still at 0.
					if (deviceNumber == 0) {
						headerItemsMap.put(0, information.getDeviceName());
						alarmPositionIndex = alarms.size();
					} else {
						headerItemsMap.put(alarmPositionIndex,
								information.getDeviceName());
						alarmPositionIndex += alarms.size();
					}
					alarmList.addAll(alarms);
				}
			}
			adapter = new AlarmListAdapter(
					getActivity(), alarmList,
					(item, position, isLongClick) -> openAlarm((Alarm) item, position, isLongClick));
			// Header items are built from the position map's entries, one per device that has
			// alarms.
			List headerItems = new ArrayList();
			Set<Map.Entry<Integer, String>> entries = headerItemsMap
					.entrySet();
			Map.Entry<Integer, String>[] elements = entries.toArray(new Map.Entry[0]);
			for (Map.Entry<Integer, String> entry : elements) {
				headerItems.add(new AlarmHeaderAdapter.HeaderItem(entry.getKey(), entry.getValue()));
			}
			AlarmHeaderAdapter.HeaderItem[] headers = new AlarmHeaderAdapter.HeaderItem[headerItems
					.size()];
			FragmentActivity activity = getActivity();
			// Without an attached activity, nothing is set on the RecyclerView.
			if (activity != null) {
				AlarmHeaderAdapter headerAdapter = new AlarmHeaderAdapter(
						activity, R.layout.view_header,
						R.id.header_more, R.id.header, 0, adapter,
						loadedCountByDevice, lastAlarmIdByDevice, totalCountByDevice);
				headerAdapter.setHeaderItems((AlarmHeaderAdapter.HeaderItem[]) headerItems
						.toArray(headers));
				headerAdapter
						.setOnHeaderClickListener(new AlarmHeaderAdapter.OnHeaderClickListener() {
							@Override
							public void onHeaderClick(String deviceName) {
								// Looks up the clicked device's total and id by name, then opens
								// FragmentMoreNotification with the "total" and "idDevice"
								// arguments it reads. A name missing from totalCountByDevice sends
								// a total of 0.
								if (NetworkUtils.isNetworkAvailable(getContext())) {
									int total = 0;
									for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) totalCountByDevice
											.entrySet())) {
										if (entry.getKey().compareTo(deviceName) == 0) {
											total = (Integer) entry.getValue();
										}
									}
									for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) deviceIdByName
											.entrySet())) {
										if (entry.getKey().compareTo(deviceName) == 0) {
											Bundle data = new Bundle();
											data.putInt("total", total);
											data.putInt("idDevice", (Integer) entry.getValue());		
											((MainActivity) getActivity()).showFragment(true, new FragmentMoreNotification(), data,true, 1, getActivity().getResources().getString(R.string.fragment_more_notif));
										}
									}
								} else {
									ToastUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.error_failur_retrofit));
								}
							}
						});
				recyclerView.setLayoutAnimation(animation);
				recyclerView.setAdapter(headerAdapter);
				recyclerView.addItemDecoration(new AlarmItemDecoration(
						getActivity()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Short taps open the detail screen chosen by the map setting, passing the alarm, its device
	 * id and its id. Long presses are ignored, and without a network only a toast is shown.
	 */
	private void openAlarm(Alarm item,int position,boolean isLongClick) {
		if (!isLongClick) {
			if (NetworkUtils.isNetworkAvailable(getContext())) {
				Intent intent;
				if(AppSettings.isGoogleMapEnabled(getActivity())){
					intent = new Intent(getActivity(), NotificationDetailActivity.class);
				}else {
					intent = new Intent(getActivity(), NotificationDetailNeshanActivity.class);
				}
				intent.putExtra("item", item);
				intent.putExtra("idDevice", item.getDeviceId());
				intent.putExtra("idAlarm", item.getId());
				startActivity(intent);
			} else {
				ToastUtils.showToast(getActivity(),
						getActivity().getResources().getString(R.string.error_failur_retrofit));
			}
		}
	}


	/**
	 * Shows the loading dialog, records each device's last alarm id by name, and requests the
	 * alarms for all device ids, sent as a JSON array string.
	 */
	private void fetchAlarmsFromServer() {
		final Gson parser = new Gson();
		JSONArray ids = new JSONArray();
		loadingDialog = DialogUtils.showLoadingDialog(getChildFragmentManager(), R.string.loading);
		List idsAndAlarmInfoList = new ArrayList();
		for (DeviceInformation device : (List<DeviceInformation>) devices) {
			idsAndAlarmInfoList.add(new AlarmViewModel(device.getPkId(), null));
			lastAlarmIdByDevice.put(device.getDeviceName(), device.getLastAlarmId());
			ids.put(device.getPkId());
		}
		String deviceIds = ids.toString();
		ApiClient.getInstance().getDeviceAlarms(deviceIds)
				.enqueue(new Callback() {
					// Without a response the stored alarms are listed with zero totals, so no header
					// offers more.
					@Override
					public void onFailure(Call call, Throwable t) {
						alarmCounts = new int[devices.size()];
						buildAlarmList();
					}

					@Override
					public void onResponse(Call call, Response response) {
						try {
							// A 200 body is a JSON list of AlarmModel, one per device.
							if (response.code() == 200) {
								Type token = new TypeToken<List<AlarmModel>>() {

								}.getType();

								List<AlarmModel> alarmList = parser
										.fromJson((String) response.body(),
												token);
								alarmCounts = new int[alarmList.size()];
								// The local alarm store is cleared before the response is written,
								// so buildAlarmList sees only this response's alarms.
								Alarm.clear(getContext());
								deviceIndex = 0;
								for (AlarmModel currentModel : alarmList) {
								    // Each device's alarms are reversed before storing, and the id
								    // of the last one after reversing is saved as the device's
								    // last alarm id.
								    Collections.reverse(currentModel.getAlarm());
									alarmCounts[deviceIndex] = currentModel.getTotal();
									for (Alarm item : currentModel.getAlarm())
										item.setDeviceId(currentModel
												.getDeviceId());
									if (!currentModel.getAlarm().isEmpty()) {
										Alarm.insert(getActivity(),
												currentModel.getAlarm());
										DeviceInformation.updateAlarmId(
												getActivity(),
												currentModel.getAlarm()

														.get(currentModel
																.getAlarm()
																.size() - 1)
														.getId(),
												currentModel.getDeviceId());
									}
									deviceIndex++;
								}
								buildAlarmList();
							} else if (response.code() == 400) {
								// A 400 dismisses the dialog, lets the error handler respond, then
								// opens the login screen. Any other code dismisses the dialog and
								// shows the generic error.
								loadingDialog.dismiss();
								ResponseErrorHandler.handleError(response, getActivity());
								getActivity().startActivity(
										new Intent(getActivity(),
												LoginActivity.class));
							} else {
								loadingDialog.dismiss();
								ToastUtils.showToast(getActivity(),
										ErrorMessages.describeError("",getActivity()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The stored devices are loaded before fetching, since both the request and buildAlarmList
		// read them. Retrofit delivers the callback later on the main thread, so the layout
		// manager and divider set below are in place by then.
		View view = inflater.inflate(R.layout.fragment_msg, container, false);
		
		AppSettings.setCurrentScreen(getActivity(), ListMessageFragment.class.getName());
		recyclerView = view
				.findViewById(R.id.recyclerview);
		devices = DeviceInformation.getAll(getActivity());
		fetchAlarmsFromServer();

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
				DividerItemDecoration.VERTICAL));
		
		return view;
	}

	@Override
	public void onDestroyView() {
		// Sets the current screen back to "first" as the view goes away.
		AppSettings.setCurrentScreen(getActivity(), "first");
		super.onDestroyView();
	}

}
