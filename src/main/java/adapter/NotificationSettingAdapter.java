/*
 * Lists notification types, each with a title and an on/off switch, and reports switch changes
 * through AlarmToggleListener with the alarm id and the new state. Each bind stores the alarm id
 * in the title's tag and the row position in the switch's tag, and the change callback reads both
 * tags back. The callback also writes 1 or 0 into the item's setting, so a later bind shows the
 * state the user chose. onViewRecycled removes the callback before the holder is reused.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.NotificationTypeModel;
import com.project.xenotictracker.widget.PersianTextView;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import util.AppSettings;

public class NotificationSettingAdapter extends RecyclerView.Adapter {

    /**
     * The context this adapter was built with, also used by its SettingViewHolder.
     */
    private Context context;
    private List<NotificationTypeModel> items = new ArrayList<>();
    private AlarmToggleListener listener;

    public NotificationSettingAdapter( Context context, List<NotificationTypeModel> items) {
        this.items = items;
        this.context = context;
    }

    public void setListener(AlarmToggleListener listener){
        this.listener = listener;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.row_notification_alarm_setting, parent, false);
        SettingViewHolder holder = new SettingViewHolder(v);

        return holder;
    }

    public void bindSetting(SettingViewHolder holder, int position){
           final NotificationTypeModel settingItem = items.get(position);
           holder.titleView.setTag(settingItem.getAlarmId());
           holder.titleView.setText(settingItem.getAlarm());

        // Only a setting of exactly 1 shows as on. setChecked runs before the new callback is
        // attached, and a holder that went through onViewRecycled has no callback, so this step
        // reports no change.
        if (settingItem.getSetting() == 1){
            holder.toggle.setChecked(true);
            holder.toggle.setTag(position);
        }else {
            holder.toggle.setChecked(false);
            holder.toggle.setTag(position);
        }

        holder.toggle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // setListener must have been called first, since listener is used here without a
                // check.
                listener.onToggle((int)holder.titleView.getTag(), checked);
                if (checked) {items.get((int)holder.toggle.getTag()).setSetting(1);}
                else {items.get((int)holder.toggle.getTag()).setSetting(0);}
            }
        });

    }

    public void unbindSetting(SettingViewHolder holder){
        // Calls the base onViewRecycled directly, because this class's own override calls this
        // method and would recurse.
        super.onViewRecycled(holder);
        holder.toggle.setOnCheckedChangeListener(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * The base view type is 0 for all rows, so only SettingViewHolder is ever created.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSetting((SettingViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindSetting((SettingViewHolder)holder);
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder {

        Switch toggle;
        PersianTextView titleView;

        public SettingViewHolder(View view) {
            super(view);
            toggle = view.findViewById(R.id.sw_check);
            titleView = view.findViewById(R.id.tv_title);
            // Persian and Arabic titles use right-to-left text direction; every other language is
            // left-to-right.
            if ((AppSettings.getLanguage(context).equals("fa") || AppSettings.getLanguage(context).equals("ar"))){
                titleView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }else {
                titleView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }


    public interface AlarmToggleListener{
        public void onToggle(int id, boolean isChecked);
    }

}
