/*
 * Shows every device as a check box and keeps the ticked set by pk id, so ticks survive when the
 * name filter swaps the shown list. A tick change saves the selection through DeviceInformation
 * and updates the set. It tells the listener about unticks and posts a sticky RouteDevicesEvent
 * for that single device. Filtering builds a new list from allDevices and replaces shownDevices,
 * which getItemCount and binding read.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import r8.RouteDevicesEvent;

/**
 * The routing drawer: every device with a check box, the followed ones ticked. Ticking adds the
 * device to the routing screen ("drawer"), unticking drops it ("remove"). The list filters by name.
 */
public class DeviceFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public interface Listener {
        void onDeviceUnchecked(int deviceId);
    }

    private final List<DeviceInformation> allDevices;
    /**
     * Starts as the very same list as allDevices and is later replaced by filter results;
     * allDevices itself is never reordered or trimmed here.
     */
    private List<DeviceInformation> shownDevices;
    private final Listener listener;
    /**
     * Holds ids rather than objects, so a device that reappears after filtering is recognised and
     * duplicates collapse.
     */
    private final Set<Integer> checkedIds = new HashSet<>();

    public DeviceFilterAdapter(ArrayList<DeviceInformation> allDevices, Listener listener, List<DeviceInformation> checked) {
        this.allDevices = allDevices;
        this.shownDevices = allDevices;
        this.listener = listener;
        for (DeviceInformation device : checked) {
            checkedIds.add(device.getPkId());
        }
    }

    @Override
    public int getItemCount() {
        return shownDevices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_device_filter, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceInformation device = shownDevices.get(position);
        CheckBox box = (CheckBox) holder.itemView;
        // A recycled box still holds the previous row's listener; clearing it first keeps
        // setChecked from firing that listener for the wrong device.
        box.setOnCheckedChangeListener(null);
        box.setText(device.getDeviceName());
        box.setChecked(checkedIds.contains(device.getPkId()));
        box.setOnCheckedChangeListener((view, checked) -> {
            DeviceInformation.updateSelected(view.getContext(), checked, device.getPkId());
            if (checked) {
                checkedIds.add(device.getPkId());
            } else {
                checkedIds.remove(device.getPkId());
                // Only unticks reach the listener; ticks reach subscribers only through the event
                // below.
                listener.onDeviceUnchecked(device.getPkId());
            }
            // Posted sticky, so a subscriber that registers later still receives the latest
            // change; the action is "drawer" for a tick and "remove" for an untick.
            EventBus.getDefault().postSticky(new RouteDevicesEvent(device, Collections.singletonList(device), checked ? "drawer" : "remove"));
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive substring match; an empty query matches every device because
                // every string contains the empty string.
                String query = constraint.toString().toLowerCase();
                List<DeviceInformation> matches = new ArrayList<>();
                for (DeviceInformation device : allDevices) {
                    // String.valueOf turns a null name into the text "null" instead of throwing.
                    if (String.valueOf(device.getDeviceName()).toLowerCase().contains(query)) {
                        matches.add(device);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so the shown list is only swapped on that thread.
                shownDevices = (List<DeviceInformation>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
