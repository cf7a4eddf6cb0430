/*
 * Binds one row per DeviceInfo with its name, ACC, speed, GPS, either its update time or its
 * offline time, and a colour swatch. Taps are reported to the listener by device id, and setItems
 * swaps the whole list and redraws.
 */
package adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInfo;

import java.util.List;

/**
 * The routing screens' bottom rows: name, ACC, speed, GPS, last update or offline time, and the
 * device's trail colour. A tap selects that device on the map.
 */
public class DeviceInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onDeviceSelected(int deviceId);
    }

    private final Listener listener;
    private List<DeviceInfo> devices;

    public DeviceInfoAdapter(Listener listener, List<DeviceInfo> devices) {
        this.listener = listener;
        this.devices = devices;
    }

    /**
     * The new list replaces the old reference outright; rows are rebuilt from it on the next bind.
     */
    public void setItems(List<DeviceInfo> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_device_info, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceInfo device = devices.get(position);
        // Only a connect value of exactly 1 shows the update time; any other value shows the
        // offline label followed by the offline time.
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.name)).setText(device.getDeviceName());
        ((TextView) row.findViewById(R.id.acc)).setText("ACC: " + device.getDeviceAcc());
        ((TextView) row.findViewById(R.id.speed)).setText(row.getContext().getString(R.string.speed, String.valueOf(device.getSpeed())));
        ((TextView) row.findViewById(R.id.gps)).setText("GPS: " + device.getGps());
        ((TextView) row.findViewById(R.id.date)).setText(device.getConnect() == 1 ? device.getDateUpdate()
                : row.getContext().getString(R.string.offline) + " " + device.getTimeOffline());
        // Color.parseColor throws on text it cannot read, including a null colour, which becomes
        // "#null", and such rows fall back to grey; "FF0000" becomes "#FF0000" and parses.
        try {
            // stored as hex ARGB or RGB without '#'
            row.findViewById(R.id.color).setBackgroundColor(Color.parseColor("#" + device.getColor()));
        } catch (RuntimeException e) {
            row.findViewById(R.id.color).setBackgroundColor(Color.GRAY);
        }
        // Reports getDeviceId, not the pk id that the filter drawer uses.
        row.setOnClickListener(v -> listener.onDeviceSelected(device.getDeviceId()));
    }
}
