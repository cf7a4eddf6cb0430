/*
 * Shows news items as cards with a subject, the news text and a Persian-formatted date, in the
 * reverse of the order they were passed in. Tapping a card reports that item and its position to
 * the ItemClickListener, with the flag true.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.News;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import util.NetworkUtils;

public class NewsListAdapter extends RecyclerView.Adapter {

    private List<News> newsList = new ArrayList<>();
    private ItemClickListener clickListener;

    public NewsListAdapter(List<News> newsList, ItemClickListener itemClickListener){

        // Reverses the caller's list in place and then keeps a reference to it, so the caller sees
        // the new order as well; position 0 here is the last item that was passed in.
        Collections.reverse(newsList);
        this.newsList = newsList;
        this.clickListener = itemClickListener;

    }

    class NewsViewHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private TextView descriptionView;
        private TextView dateView;
        private CardView cardView;

        public NewsViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            dateView = itemView.findViewById(R.id.date);
            cardView = itemView.findViewById(R.id.parent);

        }
    }

    @Override
    public NewsListAdapter.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_news_adapter, parent, false);
        NewsViewHolder holder = new NewsViewHolder(v);

        return holder;
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    /**
     * The date is parsed from getCreatedAt. If parsing or formatting throws, the exception is
     * printed and the date view's text is not set on this bind.
     */
    public void bindNews(NewsViewHolder holder, int position){

        holder.titleView.setText(newsList.get(position).getSubject());
        holder.descriptionView.setText(newsList.get(position).getNewsText());

        try {

            Date date = NetworkUtils.parseDate(newsList.get(position).getCreatedAt());
            holder.dateView.setText(NetworkUtils.formatPersianDate(date.getTime()));

        }catch (Exception e){
            e.printStackTrace();
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item at the position captured when the row was bound. clickListener is
                // called with no null check, so one must be supplied to the constructor.
                clickListener.onItemClick(newsList.get(position), position, true);
            }
        });

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindNews((NewsViewHolder)holder, position);

    }

}
