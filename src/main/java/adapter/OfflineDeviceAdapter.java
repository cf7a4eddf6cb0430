/*
 * Binds an expandable RecyclerView list of devices for the offline screen. Each group row shows
 * one device's name, plate, type, connection icon and credit expiry, and each group's child rows
 * are actions that post a DeviceEvent on the EventBus when tapped. Counts, items and stable IDs
 * come from the DeviceListDataSource. A checkbox change, from the box or the area around it,
 * updates a map of selections keyed by group position, rebuilds the selected list from that map,
 * stores the offline count in AllSelectedDevice, posts the list and writes the new state back.
 * Binding a row whose device is already selected puts it back into the map.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.model.AllSelectedDevice;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.AutoScaleTextView;
import com.project.xenotictracker.widget.ExpandableItemIndicator;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.SmoothCheckBox;
import com.project.xenotictracker.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import event.DeviceEvent;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import filter.ModelChecker;

import com.project.xenotictracker.R;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Expandable adapter whose overrides below delegate counts, items and IDs to dataSource and send
 * binding to bindGroupView and bindChildView.
 */
public class OfflineDeviceAdapter extends AbstractExpandableItemAdapter {

    /**
     * Drawables indexed by child position: 0 edit, 1 replay, 2 control, 3 safe, matching the four
     * action names in bindChildView; a child position of 4 or more makes icons.get throw
     * IndexOutOfBoundsException.
     */
    private List<Integer> icons = new ArrayList<>();

    private DeviceListDataSource dataSource;
    private Context context;

    /**
     * Cleared and refilled from selectedDevicesByPosition on each checkbox change, then posted
     * with the DeviceEvent.
     */
    private List<DeviceInformation> selectedDevices = new ArrayList<>();
    /**
     * Selections keyed by group position, so each position holds at most one device; user checks
     * and the selected-state restore in bindGroupView add entries, and only an uncheck removes
     * one.
     */
    private HashMap<Integer, DeviceInformation> selectedDevicesByPosition = new HashMap<>();
    /**
     * Decides from the model name whether a row shows the remote icon.
     */
    private ModelChecker modelChecker;


    /**
     * Views shared by group and child rows, found by the same IDs in both layouts; findViewById
     * leaves a field null when its layout has no view with that ID.
     */
    public abstract static class OfflineBaseViewHolder extends AbstractExpandableItemViewHolder {
        public FrameLayout container;
        public TextView typeText;
        public PersianTextView plateText;
        public TextView nameText;
        public RelativeLayout checkParent;
        public ImageView onlineStatusIcon, remoteIcon;
        public SmoothCheckBox checkBox;
        public PersianTextView expireText;
        public AutoScaleTextView expireLabel;

        public OfflineBaseViewHolder(View baseView) {
            super(baseView);
            container = baseView.findViewById(R.id.container);
            typeText = baseView.findViewById(R.id.type);
            plateText = baseView.findViewById(R.id.pelak);
            nameText = baseView.findViewById(R.id.name);
            expireText = baseView.findViewById(R.id.tv_expire);
            expireLabel = baseView.findViewById(R.id.expireText);
            checkParent = baseView.findViewById(R.id.parentCheck);
            checkBox = baseView.findViewById(R.id.checkbox);
            onlineStatusIcon = baseView.findViewById(R.id.onlineStatus);
            remoteIcon = baseView.findViewById(R.id.img_remote_xt);
        }
    }

    /**
     * Adds the expand indicator, which bindGroupView sets from the holder's expand state flags.
     */
    public static class OfflineGroupViewHolder extends OfflineBaseViewHolder {
        public ExpandableItemIndicator indicator;
        public OfflineGroupViewHolder(View baseView) {
            super(baseView);
            indicator = baseView.findViewById(R.id.indicator);
        }
    }

    /**
     * childContainer is looked up with R.id.container, the same ID as the inherited container
     * field, so both fields refer to the same view.
     */
    public static class OfflineChildViewHolder extends OfflineBaseViewHolder {
        private TextView childText;
        private ImageView childIcon;
        private FrameLayout childContainer;

