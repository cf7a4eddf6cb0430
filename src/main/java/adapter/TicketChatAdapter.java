/*
 * Shows a ticket conversation as a list of messages, using one row layout for messages flagged as
 * from support and another for the rest. getItemViewType maps getIsSupport() == 1 to type 1 and
 * any other value to type 0. onCreateViewHolder and onBindViewHolder both switch on that same
 * value.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.TicketListDetail;
import com.project.xenotictracker.widget.PersianTextView;

import java.util.ArrayList;
import java.util.List;

public class TicketChatAdapter extends RecyclerView.Adapter {

    private List<TicketListDetail> items = new ArrayList<>();
    private Context context;

    public TicketChatAdapter(Context context, List<TicketListDetail> items){
        this.context = context;
        // Kept by reference, so addMessage also appends to the caller's list.
        this.items = items;
    }

    public void addMessage(TicketListDetail item){

        // The old size is the index of the new message; for example, a list holding 3 items puts
        // it at 3. This lets RecyclerView insert a single row instead of redrawing all of them.
        int position = getItemCount();
        items.add(item);
        notifyItemInserted(position);

    }

    class SenderViewHolder extends RecyclerView.ViewHolder{

        private PersianTextView messageView;

        public SenderViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.text);
        }
    }

    class ReceiverViewHolder extends RecyclerView.ViewHolder{

        private PersianTextView messageView;

        public ReceiverViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.text);
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (items.get(position).getIsSupport() == 1){
            return 1;
        }else {
            return 0;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewtype = getItemViewType(position);

        if (viewtype == 1){
            ((ReceiverViewHolder)holder).messageView.setText(items.get(position).getMessage());
        }else if (viewtype == 0){
            ((SenderViewHolder)holder).messageView.setText(items.get(position).getMessage());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Rows are inflated with no parent, so layout parameters from the row layout's root are
        // dropped. Types other than 0 and 1 return null, but getItemViewType yields only those
        // two.
        if (viewType == 0){
            View v = LayoutInflater.from(context).inflate(R.layout.row_sender_chat, null);
            SenderViewHolder holder = new SenderViewHolder(v);
            return holder;
        }else if (viewType == 1){
            View v = LayoutInflater.from(context).inflate(R.layout.row_system_chat, null);
            ReceiverViewHolder holder = new ReceiverViewHolder(v);
            return holder;
        }

        return null;
    }
}
