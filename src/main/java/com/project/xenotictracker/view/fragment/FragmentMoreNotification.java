/*
 * Shows one device's alarms as a paged list. fetchAlarmPage requests a page from ApiClient; the
 * first successful page builds the RecyclerView adapter through showFirstPage, and later pages are
 * appended through appendAlarmPage. Those later pages are requested when the adapter's load-more
 * listener fires. deviceId, totalCount, loadedCount and lastRequestedPage are static, so every
 * instance shares them and they outlive it, while nextPage and loadingMore belong to the instance.
 * onCreateView reads the device id and total from the arguments before the first request, and
 * comparing loadedCount with totalCount picks the message shown when a request fails.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AlarmModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import adapter.ItemClickListener;
import adapter.PagedAlarmAdapter;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

import network.ResponseErrorHandler;

public class FragmentMoreNotification extends Fragment {

	/**
	 * Static fields, set from the arguments in onCreateView and kept across instances. loadedCount
	 * grows by each page's size and is compared with totalCount to choose which message to show on
	 * failure.
	 */
	private static int deviceId,totalCount,loadedCount = 0;
	/**
	 * Page number to request next: null until the first page is shown, then 1, and one more after
	 * each appended page.
	 */
	private Integer nextPage = null;
	/**
	 * Highest page already requested. fetchAlarmPage drops any request whose page is not above it;
	 * 0 means nothing has been requested yet.
	 */
	private static Integer lastRequestedPage = 0;

	private LinearLayoutManager layoutManager;
	private PagedAlarmAdapter adapter;
	private RecyclerView alarmList;
	private List alarms = new ArrayList();
	private ImageView refreshButton;
	private ProgressBar progressBar;
	private TextView titleLabel;
	/**
	 * Set once the adapter asks for more. After that, every non-empty successful response is
	 * appended instead of rebuilding the adapter.
	 */
	private boolean loadingMore = false;

	/**
	 * Requests the given page for the device and routes the result. The call is skipped when page
	 * is not above lastRequestedPage, unless nothing has been requested yet. Example: once page 1
	 * is requested, a second load-more for page 1 arriving before the response finds 1 < 1 false
	 * and does nothing.
	 */
	private void fetchAlarmPage(String deviceIdText, Integer page) {
		final Gson parser = new Gson();
		if (lastRequestedPage == 0 || lastRequestedPage < page) {
			// A null page, as on the first load, leaves lastRequestedPage at 0, so the following
			// request for page 1 still passes the check.
			if (page != null) {
				lastRequestedPage = page;
			}
			ApiClient.getInstance().getDeviceAlarmsPage(deviceIdText, page)
					.enqueue(new Callback() {
						@Override
						public void onFailure(Call call, Throwable t) {
							if (getActivity() != null) {
								// When everything counted has been loaded, only the loading row is
								// cleared. When nothing has been loaded, the refresh button is
								// offered instead.
								if (loadedCount == totalCount) {
									ToastUtils.showToast(getActivity(), getString(R.string.error_occurred_reenter));
									if (adapter != null) {
										adapter.removeLoadingItem();
										adapter.resetLoading();
									}
								} else if (loadedCount == 0) {
									ToastUtils.showToast(getActivity(), getString(R.string.check_internet));
									refreshButton.setVisibility(View.VISIBLE);
								} else if (loadedCount > 0) {
									ToastUtils.showToast(getActivity(), getString(R.string.check_internet));
								} else {
									ToastUtils.showToast(getActivity(), getString(R.string.error_occurred_reenter));
								}
								progressBar.setVisibility(View.GONE);
							}else {
								ToastUtils.showMessageRes(getActivity(), R.string.error_occurred_reenter);
							}
						}

						@Override
						public void onResponse(Call call, Response response) {
							try {
								// The body is read as a JSON string holding a list of AlarmModel.
								if (response.code() == 200) {
									Type token = new TypeToken<List<AlarmModel>>() {

									}.getType();
									List<AlarmModel> alarmModelList = parser
											.fromJson((String) response.body(), token);
									if (alarmModelList != null){
										// Only the first model's alarm list is checked; an empty
										// one is reported as no more messages.
										if (alarmModelList.get(0).getAlarm().isEmpty()) {
											// Before the first page there is no adapter yet.
											if (loadedCount == totalCount) {
												ToastUtils.showToast(getActivity(), getString(R.string.no_more__messages));
												if (adapter != null) {
													adapter.removeLoadingItem();
												}
												progressBar.setVisibility(View.GONE);
											} else {
												ToastUtils.showToast(getActivity(), getString(R.string.no_more__messages));
												adapter.removeLoadingItem();
												progressBar.setVisibility(View.GONE);
											}
										} else {
											// loadingMore stays false until the adapter first asks
											// for more, so the initial response builds the list
											// and later ones extend it.
											if (loadingMore) {
												for (AlarmModel model : alarmModelList) {
													appendAlarmPage(model.getAlarm());
												}
											} else {
												for (AlarmModel model : alarmModelList) {
													showFirstPage(model.getAlarm());
												}
											}
										}
									}
								} else if (response.code() == 204) {
									// A 204 shows the generic error text for an empty code.
									ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
								} else {
									ResponseErrorHandler.handleError(response, getActivity());
								}
							} catch (Exception e) {
								// Parsing or display failures land here and reuse the failure
								// messages, except that a fully loaded list reports no more
								// messages and a partly loaded one also drops its loading row.
								if (getActivity() != null) {
									if (loadedCount == totalCount) {
										ToastUtils.showToast(getActivity(), getString(R.string.no_more__messages));
										if (adapter != null) {
											adapter.removeLoadingItem();
										}
									} else if (loadedCount == 0) {
										ToastUtils.showToast(getActivity(), getString(R.string.check_internet));
										refreshButton.setVisibility(View.VISIBLE);
									} else if (loadedCount > 0) {
										adapter.removeLoadingItem();
										ToastUtils.showToast(getActivity(), getString(R.string.check_internet));
									} else {
										ToastUtils.showToast(getActivity(), getString(R.string.error_occurred_reenter));
									}
									progressBar.setVisibility(View.GONE);
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	/**
	 * Clears the request guard and the loaded count so the fetch is not skipped, then shows the
	 * spinner. It requests nextPage, which is still null unless a page has been shown.
	 */
	private void reloadFirstPage() {
		lastRequestedPage = 0;
		loadedCount = 0;
		refreshButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		fetchAlarmPage(String.valueOf(deviceId), nextPage);
	}

	/**
	 * Installs the first page: the list becomes the data, nextPage goes from null to 1, and the
	 * page size is added to loadedCount. A fresh layout manager, animation and adapter are then
	 * built. This runs once per model in the response, and each run replaces the adapter. Without
	 * arguments, the list and counters keep their earlier values.
	 */
	private void showFirstPage(List<Alarm> list) {

		if (getArguments() != null)

		{
			alarms = list;
			if (nextPage == null) {
				nextPage = 0;
			}
			nextPage++;
			loadedCount += list.size();
		}

		// trailing null entry is the adapter's loading row
		alarms.add(null);
		int resId = R.anim.layout_animation_fall_down;
		LayoutAnimationController animation = AnimationUtils
				.loadLayoutAnimation(getActivity(), resId);

		layoutManager = new LinearLayoutManager(getActivity());
		alarmList.setLayoutManager(layoutManager);

		alarmList.setLayoutAnimation(animation);
		alarmList.setItemAnimator(new DefaultItemAnimator());

		adapter = new PagedAlarmAdapter(alarms, alarmList,getAlarmsAdapterClickListener(),getActivity());

		adapter.setItemListener(new PagedAlarmAdapter.ItemListener() {});

		adapter.setLoadMoreListener(new PagedAlarmAdapter.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Marks later responses as pages to append before fetching. The page guard in
				// fetchAlarmPage keeps repeated triggers from requesting the same page twice.
				loadingMore = true;
				fetchAlarmPage(String.valueOf(deviceId), nextPage);
			}
		});

		progressBar.setVisibility(View.GONE);
		alarmList.setAdapter(adapter);
	}

	/**
	 * Adds a fetched page: counts it, advances nextPage, appends a null loading row, and hands the
	 * list to the adapter through the RecyclerView's handler. Example: with 10 alarms loaded and
	 * nextPage 1, a page of 10 makes loadedCount 20 and nextPage 2.
	 */
	private void appendAlarmPage(List<Alarm> list) {

		// The previous list is emptied before alarms is pointed at the new page.
		alarms.clear();
		alarms = list;

		nextPage++;
		loadedCount += list.size();

		alarms.add(null);

		// RecyclerView throws if its adapter changes during a layout pass, so the update is posted
		// to run afterwards, and posted again if a layout is still running. If a layout is running
		// right now, only the loading row is removed and this page is not appended.
		if (!alarmList.isComputingLayout()) {
			alarmList.getHandler().post(new Runnable() {
				@Override
				public void run() {
					adapter.removeLoadingItem();
					adapter.resetLoading();
					if (!alarmList.isComputingLayout())
						adapter.appendItems(alarms);
					else
						alarmList.getHandler().post(new Runnable() {
							@Override
							public void run() {
								adapter.appendItems(alarms);
							}
						});
				}
			});
		} else {
			adapter.removeLoadingItem();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Binds the views before reloadFirstPage, which uses the refresh button and progress bar.
		// The device id and total from the arguments go into the static fields; without arguments,
		// the values from an earlier instance remain.
		View view = inflater.inflate(R.layout.fragment_more_notification, container, false);

		AppSettings.setCurrentScreen(getActivity(), FragmentMoreNotification.class.getName());
		MainActivity.guideText.setVisibility(View.GONE);
		alarmList = view.findViewById(R.id.list);
		refreshButton = view.findViewById(R.id.iv_refresh);
		progressBar = view.findViewById(R.id.Progress_bar);
		titleLabel = view.findViewById(R.id.tv_label);

		if (getArguments() != null) {
			deviceId = getArguments().getInt("idDevice");
			totalCount = getArguments().getInt("total");
		}

		// The stored device record supplies the title.
		DeviceInformation information = DeviceInformation.getDeviceWithId(getActivity(), deviceId);
		titleLabel.setText(information.getDeviceName());

		reloadFirstPage();
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadFirstPage();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// Sets the current screen back to "first" as the view goes away.
		AppSettings.setCurrentScreen(getActivity(), "first");
		super.onDestroyView();
	}

	/**
	 * Opens the tapped alarm in the detail screen for the configured map, passing the alarm, its
	 * id and the static deviceId. position and isLongClick are not consulted, and without a
	 * network only a toast is shown.
	 */
	private ItemClickListener getAlarmsAdapterClickListener() {
		return new ItemClickListener() {
			@Override
			public void onItemClick(Object alarm, int position, boolean isLongClick) {
				openAlarm((Alarm) alarm, position, isLongClick);
			}
			
			public void openAlarm(Alarm item, int position, boolean isLongClick) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					Intent intent;
					if(AppSettings.isGoogleMapEnabled(getActivity())){
						intent = new Intent(getActivity(), NotificationDetailActivity.class);
					}else {
						intent = new Intent(getActivity(), NotificationDetailNeshanActivity.class);
					}
					intent.putExtra("item", item);
					intent.putExtra("idDevice", deviceId);
					intent.putExtra("idAlarm", item.getId());
					startActivity(intent);
				} else {
					ToastUtils.showToast(getActivity(),
							getString(R.string.error_failur_retrofit));
				}	
			}
		};
	}
}
