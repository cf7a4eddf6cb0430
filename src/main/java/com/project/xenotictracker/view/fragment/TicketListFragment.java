/*
 * Lists the user's support tickets and opens the add-ticket screen. onCreateView registers on
 * EventBus, sets up the list and calls loadTickets. loadTickets shows a loading dialog, fetches
 * the list for the MainActivity user's pkId, keeps only top-level tickets and sets a new
 * TicketAdapter. A TicketEvent opens AddTicketFragment with the event's item, and the add button
 * opens it with no bundle. Both first post a GuideEvent, which makes a registered SplashFragment
 * clear its guide flags. Each value on the RxBus guide stream shows the add-ticket guide;
 * onDestroyView disposes that subscription, and onDetach unregisters from EventBus and cancels the
 * pending call.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import adapter.TicketAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.TicketListModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import common.GuideDialog;
import com.project.xenotictracker.R;

import events.GuideEvent;
import events.TicketEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

import network.ResponseErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TicketListFragment extends Fragment {
    private RecyclerView recyclerView;

    private FloatingActionButton addButton;
    /** Top-level tickets of the last load; loadTickets refills it. */
    private List tickets = new ArrayList<>();
    private TicketAdapter ticketAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced on each load; the callbacks dismiss whichever dialog is stored when they run.
     */
    private DialogFragment progressDialog;
    /**
     * Kept in a field so onDetach can cancel a request that is still pending.
     */
    private Call ticketCall;
    /**
     * Set in onSubscribe and disposed in onDestroyView.
     */
    private io.reactivex.disposables.Disposable guideSubscription;

    public TicketListFragment() {

    }

    private void loadTickets() {

        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);


        // Assumes the host is MainActivity with userInfo set; a different host throws
        // ClassCastException here, before any request is made.
        ticketCall = ApiClient.getInstance().fetchTicketList(((MainActivity) getActivity()).userInfo.getPkId());
        ticketCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // Also reached when onDetach cancels the call, when getActivity() returns null.
                // The try keeps that from crashing; the dismiss runs before the toast can throw.
                try {
                    progressDialog.dismiss();
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.Server_problem));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                TicketListModel ticketList;
                if (response.code() == 200) {
                    ticketList = new Gson().fromJson((String) response.body(), TicketListModel.class);
                    // The guide appears only for an empty list whose guide flag is unset. Tapping
                    // it sets the flag, so later empty loads stay quiet until showTicketGuide
                    // clears the flag again.
                    if (ticketList.getTickets().size() <= 0 && !AppSettings.isTicketGuideShown(getActivity())) {
                        GuideDialog.show(getActivity(),
                                addButton,
                                getActivity().getResources().getString(R.string.guide_add_ticket_title),
                                getActivity().getResources().getString(R.string.guide_add_ticket_description),
                                new GuideDialog.GuideClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppSettings.setTicketGuideShown(getActivity(), true);

                                    }
                                },
                                new GuideDialog.GuideDismissListener() {
                                });

                    }
                    // Cleared first so a reload does not add tickets twice. Replies are dropped:
                    // for A with a null replyId, B with replyId A, and C with a null replyId, the
                    // list becomes A, C.
                    tickets.clear();
                    for (Ticket ticket : ticketList.getTickets()) {
                        if (ticket.getReplyId() == null) {
                            tickets.add(ticket);
                        }
                    }

                    // A fresh adapter is set on every successful load rather than updating the old
                    // one.
                    ticketAdapter = new TicketAdapter(tickets, getActivity());
                    recyclerView.setAdapter(ticketAdapter);

                } else if (response.code() == 204) {
                    // A 204 keeps whatever adapter is already set and only shows the empty-list
                    // message.
                    ToastUtils.showToast(getActivity(), getString(R.string.empty_support_ticket_list));

                } else if (response.code() == 400) {
                    ResponseErrorHandler.handleError(response, getActivity());
                } else {
                    ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                }
                // Reached after every status branch, so the loading dialog closes whether or not
                // data came back.
                progressDialog.dismiss();

            }
        });
    }

    @Subscribe
    public void onTicketEvent(TicketEvent event) {
        Bundle bundle = new Bundle();
        // AddTicketFragment gets the event's item as a Serializable under the key "item".
        bundle.putSerializable("item", event.item);

        // Posted before navigating, so a registered SplashFragment resets its guide flags first.
        EventBus.getDefault().post(new GuideEvent());

        ((MainActivity) (getActivity())).showFragment(false, new AddTicketFragment(), bundle, true, 1, getActivity().getResources().getString(R.string.add_ticket_fm));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        AppSettings.setCurrentScreen(getActivity(), TicketListFragment.class.getName());
        addButton = view.findViewById(R.id.add);
        recyclerView = view.findViewById(R.id.recyclerview);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        addButton.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Instance fields survive a view rebuild, so an adapter from an earlier load may exist. It
        // is refreshed here and then replaced when loadTickets succeeds.
        if (ticketAdapter != null)
            ticketAdapter.refresh();

        loadTickets();


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new GuideEvent());

                ((MainActivity) (getActivity())).showFragment(false, new AddTicketFragment(), null, true, 1, getActivity().getResources().getString(R.string.add_ticket_fm));
            }
        });
        // Results are delivered on the main thread because showTicketGuide opens a dialog.
        bus.RxBus.getInstance().observeGuide().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.Observer<Object>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                guideSubscription = disposable;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {


                // Every value from RxBus is cast to Integer, so any other type throws
                // ClassCastException here.
                showTicketGuide((Integer) o);

            }

            public void showTicketGuide(Integer integer) {

                try {
                    // The flag is cleared just before the check, so every stream value shows the
                    // guide again, even after it was dismissed earlier. Tapping the guide sets the
                    // flag back to true.
                    AppSettings.setTicketGuideShown(getActivity(), false);
                    if (!AppSettings.isTicketGuideShown(getActivity())) {
                        GuideDialog.show(getActivity(),
                                addButton,
                                getActivity().getResources().getString(R.string.guide_add_ticket_title),
                                getActivity().getResources().getString(R.string.guide_add_ticket_description),
                                new GuideDialog.GuideClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppSettings.setTicketGuideShown(getActivity(), true);

                                    }
                                },
                                new GuideDialog.GuideDismissListener() {
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        return view;
    }

    @Override
    public void onDestroyView() {
        AppSettings.setCurrentScreen(getActivity(), "first");
        // Stops stream values from opening a guide anchored to a view that is gone.
        // guideSubscription is set in onSubscribe during onCreateView.
        guideSubscription.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pairs with the guarded register in onCreateView.
        EventBus.getDefault().unregister(this);
        // Keeps onResponse from running without an activity.
        if (ticketCall != null) ticketCall.cancel();
        // A host that is not MainActivity, or a null activity, throws here; the exception is
        // caught and logged.
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }
}
