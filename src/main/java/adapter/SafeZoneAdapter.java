/*
 * Shows fence records as rows with a name, a description built from the fence's mode and alarm
 * type, and a switch for whether the fence is active. onBindViewHolder hands each row to bind,
 * which fills the views and attaches handlers that turn switch changes and row taps into
 * FenceEvent posts. The adapter keeps a reference to the caller's list, which clear empties in
 * place. It also remembers the switch and row layout of the most recently created holder.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.App;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.widget.PersianTextView;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import event.FenceEvent;

import util.AppSettings;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows for fences. Switch changes and row taps are not sent to a listener; they are passed as
 * FenceEvent objects to EventBus.getDefault().post.
 */
public class SafeZoneAdapter extends RecyclerView.Adapter {


    private List<Fence> zones = new ArrayList<>();
    private Context context;

    /**
     * Overwritten by each new SafeZoneViewHolder, so these fields and their getters refer to the
     * last holder created, not to any particular fence.
     */
    private Switch activeSwitch;
    private RelativeLayout parentLayout;

    public SafeZoneAdapter(List<Fence> zones, Context context){
        this.zones = zones;
        this.context = context;
    }

    private void onActiveChanged(int position, Switch aSwitch, boolean isChecked){

        if (isChecked){
            EventBus.getDefault().post(new FenceEvent(zones.get(position), 1));
        }else {
            EventBus.getDefault().post(new FenceEvent(zones.get(position), 0));
        }

    }

    /**
     * Uses the one-argument FenceEvent constructor, unlike the switch path, which also passes 1 or
     * 0.
     */
    private void onZoneClick(int position, View v){
        EventBus.getDefault().post(new FenceEvent(zones.get(position)));
    }

    class SafeZoneViewHolder extends RecyclerView.ViewHolder{

        private TextView descriptionView;
        private PersianTextView nameView;
        private Switch activeSwitch;
        private RelativeLayout parentLayout;

        public SafeZoneViewHolder(View itemView) {
            super(itemView);

            descriptionView = itemView.findViewById(R.id.description);
            nameView = itemView.findViewById(R.id.name);
            activeSwitch = itemView.findViewById(R.id.activeSw);
            parentLayout = itemView.findViewById(R.id.parent);
            if (AppSettings.getLanguage(App.getAppContext()).equals("en")){
                Typeface type = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
                descriptionView.setTypeface(type);
                nameView.setTypeface(type);
            }

            SafeZoneAdapter.this.activeSwitch = activeSwitch;
            SafeZoneAdapter.this.parentLayout = parentLayout;

        }
    }

    public Switch getActiveSwitch() {
        return activeSwitch;
    }

    public RelativeLayout getParentLayout() {
        return parentLayout;
    }

    @Override
    public SafeZoneAdapter.SafeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_safe_zone, parent, false);
        return new SafeZoneViewHolder(v);
    }

    /**
     * Empties the list passed to the constructor, which the caller also holds, then redraws every
     * row.
     */
    public void clear(){
        zones.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bind(((SafeZoneViewHolder)holder), position);

    }

    public void bind(SafeZoneViewHolder holder, int position){

        // TextUtils.isEmpty treats null and "" alike, so either one shows the unknown string.
        if (!TextUtils.isEmpty(zones.get(position).getFenceName())){
            holder.nameView.setText(zones.get(position).getFenceName());
        }else {
            holder.nameView.setText(R.string.unknown);
        }

        String description = "";

        // Only the exact, case-sensitive mode "IN" gets the inside text; any other value, such as
        // "OUT" or "in", gets the outside text. The alarm-type text is then appended with no
        // separator. For example, mode "IN" with type 0 gives the inside text directly followed by
        // the informed-site text.
        if (zones.get(position).getMode().equals("IN")){
            description += context.getString(R.string.inside_designated_area);
        }else {
            description += context.getString(R.string.outside_designated_area);
        }

        if (zones.get(position).getAlarmType() == 0){
            description += context.getString(R.string.informed_site);
        }else {
            description += context.getString(R.string.Information_provided_site);
        }

        holder.descriptionView.setText(description);

        // Only an active value of 1 shows the switch as checked. The listener of an earlier bind
        // is taken off first, so setting the switch posts no FenceEvent for that bind's fence.
        holder.activeSwitch.setOnCheckedChangeListener(null);
        if (zones.get(position).getActive() == 1){
            holder.activeSwitch.setChecked(true);
        }else {
            holder.activeSwitch.setChecked(false);
        }

        // Both handlers capture position at bind time, so when fired they post the fence at that
        // index of zones.
        holder.activeSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onActiveChanged(position, switchView, isChecked));
        holder.parentLayout.setOnClickListener(v -> onZoneClick(position, v));

    }
}
