/*
 * Shows Alarm records as RecyclerView rows, each with the alarm's mode text and its creation time,
 * which is formatted Persian-style when the app language is "fa". onCreateViewHolder inflates a
 * row for a view type, and onBindViewHolder fills it from the alarms list at that position. A
 * tapped row is sent back through ItemClickListener with the alarm, its position and a flag.
 * getItemViewType returns 0 for every position, so each row is bound as an alarm row. Binding also
 * updates two static counters that all instances share, and their values depend on the order in
 * which rows are bound.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.App;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.widget.PersianTextView;

import java.util.Date;
import java.util.List;

import util.AppSettings;
import util.NetworkUtils;

public class AlarmListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference, not copied; getItemCount reads it live and counts a null list as zero
     * rows.
     */
    private List<Alarm> alarms;
    private Alarm currentAlarm;
    private ItemClickListener listener;
    /**
     * Shared by all instances. 0 means no earlier bind; each bound alarm row stores its device id
     * here for the next bind to compare.
     */
    public static int lastDeviceId;
    /**
     * Counts consecutive binds of the same device id. For example, with both statics at 0, binds
     * of ids 5, 5, 7 leave it at 1, 2, then 0.
     */
    public static int sameDeviceCount;

    public AlarmListAdapter(Context context, List<Alarm> alarms, ItemClickListener itemClickListener){
        this.context = context;
        this.alarms = alarms;
        this.listener = itemClickListener;
    }

    class AlarmViewHolder extends RecyclerView.ViewHolder{

        private PersianTextView timeView;
        private PersianTextView titleView;
        private RelativeLayout parentLayout;

        public AlarmViewHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            // Only the "en" language switches to the Aleo font from assets, and the font is loaded
            // again for each holder created.
            if (AppSettings.getLanguage(App.getAppContext()).equals("en")){
                Typeface type = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
                timeView.setTypeface(type);
                titleView.setTypeface(type);
            }
            parentLayout = itemView.findViewById(R.id.parent);

        }
    }

    class MoreViewHolder extends RecyclerView.ViewHolder{

        private TextView moreView;

        public MoreViewHolder(View itemView) {
            super(itemView);
            moreView = itemView.findViewById(R.id.more);
        }
    }

    @Override
    public int getItemCount() {
        return alarms == null ? 0 : alarms.size();
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = 0;

        try {

            int rem = position % 6;

        }catch (Exception e){
            e.printStackTrace();
        }

        return viewType;
    }

    /**
     * Reports the alarm one position before the given row, with the flag true, so position must be
     * at least 1.
     */
    private void onMoreClicked(int position, View v){

        if (listener != null){
            listener.onItemClick(alarms.get(position - 1), position, true);
        }

    }

    private void onAlarmTapped(int position, View v){

        if (listener != null){
            listener.onItemClick(alarms.get(position), position, false);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Any exception in this block, such as an index past the list end or a holder of another
        // class, is printed and the row is left unbound.
        try {

            currentAlarm = alarms.get(position);

            int viewType = getItemViewType(position);

            if (viewType == 0){

                // A stored id of 0 or the same id as this row counts as a repeat; the -1 written
                // here is overwritten two steps later.
                if (lastDeviceId == 0 || lastDeviceId == alarms.get(position).getDeviceId()){
                    lastDeviceId = -1;
                    sameDeviceCount++;
                }else{
                    sameDeviceCount = 0;
                }

                lastDeviceId = alarms.get(position).getDeviceId();

                ((AlarmViewHolder)holder).titleView.setText(alarms.get(position).getAlarmMode(context));

                // A date that fails to parse leaves the time text empty, and the rest of the row
                // still binds.
                try {
                    Date created = NetworkUtils.parseDate(alarms.get(position).getCreatedAt());
                    if (AppSettings.getLanguage(context).equals("fa")){
                        ((AlarmViewHolder)holder).timeView.setText(NetworkUtils.formatPersianDate(created.getTime()));
                    }else {
                        ((AlarmViewHolder)holder).timeView.setText(NetworkUtils.formatDate(created.getTime()));
                    }

                }catch (Exception e){
                    ((AlarmViewHolder)holder).timeView.setText("");
                    e.printStackTrace();
                }

                ((AlarmViewHolder)holder).parentLayout.setOnClickListener(v -> onAlarmTapped(position, v));

            }else {

                ((MoreViewHolder)holder).moreView.setOnClickListener(v -> {
                    onMoreClicked(position, v);
                });

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 gets an alarm row and type 1 a more row, and any other type returns null. Rows
        // are inflated with no parent, so layout parameters from the row's root are not applied.
        if (viewType == 0){
            View v = LayoutInflater.from(context).inflate(R.layout.row_msg_adapter, null);
            AlarmListAdapter.AlarmViewHolder holder = new AlarmListAdapter.AlarmViewHolder(v);
            return holder;
        }else if (viewType == 1){
            View v = LayoutInflater.from(context).inflate(R.layout.more_text, null);
            AlarmListAdapter.MoreViewHolder holder = new AlarmListAdapter.MoreViewHolder(v);
            return holder;
        }

        return null;
    }
}
