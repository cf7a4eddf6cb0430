package adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.widget.PersianTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.NetworkUtils;

/**
 * This adapter supports list of items paging
 */

public class PagedAlarmAdapter extends RecyclerView.Adapter implements Filterable{

    /**
     * Both lists start as separate copies of the constructor list. A null entry stands for a
     * loading row (view type 0).
     */
    private ArrayList items = new ArrayList();
    private ArrayList filteredItems = new ArrayList();
    private ItemListener itemListener;
    private ItemClickListener clickListener;
    private LoadMoreListener loadMoreListener;
    private int itemCountPlusOne, lastVisiblePosition;

    private Context context;
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;
    private boolean loading = false;
    private int threshold = 2;
    private int visibleThreshold = 0;


    public interface ItemListener{

    }

    public interface LoadMoreListener{
        void onLoadMore();
    }

    /**
     * The RecyclerView's layout manager must be a LinearLayoutManager, or the cast below throws.
     */
    public PagedAlarmAdapter(List items, RecyclerView recyclerView, ItemClickListener clickListener, Context context){

        this.items.addAll(items);
        this.filteredItems.addAll(items);
        this.clickListener = clickListener;
        this.context = context;

        final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Load more is due when getItemCount() + 1 is at most findLastVisibleItemPosition() + threshold.
                // For example, findLastVisibleItemPosition() = 10 and getItemCount() = 11 give 12 <= 12, which triggers it.
                itemCountPlusOne = layoutManager.getItemCount() + 1;
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                visibleThreshold = lastVisiblePosition + threshold;

                // loading is set in the same event, so the following scroll events do not queue
                // more calls. An event away from the end clears it again, as does resetLoading.
                // onLoadMore runs 500 ms later on this thread's Handler.
                if(!loading && itemCountPlusOne <= visibleThreshold){
                    if (loadMoreListener != null){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreListener.onLoadMore();
                            }
                        }, 500);
                    }
                    loading = true;
                }else if (itemCountPlusOne > visibleThreshold){
                    loading = false;
                }

            }
        });

    }

    /**
     * Removes the last entry of items and the loading row of filteredItems. Throws on an empty
     * list.
     */
    public void removeLoadingItem(){
        items.remove(items.size() - 1);
        filteredItems.remove(null);
        notifyDataSetChanged();
    }

    /**
     * Lets the next qualifying scroll request another page.
     */
    public void resetLoading(){
        loading = false;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setLoadMoreListener(LoadMoreListener listener){
        loadMoreListener = listener;
    }

    /**
     * New items go into both lists.
     */
    public void appendItems(List it){
        items.addAll(it);
        filteredItems.addAll(it);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The constraint must be non-null.
                String charString = constraint.toString();

                // An empty query shows everything through a copy of the items list. The shown list
                // is replaced only in publishResults, on the main thread.
                ArrayList filterList = new ArrayList();
                if (charString.isEmpty()){
                    filterList.addAll(items);
                }else {

                    for (Alarm alarm: (ArrayList<Alarm>)items) {
                        // The alarm mode and the query are lower-cased before matching; the
                        // loading row is left out.
                        if (alarm != null && alarm.getAlarmMode(context).toLowerCase().contains(charString.toLowerCase())){
                            filterList.add(alarm);
                        }
                    }

                }

                FilterResults results = new FilterResults();
                results.values = filterList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();

            }
        };
    }

    /**
     * Count, view type and binding all read filteredItems, which changes through append, removal
     * of the loading row and the filter.
     */
    @Override
    public int getItemCount() {
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the progress row.
        return filteredItems.get(position) == null ? viewTypeProgress : viewTypeItem;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{

        private PersianTextView timeView;
        private PersianTextView titleView;
        private RelativeLayout parentLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            parentLayout = itemView.findViewById(R.id.parent);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemViewHolder){

            ItemViewHolder itemHolder = (ItemViewHolder)holder;

            itemHolder.titleView.setText(((Alarm) filteredItems.get(position)).getAlarmMode(context));

            // A date that fails to parse leaves the time text empty.
            try {
                Date created = NetworkUtils.parseDate(((Alarm) filteredItems.get(position)).getCreatedAt());
                itemHolder.timeView.setText(NetworkUtils.formatPersianDate(created.getTime()));
            }catch (Exception e){
                itemHolder.timeView.setText("");
                e.printStackTrace();
            }

            // The click reports the alarm at the position captured at bind time, with the flag
            // false.
            itemHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null){
                        clickListener.onItemClick(((Alarm)filteredItems.get(position)), position, false);
                    }
                }
            });

        }else {

            // The progress bar becomes indeterminate 450 ms after binding, posted to this thread's
            // Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
                }
            }, 450);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == viewTypeItem){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_msg_adapter, parent, false);
            holder = new ItemViewHolder(v);
        }else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            holder = new ProgressViewHolder(v);
        }

        return holder;

    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.itemProgressbar);
        }
    }

}
