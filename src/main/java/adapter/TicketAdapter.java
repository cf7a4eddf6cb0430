/*
 * Binds one row per ticket from a raw list, casting each entry to Ticket, and shows its subject, a
 * localised creation date and a priority label. Parsing failures keep the row usable: the date
 * falls back to the server text and the priority to empty. Taps post a TicketEvent on the default
 * EventBus.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Ticket;

import java.util.Date;
import java.util.List;

import events.TicketEvent;

import org.greenrobot.eventbus.EventBus;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Support tickets: subject, priority and date. A tap posts a TicketEvent, which opens the ticket.
 */
public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Priority 1, 2, 3 as the ticket form numbers them. */
    private static final int[] PRIORITIES = {R.string.emergency, R.string.important, R.string.normal};

    /**
     * Shared with the caller, who changes it and then calls refresh.
     */
    private final List tickets;
    private final Context context;

    public TicketAdapter(List tickets, Context context) {
        this.tickets = tickets;
        this.context = context;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_ticket, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Ticket ticket = (Ticket) tickets.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.title)).setText(ticket.getSubject());
        TextView date = row.findViewById(R.id.date);
        // The raw text is set first so a parse failure below still leaves a date shown.
        date.setText(ticket.getCreatedAt());
        try {
            // Formatted as the alarm rows are: Persian dates in fa, plain dates otherwise.
            Date created = NetworkUtils.parseDate(ticket.getCreatedAt());
            // Only the "fa" language gets the Persian format.
            date.setText(AppSettings.getLanguage(context).equals("fa") ? NetworkUtils.formatPersianDate(created.getTime()) : NetworkUtils.formatDate(created.getTime()));
        } catch (Exception e) {
            // an unreadable date stays as the server sent it
        }
        String priority = "";
        try {
            // Priority "2" maps to index 1, the important label. Non-numeric or null text throws
            // NumberFormatException and values outside 1 to 3 throw
            // ArrayIndexOutOfBoundsException, both caught below.
            priority = context.getString(PRIORITIES[Integer.parseInt(ticket.getPriority()) - 1]);
        } catch (RuntimeException e) {
            // no or unknown priority: left empty
        }
        ((TextView) row.findViewById(R.id.type)).setText(priority);
        // A plain post, not sticky, so only subscribers registered at tap time receive it.
        row.setOnClickListener(v -> EventBus.getDefault().post(new TicketEvent(ticket)));
    }
}
