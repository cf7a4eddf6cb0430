/*
 * Shows one support-ticket conversation and lets the user start a new ticket or reply to an
 * existing one. onCreateView chooses the ticket either from the constructor's open flag and id or
 * from the "item" Ticket argument. loadTickets fills the shared tickets list with that ticket's
 * messages, and refreshList builds the chat adapter over the list. A tap posts sendMessage or
 * submitMessage 150 ms later; each calls createTicket when no ticket exists yet and sendReply
 * otherwise, and replies go to replyToId, or to the new ticket's id after a create. Ticket id and
 * subject pairs arriving on RxBus append that ticket's newest message, and the lifecycle callbacks
 * cancel calls, dispose the subscription and add or remove a keyboard layout listener.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import adapter.TicketChatAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bus.RxBus;

import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.TicketListDetail;
import com.project.xenotictracker.model.TicketListDetailModel;
import com.project.xenotictracker.model.TicketResponseModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import io.reactivex.Observer;

import com.project.xenotictracker.R;

import network.ResponseErrorHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;

import util.AppSettings;
import util.NetworkUtils;

public class AddTicketFragment extends Fragment {

    private EditText subjectInput;
    private EditText messageInput;
    private RecyclerView messageList;
    private ImageView sendButton;
    private RelativeLayout headerLayout;
    private RelativeLayout parentLayout;
    private RelativeLayout enterLayout;
    private Spinner typeSpinner;

    private Ticket ticket;
    /**
     * Stays -1 unless onCreateView finds stored user info, then holds the first stored user's pk
     * id; it is sent as the user with every create and reply request.
     */
    private Integer userPkId = -1;
    private TicketChatAdapter adapter;
    /**
     * Raw list of TicketListDetail messages, created anew in each onCreateView and passed to the
     * TicketChatAdapter that refreshList builds. createTicket and loadTickets append to it, and
     * its size picks branches in sendMessage and refreshList.
     */
    private List tickets;

    /**
     * One field shared by every request: each request that shows a dialog overwrites it, so a
     * callback dismisses whichever dialog was shown last.
     */
    private DialogFragment progressDialog;
    private LinearLayoutManager layoutManager;
    /**
     * Kept, with the two calls below, so onDetach can cancel whichever requests are still in
     * flight.
     */
    private Call replyCall;
    private Call ticketListCall;
    private Call createCall;
    private Disposable ticketSubscription;

    private String subject;
    private String messageText;
    /**
     * Spinner position plus one, so emergency, important and normal become 1, 2 and 3; it is 1
     * until the spinner reports a selection.
     */
    private Integer priority = 1;
    /**
     * Set by createTicket so that every later sendReply targets ticketPkId instead of replyToId;
     * cleared in onDestroy.
     */
    private boolean ticketCreated;

    private View rootView;
    /**
     * Top of the window's content view, refreshed on each layout and compared with the height
     * difference to decide whether the keyboard is open.
     */
    private int windowTop = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Handler handler = new Handler();
    /**
     * Ticket that replies attach to; -1 until it is set from the constructor id, the "item"
     * argument or a bus event.
     */
    private Integer replyToId = -1;
    /**
     * -1 means no ticket id was given; sendMessage and submitMessage read -1 as the signal to
     * create a new ticket.
     */
    private Integer ticketId = -1;
    /**
     * True only from the three-argument constructor; onCreateView clears it after use, so a later
     * onCreateView on the same instance takes the argument path.
     */
    private Boolean firstOpen = false;
    /**
     * Set in onCreateView; guards the listener removal in onPause, onResume and onDestroy so they
     * never run before rootView exists.
     */
    private boolean listenerRegistered = false;
    /**
     * Id of the ticket returned by createTicket; used as the reply target once ticketCreated is
     * true.
     */
    private Integer ticketPkId;

    // Scroll-to-bottom state
    private Boolean keyboardVisible = false;

    /**
     * Leaves firstOpen false, so onCreateView reads the ticket from the "item" argument.
     */
    public AddTicketFragment() {
        super();
    }

    /**
     * With open true, onCreateView loads ticketId directly. The topic is stored in subject, but
     * that path replaces it with the subject kept in AppSettings.
     */
    public AddTicketFragment(Boolean open, String topic, Integer ticketId) {
        super();
        this.firstOpen = open;
        this.ticketId = ticketId;
        this.subject = topic;
    }

    /**
     * Recreates the layout manager and adapter on every call. The adapter exists only after this
     * runs, and sendReply and openTicketFromBus call adapter.addMessage, so they depend on it having
     * run.
     */
    private void refreshList() {
        messageList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(new DefaultItemAnimator());

        // Both clauses must hold. With no ticket, ticketId -1 and an empty list the second clause
        // fails, so a blank new-ticket screen keeps its header and has no adapter until
        // createTicket appends the first message and calls this again.
        if ((getArguments() != null || ticketId > 0 || tickets.size() > 0)
                && (ticket != null || ticketId > 0 || tickets.size() > 0)) {
            headerLayout.setVisibility(View.GONE);
            adapter = new TicketChatAdapter(getActivity(), tickets);
            messageList.setAdapter(adapter);
            // The argument ticket's id wins; without it the constructor's or bus's ticketId is
            // marked read.
            if (ticket != null) {
                markTicketRead(ticket.getId());
            } else {
                markTicketRead(ticketId);
            }
            // Jumps to the newest message, which is the list's last index.
            messageList.scrollToPosition(tickets.size() - 1);
        }
    }

    /**
     * Needs a network and non-empty text. When there are no messages and ticketId is -1, it also
     * needs a subject and creates a ticket; otherwise it sends a reply. For example, with an empty
     * list and ticketId 7 the text goes to sendReply.
     */
    private void sendMessage() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (TextUtils.isEmpty(messageInput.getText().toString())) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_message_text));
            } else {
                messageText = messageInput.getText().toString();
                if (tickets.size() == 0) {
                    if (ticketId == -1) {
                        if (TextUtils.isEmpty(subjectInput.getText().toString())) {
                            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_support_topic));
                        } else {
                            subject = subjectInput.getText().toString();
                            createTicket();
                        }
                    } else {
                        sendReply(messageText);
                    }
                } else {
                    sendReply(messageText);
                }
            }
        } else {
            ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
        }
    }

    /**
     * Runs sendMessage 150 ms later through the fragment's handler instead of inside the click
     * callback.
     */
    private void onSendClicked(View view) {
        handler.postDelayed(this::sendMessage, 150);
    }

    /**
     * Differs from sendMessage: there is no network check, and it branches on ticket and ticketId
     * instead of list size, so an opened ticket always gets a reply even before its messages load.
     */
    private void submitMessage() {
        if (TextUtils.isEmpty(messageInput.getText().toString())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_message_text));
        } else {
            messageText = messageInput.getText().toString();
            if (ticket == null && ticketId == -1) {
                // A typed subject replaces the stored one. With the field empty it shows the topic
                // toast and returns without creating anything.
                if (!TextUtils.isEmpty(subjectInput.getText().toString())) {
                    subject = subjectInput.getText().toString();
                } else if (ticketId <= 0) {
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_support_topic));
                    return;
                }
                createTicket();
            } else {
                sendReply(messageText);
            }
        }
    }

    /**
     * Same 150 ms deferral as onSendClicked, but for the enter area, which leads to submitMessage.
     */
    private void onSubmitClicked(View view) {
        handler.postDelayed(this::submitMessage, 150);
    }

    /**
     * Shows the loading dialog and sets ticketCreated before the request completes, so later
     * sendReply calls target ticketPkId, which only a 200 response fills in.
     */
    private void createTicket() {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        ticketCreated = true;
        createCall = ApiClient.getInstance().createTicket(userPkId, subject, messageText, priority);
        createCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        // The body is cast to String, so the client returns raw JSON that Gson
                        // parses here into the response model.
                        TicketResponseModel model = new Gson().fromJson((String) response.body(), TicketResponseModel.class);
                        // Stored as the reply target for every later message in this fragment.
                        ticketPkId = model.getTicket().getId();
                        // Copies each field of the created ticket into a chat message and appends
                        // it to the shared list, giving it size 1 so refreshList's conditions
                        // pass.
                        tickets.add(new TicketListDetail(
                                model.getTicket().getId(),
                                model.getTicket().getTicketId(),
                                model.getTicket().getReplyId(),
                                model.getTicket().getSender(),
                                model.getTicket().getReceipt(),
                                model.getTicket().getIsSupport(),
                                model.getTicket().getStatusId(),
                                model.getTicket().getSubject(),
                                model.getTicket().getMessage(),
                                model.getTicket().getPriority(),
                                model.getTicket().getReplyFromAdmin(),
                                model.getTicket().getIsDelete(),
                                model.getTicket().getIsEdit(),
                                model.getTicket().getIsRead(),
                                model.getTicket().getCreated_at(),
                                model.getTicket().getUpdated_at()
                        ));
                        // Rebuilds the adapter over the list, hides the header, marks the new
                        // ticket read and scrolls to its single message.
                        refreshList();
                        messageInput.setText("");
                        messageText = "";
                        headerLayout.setVisibility(View.GONE);
                    } else if (response.code() == 502) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                    // Reached after every status branch unless parsing or view work above threw;
                    // in that case only the stack trace is printed.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replies to replyToId, or to ticketPkId once this fragment has created a ticket. On 200 the
     * server's copy of the message is added and the input is cleared.
     */
    private void sendReply(String message) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        if (ticketCreated) {
            replyToId = ticketPkId;
        }
        replyCall = ApiClient.getInstance().replyTicket(userPkId, message, replyToId);
        replyCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        TicketResponseModel model = new Gson().fromJson((String) response.body(), TicketResponseModel.class);
                        // Added through the adapter that refreshList built over tickets, so
                        // refreshList must have run first.
                        adapter.addMessage(new TicketListDetail(
                                model.getTicket().getId(),
                                model.getTicket().getTicketId(),
                                model.getTicket().getReplyId(),
                                model.getTicket().getSender(),
                                model.getTicket().getReceipt(),
                                model.getTicket().getIsSupport(),
                                model.getTicket().getStatusId(),
                                model.getTicket().getSubject(),
                                model.getTicket().getMessage(),
                                model.getTicket().getPriority(),
                                model.getTicket().getReplyFromAdmin(),
                                model.getTicket().getIsDelete(),
                                model.getTicket().getIsEdit(),
                                model.getTicket().getIsRead(),
                                model.getTicket().getCreated_at(),
                                model.getTicket().getUpdated_at()
                        ));
                        messageInput.setText("");
                        // Keeps the newest message, the one just added, in view.
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                    } else if (response.code() == 502) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fire-and-forget request: both callbacks are empty, so the result and any error are ignored.
     */
    private void markTicketRead(int id) {
        ApiClient.getInstance().markTicketRead(id).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response r) {}

            @Override
            public void onFailure(Call call, Throwable t) {}
        });
    }

    /**
     * The parameter shadows the ticketId field. Every returned message is appended to tickets, and
     * refreshList then builds the adapter and scrolls to the end.
     */
    public void loadTickets(String ticketId) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), getActivity().getResources().getString(R.string.pls_wait));
        ticketListCall = ApiClient.getInstance().fetchTicketDetail(ticketId);
        ticketListCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    TicketListDetailModel model = new Gson().fromJson((String) response.body(), TicketListDetailModel.class);
                    for (TicketListDetail ticket : model.getTickets()) {
                        tickets.add(ticket);
                    }
                    refreshList();
                } else if (response.code() != 204 && response.code() == 400) {
                    ResponseErrorHandler.handleError(response, getActivity());
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    // Dismissed before the toast, which throws once the fragment has left.
                    progressDialog.dismiss();
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.Server_problem));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * values holds the ticket id as a String at index 0 and the subject at index 1; a list of "42"
     * and a subject sets both replyToId and ticketId to 42. The full detail is fetched, but only
     * its last message is appended.
     */
    public void openTicketFromBus(List values) {
        replyToId = Integer.valueOf((String) values.get(0));
        ticketId = replyToId;
        subject = (String) values.get(1);
        subjectInput.setText(subject);

        // No loading dialog is shown for this request, unlike loadTickets.
        ticketListCall = ApiClient.getInstance().fetchTicketDetail(ticketId.toString());
        ticketListCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    try {
                        TicketListDetailModel model = new Gson().fromJson((String) response.body(), TicketListDetailModel.class);
                        // Uses the last element of the returned list; an empty list makes get(-1)
                        // throw, and the catch below absorbs it.
                        TicketListDetail d = model.getTickets().get(model.getTickets().size() - 1);
                        adapter.addMessage(new TicketListDetail(
                                d.getId(), d.getTicketId(), d.getReplyId(),
                                d.getSender(), d.getReceipt(), d.getIsSupport(),
                                d.getStatusId(), d.getSubject(), d.getMessage(),
                                d.getPriority(), d.getReplyFromAdmin(), d.getIsDelete(),
                                d.getIsEdit(), d.getIsRead(), d.getCreated_at(), d.getUpdated_at()
                        ));
                        messageInput.setText("");
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                        // Marks the bus ticket read only after its message has been shown.
                        markTicketRead(ticketId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() != 204) {
                    response.code();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.Server_problem));
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_ticket, container, false);
        tickets = new ArrayList();
        listenerRegistered = true;

        // Scroll to the last message once the keyboard has opened after touching the input
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height the fragment view lost compared with the window's root view. With a root
                // of 2000, a fragment of 1200 and a content top of 80, the difference of 800
                // exceeds 80 and counts as an open keyboard.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                windowTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
                if (heightDiff > windowTop) {
                    // keyboardVisible is set by touching the input and cleared here, so each touch
                    // causes at most one scroll.
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        try {
                            // The empty catch covers layouts that happen before refreshList has
                            // created the adapter.
                            messageList.scrollToPosition(adapter.getItemCount() - 1);
                        } catch (Exception e) {}
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Takes the first stored user; with no stored info userPkId stays -1.
        if (UserInfoModel.getAll(getActivity()) != null) {
            userPkId = UserInfoModel.getAll(getActivity()).get(0).getPkId();
        }

        messageList = rootView.findViewById(R.id.list);
        sendButton = rootView.findViewById(R.id.enter);

        messageInput = rootView.findViewById(R.id.text);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Arms the layout listener's one-time scroll for the keyboard this touch will
                // open.
                if (!keyboardVisible) {
                    keyboardVisible = true;
                }
                return false;
            }
        });

        subjectInput = rootView.findViewById(R.id.name);
        headerLayout = rootView.findViewById(R.id.header);
        parentLayout = rootView.findViewById(R.id.parent);
        enterLayout = rootView.findViewById(R.id.parentEnter);
        typeSpinner = rootView.findViewById(R.id.spinnerType);

        // On the argument path, missing arguments or a missing "item" cause a NullPointerException
        // that is caught here, leaving replyToId -1 and nothing loaded, which is the new-ticket
        // screen.
        try {
            if (firstOpen) {
                firstOpen = false;
                // Clears the pending-ticket flag in settings so the ticket is not reported as
                // pending again.
                AppSettings.setPendingTicket(getActivity(), false);
                replyToId = ticketId;
                subject = AppSettings.getTicketSubject(getActivity());
                subjectInput.setText(subject);
                loadTickets(ticketId.toString());
            } else {
                this.ticket = (Ticket) getArguments().getSerializable("item");
                replyToId = ticket.getId();
                subject = ticket.getSubject();
                subjectInput.setText(subject);
                loadTickets(ticket.getId().toString());
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Two send paths: the send icon goes through sendMessage's network and list-size checks,
        // while the enter area goes through submitMessage.
        sendButton.setOnClickListener(v -> onSendClicked(v));
        enterLayout.setOnClickListener(v -> onSubmitClicked(v));

        // Order matters: onItemSelected turns index 0, 1, 2 into priority 1, 2, 3.
        String[] items = new String[]{
                getActivity().getResources().getString(R.string.emergency),
                getActivity().getResources().getString(R.string.important),
                getActivity().getResources().getString(R.string.normal)
        };

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Persian and Arabic get right-to-left text and every other language
                // left-to-right; getView repeats this so the closed spinner matches its dropdown
                // rows.
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };
        priorityAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        typeSpinner.setAdapter(priorityAdapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0, emergency, becomes priority 1.
                    priority = position + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // List events are passed to openTicketFromBus. They are observed on the
        // main thread because openTicketFromBus writes to views, and only while this view exists.
        RxBus.getInstance().observeGuide()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {}

                    // Helper that is not part of the Observer interface; onNext calls it for List
                    // events.
                    public void onTicketReceived(List list) {
                        openTicketFromBus(list);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroyView can dispose it.
                        ticketSubscription = d;
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(Object o) {
                        // The same bus carries the guides' Integer events; only a List is a ticket.
                        if (o instanceof List) onTicketReceived((List) o);
                    }
                });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Disposing stops bus events from reaching openTicketFromBus once the views are gone.
        ticketSubscription.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // listenerRegistered stays true after onCreateView, so this removes the listener from
        // rootView even if onPause already did.
        if (listenerRegistered) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        // Resets ticketCreated, so replies no longer go to ticketPkId.
        ticketCreated = false;
    }

    @Override
    public void onDetach() {
        // Cancelling stops the create, reply and load callbacks from touching views once the
        // fragment has left its activity.
        if (createCall != null) createCall.cancel();
        if (replyCall != null) replyCall.cancel();
        if (ticketListCall != null) ticketListCall.cancel();
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Removed while paused so layout passes in the background do not trigger the keyboard
        // scroll.
        if (listenerRegistered) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again what onPause removed; removing first keeps it from being added twice.
        if (listenerRegistered) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
}
