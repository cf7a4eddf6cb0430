/*
 * Shows one device's safe zones (fences) as a list, lets each be switched on or off, and opens a
 * map editor to add or edit one. Every resume schedules loadZoneList, which fetches all fences,
 * parses the JSON and builds a SafeZoneAdapter from the entry whose device id matches the device
 * passed in the arguments. FenceEvents from the EventBus either toggle a fence through
 * toggleFence, which then reloads, or open the editor. An RxBus stream shows a chain of guide
 * dialogs. The loading and toggling paths share progressDialog and adapter.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.FenceModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.FloatingActionButton;

import java.lang.reflect.Type;
import java.util.List;

import adapter.SafeZoneAdapter;

import common.GuideDialog;
import com.project.xenotictracker.R;

import event.FenceEvent;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import network.ResponseErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

public class ListOfSafeZoneFragment extends Fragment {

    /**
     * Anchor for the add-zone guide; hidden once a load yields a non-empty list.
     */
    private FloatingActionButton addButton;
    /**
     * Shared by loadZoneList and toggleFence; each assignment replaces the previous reference, and
     * whichever dialog was stored last is the one dismissed.
     */
    private DialogFragment progressDialog;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Rebuilt on each successful load; stays null until a load finds fences for this device. The
     * guide dialogs anchor on its views.
     */
    private SafeZoneAdapter adapter;
    /**
     * Read from the "item" argument; its pkId selects which fence set is shown, and it is passed
     * on to the editor.
     */
    private DeviceInformation device;
    /**
     * Created when the fragment is constructed and used by onResume to delay the first load.
     */
    private Handler handler = new Handler();
    private Call<String> fenceCall;
    /**
     * Set in onSubscribe and disposed in onDestroyView, so each view creation subscribes once.
     */
    private Disposable guideSubscription;

    /**
     * reloadedAdapter is true when toggleFence already opened a loading dialog; no second dialog
     * is shown, and this load's response dismisses the existing one.
     */
    private void loadZoneList(final boolean reloadedAdapter) {
        if (!reloadedAdapter)
            progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);

        fenceCall = ApiClient.getInstance(). getDeviceFences();
        fenceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // Only 200 carries a list to parse; 204 and error codes leave the current
                    // adapter untouched.
                    if (response.code() == 200) {
                        Gson gson = new Gson();

                        Type listType = new TypeToken<List<FenceModel>>() {
                        }.getType();

                        // The body is a JSON array of fence groups, one per device, each holding
                        // that device's fence list.
                        List<FenceModel> fenceModels = gson.fromJson(response.body(), listType);
                        // The old adapter is emptied before it may be replaced, so no stale rows
                        // remain while the new list is attached.
                        if (adapter != null) {
                            adapter.clear();
                            recyclerView.removeAllViews();
                        }
                        // The last matching entry wins. Example: entries for device ids 3 and 7
                        // with a device pkId of 7 build the adapter from the second entry. If none
                        // matches, the adapter stays as the previous, now empty, instance or null.
                        for (FenceModel fenceModel : fenceModels) {
                            if (fenceModel.getDeviceId() == device.getPkId()) {
                                adapter = new SafeZoneAdapter(fenceModel.getFence(), getActivity());
                            }
                        }
                        recyclerView.setAdapter(adapter);

                        // A non-empty list hides the add button; otherwise the add guide is
                        // offered until it has been shown once.
                        if (adapter != null && adapter.getItemCount() != 0) addButton.setVisibility(View.GONE);
                        else {
                            if (!AppSettings.isAddSafeZoneGuideShown(getActivity())) {
                                GuideDialog.show(getActivity(), addButton, getActivity().getResources().getString(R.string.guide_add_safezone_title),
                                        getActivity().getResources().getString(R.string.guide_add_safezone_description),

                                        new GuideDialog.GuideClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The flag is set only on click, so dismissing the
                                                // guide another way lets it appear again on the next
                                                // empty load.
                                                AppSettings.setAddSafeZoneGuideShown(getActivity(), true);
                                            }
                                        }, new GuideDialog.GuideDismissListener() {
                                        }
                                );
                            }
                        }
                    } else if (response.code() == 204) {
                    } else {
                        // A 204 falls through with nothing to do; every other non-200 code is
                        // passed to the shared error handler.
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                    // Reached for 200, 204 and error codes alike; an exception thrown earlier in
                    // the try jumps to the catch instead.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    // A network failure shows a generic server-problem toast and closes the
                    // dialog.
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.problem_with_server));
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A non-null status means a switch toggle and goes to toggleFence after 150 ms. A null status
     * opens the editor for event.fence.
     */
    @Subscribe
    public void onFenceEvent(FenceEvent event) {
        if (event.status != null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> handleFenceClick(event), 150);
        } else {
            Bundle args = new Bundle();
            // The editor receives the device under "item" and the chosen fence under "info".
            args.putSerializable("item", device);
            args.putSerializable("info", event.fence);
            // The map setting picks which editor fragment and title are used.
            if (AppSettings.isGoogleMapEnabled(getActivity()))
                ((MainActivity) getActivity()).showFragment(false, new SafeZoneFragment(), args, true, 1, getActivity().getResources().getString(R.string.safe_zone_fm));
            else
                ((MainActivity) getActivity()).showFragment(false, new SafeZoneFragment2(), args, true, 1, getActivity().getResources().getString(R.string.safe_zone_fm_neshan));
        }
    }

    /**
     * Unpacks the event into the new status and the fence id for the server call.
     */
    private void handleFenceClick(FenceEvent event) {
        toggleFence(event.status, event.fence.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared fragment_msg layout, which supplies the add button and recycler
        // view.
        View rootView = inflater.inflate(R.layout.fragment_msg, container, false);
        AppSettings.setCurrentScreen(getActivity(), ListOfSafeZoneFragment.class.getName());
        addButton = rootView.findViewById(R.id.add);
        recyclerView = rootView.findViewById(R.id.recyclerview);

        // Without arguments, device stays null.
        if (getArguments() != null) {
            device = (DeviceInformation) getArguments().getSerializable("item");
        }

        // The guard matters because onCreateView can run again while the fragment stays attached,
        // and unregistering happens only in onDetach.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The button is visible by default until a load shows there are zones.
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(v -> openAddZone(v));

        // Guide requests from RxBus are observed on the main thread so the dialogs are built on
        // the UI thread.
        bus.RxBus.getInstance()
                .observeGuide()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        guideSubscription = d;
                    }

                    @Override
                    public void onNext(Integer position) {
                        try {
                            // Both flags are reset before the check, so the edit guide shows on
                            // every emission.
                            AppSettings.setDisableSafeZoneGuideShown(getContext(), false);
                            AppSettings.setEditSafeZoneGuideShown(getContext(), false);
                            if(!AppSettings.isEditSafeZoneGuideShown(getContext())){
                                // It anchors on the adapter's row layout; with a null adapter the
                                // call throws and the catch below logs it.
                                GuideDialog.show(getActivity(), adapter.getParentLayout(), getActivity().getResources().getString(R.string.guide_safe_zone_edit_title),
                                        getActivity().getResources().getString(R.string.guide_safe_zone_edit_description),

                                        new GuideDialog.GuideClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Clicking the edit guide marks it shown and chains
                                                // the disable-switch guide, anchored on the
                                                // adapter's active switch.
                                                AppSettings.setEditSafeZoneGuideShown(getContext(), true);
                                                GuideDialog.show(getActivity(), adapter.getActiveSwitch(), getActivity().getResources().getString(R.string.guide_safe_zone_disable_title),
                                                        getActivity().getResources().getString(R.string.guide_safe_zone_disable_description),

                                                        new GuideDialog.GuideClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                AppSettings.setDisableSafeZoneGuideShown(getContext(), true);
                                                            }
                                                        }, new GuideDialog.GuideDismissListener() {
                                                        }
                                                );
                                            }
                                        }, new GuideDialog.GuideDismissListener() {
                                        }
                                );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

        return rootView;
    }

    /**
     * Unlike the edit path in onFenceEvent, only the device is passed, with no "info" fence.
     */
    private void openAddZone(View view) {
        Bundle args = new Bundle();
        args.putSerializable("item", device);

        if (AppSettings.isGoogleMapEnabled(getActivity()))
            ((MainActivity) getActivity()).showFragment(false, new SafeZoneFragment(), args, true, 1, getActivity().getResources().getString(R.string.safe_zone_fm));
        else
            ((MainActivity) getActivity()).showFragment(false, new SafeZoneFragment2(), args, true, 1, getActivity().getResources().getString(R.string.safe_zone_fm_neshan));
    }

    /**
     * A status of 0 disables the fence and any other value activates it, as the toast choice below
     * shows.
     */
    private void toggleFence(final Integer status, final Integer fenceId) {

        // After an "OK" reply this dialog is dismissed by the reload that loadZoneList(true)
        // starts; after any other reply or a failure it is dismissed at once.
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);

        // Sends the new status for one fence; the list is refreshed afterwards rather than patched
        // locally.
        final Call<String> call = ApiClient.getInstance(). setFenceStatus(status, fenceId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    // Only a literal "OK" body counts as success and triggers the toast; any other
                    // body is shown as an error. Both reload, so the row shows the status the server
                    // kept.
                    if (response.body().equals("OK")) {
                        try {
                            if (status.intValue() == 0)
                                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.specified_safe_zone_has_been_disabled));
                            else
                                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.specified_safe_zone_activated));
                            // Passing true reuses the dialog opened above, so the reload's
                            // response closes it.
                            loadZoneList(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                        progressDialog.dismiss();
                        loadZoneList(true);
                    }
                } else {
                    // A null body covers unsuccessful HTTP responses, whose content Retrofit does
                    // not put in body(). The handler and a generic toast both report it, and no
                    // reload follows.
                    ResponseErrorHandler.handleError(response, getActivity());
                    ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    // Failure leaves the list as it was and only closes the dialog.
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.problem_with_server));
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Marks the screen as "first" once this view is gone.
        AppSettings.setCurrentScreen(getActivity(),"first");
        // Stops guide dialogs from opening against a destroyed view; the next onCreateView
        // subscribes again.
        guideSubscription.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pairs with the register call in onCreateView, so events are received for the whole time
        // the fragment is attached.
        EventBus.getDefault().unregister(this);
        // Restores the activity's direction button; a cast or null failure is only logged so
        // detaching still completes.
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Set again on each resume, because the editor screens are opened on top of this one and
        // returning lands here.
        AppSettings.setCurrentScreen(getActivity(),ListOfSafeZoneFragment.class.getName());
        // Every resume reloads after 400 ms with a loading dialog, so returning from the editor
        // shows the saved changes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadZoneList(false);
            }
        }, 400);
        super.onResume();
    }
}