        public OfflineChildViewHolder(View baseView) {
            super(baseView);
            childText = baseView.findViewById(R.id.childText);
            childIcon = baseView.findViewById(R.id.iconChild);
            childContainer = baseView.findViewById(R.id.container);
        }
    }


    /**
     * Fills the icon list in child-position order and turns on stable IDs, which getGroupId and
     * getChildId read from the data source items.
     */
    public OfflineDeviceAdapter(DeviceListDataSource dataSource, Context context) {
        this.dataSource = dataSource;
        this.context = context;
        icons.add(R.drawable.ico_edit);
        icons.add(R.drawable.ico_replay);
        icons.add(R.drawable.ico_control);
        icons.add(R.drawable.ico_safe);

        setHasStableIds(true);
        modelChecker = new ModelChecker(context);
    }

    /**
     * Both the action and the single extra use the string "OfflineDeviceFragment"; only receivers
     * registered for that action through LocalBroadcastManager in this process receive it.
     */
    private void sendOfflineBroadcast() {
        Intent intent = new Intent("OfflineDeviceFragment");
        intent.putExtra("OfflineDeviceFragment", "OfflineDeviceFragment");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Expanding or collapsing follows isItemSelectable; the cast requires a group holder.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int flatPosition, boolean isRightClick) {
        return isItemSelectable((OfflineGroupViewHolder) holder, groupPosition, childPosition, flatPosition, isRightClick);
    }

    @Override
    public int getGroupCount() {
        return dataSource.getGroupCount();
    }

    /**
     * The child position picks both the row's icon and the action name posted when the row is
     * tapped.
     */
    public void bindChildView(OfflineChildViewHolder holder, final int groupPosition, final int childPosition, int flatPosition) {
        final DeviceListDataSource.DeviceListItem child = dataSource.getChildItem(groupPosition, childPosition);
        holder.childText.setText(child.getText());
        // Icons go in as the background; with four icons a group can bind at most four children.
        holder.childIcon.setBackgroundDrawable(context.getResources().getDrawable(icons.get(childPosition)));
        final int resId = R.drawable.bg_item_normal_state;
        holder.container.setBackgroundResource(resId);
        // At tap time the listener looks the device up again by the captured group position, so it
        // posts whichever device sits at that position then.
        holder.childContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: tapping child 2 of group 5 posts DeviceEvent(device of group 5,
                // "control"); a position outside 0 to 3 posts nothing.
                switch (childPosition) {
                    case 0:
                        EventBus.getDefault().post(new DeviceEvent(dataSource.getDevice(groupPosition), "setting"));
                        break;
                    case 1:
                        EventBus.getDefault().post(new DeviceEvent(dataSource.getDevice(groupPosition), "replay"));
                        break;
                    case 2:
                        EventBus.getDefault().post(new DeviceEvent(dataSource.getDevice(groupPosition), "control"));
                        break;
                    case 3:
                        EventBus.getDefault().post(new DeviceEvent(dataSource.getDevice(groupPosition), "safe"));
                        break;
                }

            }
        });
    }

    /**
     * Sets every text, icon and visibility on the row and replaces the remote icon, tap area and
     * checkbox listeners, so a recycled holder keeps no closures over the device it showed before.
     */
    public void bindGroupView(final OfflineGroupViewHolder holder, int groupPosition, int flatPosition) {
        DeviceListDataSource.DeviceListItem group = dataSource.getGroupItem(groupPosition);
        final DeviceInformation device = dataSource.getDevice(groupPosition);
        // Only supported models show the icon; a recycled row of another model hides it again.
        boolean supported = modelChecker.isSupported(device.getModelName());
        if (supported) {
            holder.remoteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.remoteIcon.setVisibility(View.GONE);
        }
        holder.remoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A connection flag other than 1 produces a toast; the broadcast below is sent in
                // both cases.
                if (device.getIsConnected() != 1) {
                    ToastUtils.showToast(context, context.getString(R.string.connected_server));
                }
                sendOfflineBroadcast();
            }
        });
        holder.nameText.setText(group.getText());
        // A null expiry flag disables the box and shows the label with the connected_server text.
        // True shows the label, sets that text only when there is no expiry date and disables the
        // box. False hides the label and enables the box.
        if (device.getExpire() != null) {
            if (device.getExpire()) {
                holder.expireLabel.setVisibility(View.VISIBLE);
                if (device.getExpireDate() == null) {
                    holder.expireLabel.setText(R.string.connected_server);
                }
                holder.checkBox.setEnabled(false);
            } else {
                holder.expireLabel.setVisibility(View.GONE);
                holder.checkBox.setEnabled(true);
            }
        } else {
            holder.expireLabel.setText(R.string.connected_server);
            holder.expireLabel.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(false);
        }
        // Set clickable on each bind, so isItemSelectable allows expanding unless the group is
        // pinned.
        holder.itemView.setClickable(true);
        // TextUtils.isEmpty treats null and "" alike, and both fall back to the unknown plate
        // text.
        if (!TextUtils.isEmpty(device.getCarPelak())) {
            holder.plateText.setText(context.getResources().getString(R.string.carplate) + " " + device.getCarPelak());
        } else
            holder.plateText.setText(R.string.unknown_carplate);
        // Starts from the unknown label, which a type outside the six cases keeps; the type must
        // not be null, because switching on a null String throws NullPointerException.
        String type = context.getString(R.string.unknown);
        switch (device.getDeviceType()) {
            case "car":
                type = context.getString(R.string.car);
                break;
            case "motor":
                type = context.getString(R.string.motor);
                break;
            case "taxi":
                type = context.getString(R.string.taxi);
                break;
            case "bus":
                type = context.getString(R.string.bus);
                break;
            case "truck":
                type = context.getString(R.string.heavy_vehicle);
                break;
            case "other":
                type = context.getString(R.string.other);
                break;
        }
        // If the expiry date does not parse, expireText keeps the text it already had.
        Date expiredDate = NetworkUtils.parseDate(device.getExpireDate());
        if (expiredDate != null) {
            try {
                // The Persian calendar is used only when the language is exactly "fa". A
                // NullPointerException from the lookup or the formatting is printed, and the text
                // is not set.
                if (AppSettings.getLanguage(context).equals("fa")) {
                    holder.expireText.setText(context.getString(R.string.end_of_credit) + NetworkUtils.formatPersianDate(expiredDate.getTime()));
                } else {
                    holder.expireText.setText(context.getString(R.string.end_of_credit) + NetworkUtils.formatDate(expiredDate.getTime()));
                }
            } catch (NullPointerException nullPointer) {
                nullPointer.printStackTrace();
            }
        }
        holder.typeText.setText(type);
        // Only a connection flag of exactly 1 shows the online icon.
        if (device.getIsConnected() == 1) {
            holder.onlineStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_online));
        } else {
            holder.onlineStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_offline));
        }
        // Tapping the area around the box toggles it under the same guards the listener uses, so
        // an expired device, one with unknown expiry or one with no expiry date can't be toggled
        // from here.
        holder.checkParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device.getExpire() == null || device.getExpire()) {
                    return;
                }

                if (device.getExpireDate() == null) {
                    return;
                }
                // Toggling here goes through the checked-change listener set below, just as a tap
                // on the box does.
                if (!holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        });
        // Restoring the checkbox also puts the device back into the position map, so later
        // rebuilds include it. The previous bind's listener is detached first, so the restore is
        // not handled as a user change.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (device.getSelected()) {
            holder.checkBox.setChecked(true);
            selectedDevicesByPosition.put(groupPosition, device);
        } else
            holder.checkBox.setChecked(false);
        // Handles a selection change: the guards come first, then the map is updated and the list
        // rebuilt before anything is posted or written back.
        holder.checkBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                // For guarded devices the change is ignored, so the map, the counts and the stored
                // state stay as they were.
                if (device.getExpire() == null || device.getExpire()) {
                    return;
                }

                if (device.getExpireDate() == null) {
                    return;
                }


                // After the loop the list holds exactly the map's devices, in HashMap iteration
                // order rather than group order.
                selectedDevices.clear();
                if (isChecked) {
                    selectedDevicesByPosition.put(groupPosition, device);
                } else {
                    selectedDevicesByPosition.remove(groupPosition);
                }

                // Example: with groups 0 and 3 checked, unchecking group 3 leaves only group 0 in
                // the map, so the list holds one device and setSizeOffline receives 1.
                for (Map.Entry<Integer, DeviceInformation> pair : selectedDevicesByPosition.entrySet()) {
                    selectedDevices.add(pair.getValue());
                }

                // Only the offline count is written here; when both the online and offline counts
                // are zero or less, the combined size becomes -1.
                AllSelectedDevice.setSizeOffline(selectedDevices.size());
                if (AllSelectedDevice.getSizeOnline() <= 0 && AllSelectedDevice.getSizeOffline() <= 0) {
                    AllSelectedDevice.setSizeAll(-1);
                }

                EventBus.getDefault().post(new DeviceEvent(device, selectedDevices));
                // The new state goes to the data source by group position and through
                // DeviceInformation.updateSelected by the device's pkId.
                dataSource.updateCheck(isChecked, groupPosition);
                DeviceInformation.updateSelected(context, isChecked, device.getPkId());


            }
        });

        // expand state flags: 0x80000000 = updated, 8 = expanded state changed, 4 = expanded
        final int expandState = holder.getExpandStateFlags();
        // Background and indicator change only when the updated bit is set; otherwise they keep
        // what an earlier bind set.
        if ((expandState & 0x80000000) != 0) {
            final boolean animateIndicator = ((expandState & 8) != 0);

            final int bgResId;
            final boolean expanded;

            // Example: flags 0x80000000 | 8 | 4 give the expanded background and an animated
            // indicator; 0x80000000 alone gives the normal background and the indicator set to
            // collapsed without animation.
            if ((expandState & 4) != 0) {
                bgResId = R.drawable.bg_group_item_expanded_state;
                expanded = true;
            } else {
                bgResId = R.drawable.bg_group_item_normal_state;
                expanded = false;
            }

            holder.container.setBackgroundResource(bgResId);
            holder.indicator.setExpanded(expanded, animateIndicator);
        }
    }

    /**
     * A pinned group can't expand or collapse; any other group needs its row enabled and
     * clickable, and bindGroupView sets clickable to true.
     */
    public boolean isItemSelectable(OfflineGroupViewHolder holder, int groupPosition, int childPosition, int flatPosition, boolean isRightClick) {
        DeviceListDataSource.DeviceListItem group = dataSource.getGroupItem(groupPosition);
        if (group.isPinned()) {
            return false;
        } else {
            return holder.itemView.isEnabled() && holder.itemView.isClickable();
        }
    }

    /**
     * Inflated without attaching to the parent; the RecyclerView adds the row itself.
     */
    @Override
    public OfflineChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item, parent, false);
        return new OfflineChildViewHolder(v);
    }

    @Override
    public OfflineGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_group_item, parent, false);
        return new OfflineGroupViewHolder(v);
    }

    /**
     * The viewType argument is passed as bindGroupView's flatPosition; since getGroupItemViewType
     * returns the position, it equals groupPosition.
     */
    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
        bindGroupView((OfflineGroupViewHolder) holder, groupPosition, viewType);
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataSource.getChildCount(groupPosition);
    }

    /**
     * Each group position reports its own view type, so group 0 and group 7 have different types.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return groupPosition;
    }

    /**
     * Group IDs come from the data source items and must be unique and fixed per group for stable
     * IDs to hold.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return dataSource.getGroupItem(groupPosition).getGroupId();
    }

    /**
     * Each child position reports its own view type, the same index used into icons.
     */
    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindChildView((OfflineChildViewHolder) holder, groupPosition, childPosition, viewType);
    }

    /**
     * Child IDs come from the data source items and must be unique for stable IDs to hold.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return dataSource.getChildItem(groupPosition, childPosition).getChildId();
    }
}
