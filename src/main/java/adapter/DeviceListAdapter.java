/*
 * Shows tracked devices as an expandable RecyclerView list. Each group row shows one device's
 * name, plate, type, expiry, online state and a selection checkbox, and each child row is an
 * action (settings, replay, control, safe zone) that posts a DeviceEvent on EventBus. Counts,
 * items, ids and devices all come from DeviceListDataSource by position. Checkbox changes are
 * collected in selectedMap, rebuilt into selectedDevices, then published, written back to the data
 * source and persisted by pkId. A first-run guide chain starts in setupGuide, which expands group
 * 0, and continues from bindChildView through four anchored guides, one after another.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.project.xenotictracker.App;
import com.project.xenotictracker.model.AllSelectedDevice;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.AutoScaleTextView;
import com.project.xenotictracker.widget.ExpandableItemIndicator;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.SmoothCheckBox;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import filter.ModelChecker;

import event.DeviceEvent;
import bus.RxBus;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import common.GuideDialog;

import com.project.xenotictracker.R;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Group view types equal group positions and child view types equal child positions, so each
 * position has its own view type value.
 */
public class DeviceListAdapter extends AbstractExpandableItemAdapter {

    /**
     * Every count, item, id and device lookup in this adapter is answered by this source, by group
     * and child position.
     */
    private DeviceListDataSource data;
    /**
     * Static, so each new adapter's constructor replaces it for every instance and for every
     * listener that reads it later.
     */
    public static Activity activity;
    /**
     * The four guide anchors are filled by bindChildView in binding order, one empty slot per
     * bound child, and stay fixed once set.
     */
    private FrameLayout settingGuideAnchor;
    private FrameLayout replayGuideAnchor;
    private FrameLayout controlGuideAnchor;
    private FrameLayout safeGuideAnchor;

    /**
     * Indexed by child position. The order edit, replay, control, safe must match the cases of the
     * click switch in bindChildView.
     */
    private List iconResIds = new ArrayList();
    private boolean loaded = false;

    /**
     * Rebuilt from selectedMap on every eligible checkbox change. The same list instance is handed
     * to each posted DeviceEvent.
     */
    private List selectedDevices = new ArrayList();
    private List devices = new ArrayList();
    /**
     * Maps a group position to the device selected there. Putting the same position twice replaces
     * the entry rather than adding one.
     */
    private HashMap selectedMap = new HashMap();
    /**
     * Together with uncheckedChanged, this holds back the refresh broadcast until at least one
     * check and one uncheck have happened since the last broadcast.
     */
    private boolean checkedChanged;
    private boolean uncheckedChanged = false;
    /**
     * Overwritten by every group bind, so it holds the device of the most recently bound row, not
     * necessarily the row a listener belongs to.
     */
    private DeviceInformation currentDevice = null;
    static int initFlag;
    /**
     * Decides from a device's model name whether the remote icon is shown on its row.
     */
    private ModelChecker modelChecker;

    public DeviceListAdapter(DeviceListDataSource dataSource, Activity activity) {
        data = dataSource;
        this.activity = activity;
        iconResIds.add(R.drawable.ico_edit);
        iconResIds.add(R.drawable.ico_replay);
        iconResIds.add(R.drawable.ico_control);
        iconResIds.add(R.drawable.ico_safe);
        // Stable ids rely on getGroupId and getChildId returning ids from the data source that
        // stay the same for the same item.
        setHasStableIds(true);
        devices = DeviceInformation.getAll(activity);
        modelChecker = new ModelChecker(activity);
    }

    /**
     * Stored by setupGuide and used only by the last guide step to collapse group 0. If setupGuide
     * has not run, that collapse throws, and the exception is caught and printed.
     */
    private RecyclerViewExpandableItemManager expandManager;

    /**
     * Needs a root view holding l_container as the guide anchor. The menu guide appears only while
     * its shown flag is false.
     */
    public void setupGuide(View rootView, RecyclerViewExpandableItemManager expandableItemManager) {
        try {
            FrameLayout container = rootView.findViewById(R.id.l_container);
            expandManager = expandableItemManager;
            if (!AppSettings.isMenuGuideShown(activity)) {
                GuideDialog.show(activity, container,
                        activity.getString(R.string.guide_device_menu_title),
                        activity.getString(R.string.guide_device_menu_description),
                        new GuideDialog.GuideClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Expanding group 0 binds its child rows, which fill the guide
                                // anchors and schedule the delayed child guide chain. Clearing the
                                // four child flags makes that chain run again from its first step.
                                expandableItemManager.expandGroup(0);
                                AppSettings.setMenuGuideShown(activity, true);
                                AppSettings.setSettingGuideShown(activity, false);
                                AppSettings.setReplayGuideShown(activity, false);
                                AppSettings.setControlGuideShown(activity, false);
                                AppSettings.setSafeZoneGuideShown(activity, false);
                            }
                        }, new GuideDialog.GuideDismissListener() {
                        });
            }
        } catch (Exception e) {
            // Any failure while finding the container or showing the guide is printed here and not
            // passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Expansion is allowed only for rows whose group item is not pinned and whose item view is
     * enabled and clickable, as decided in canChangeItem.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder childViewHolder, int groupPosition, int childPosition, int childViewType, boolean selected) {
        return canChangeItem((GroupViewHolder) childViewHolder, groupPosition, childPosition, childViewType, selected);
    }

    /**
     * Sends a local, in-process broadcast whose action and single extra are both
     * "AllDeviceFragment". Only receivers registered with LocalBroadcastManager for that action
     * get it.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent("AllDeviceFragment");
        intent.putExtra("AllDeviceFragment", "AllDeviceFragment");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public int getGroupCount() {
        return data.getGroupCount();
    }

    /**
     * childContainer and the inherited container are both found by l_container, so in a child row
     * they are the same view.
     */
    public static class ChildViewHolder extends BaseViewHolder {

        private TextView childText;
        private ImageView childIcon;
        private FrameLayout childContainer;

        public ChildViewHolder(View itemView) {
            super(itemView);
            childText = itemView.findViewById(R.id.l_childText);
            childIcon = itemView.findViewById(R.id.l_iconChild);
            childContainer = itemView.findViewById(R.id.l_container);
        }
    }

    /**
     * Both row holders extend the library's expandable holder, which gives them the expand state
     * flags read in bindGroupView.
     */
    public static abstract class BaseViewHolder extends AbstractExpandableItemViewHolder {

        public TextView nameText;
        public TextView typeText;
        public PersianTextView expireText;
        public PersianTextView plateText;
        public FrameLayout container;
        public AutoScaleTextView expireValueText;
        public ImageView onlineStatus;
        public SmoothCheckBox checkbox;
        public RelativeLayout parentCheck;
        public ImageView remoteIcon;

        public BaseViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.l_container);
            typeText = itemView.findViewById(R.id.l_type);
            expireText = itemView.findViewById(R.id.tv_l_expire);
            plateText = itemView.findViewById(R.id.l_pelak);
            nameText = itemView.findViewById(R.id.l_name);
            expireValueText = itemView.findViewById(R.id.l_expireText);
            parentCheck = itemView.findViewById(R.id.l_parentCheck);
            checkbox = itemView.findViewById(R.id.l_checkbox);
            onlineStatus = itemView.findViewById(R.id.l_onlineStatus);
            remoteIcon = itemView.findViewById(R.id.img_remote_xt);
        }
    }

    /**
     * Adds the expand indicator, which is driven from the expand state flags when a group binds.
     */
    public static class GroupViewHolder extends BaseViewHolder {

        public ExpandableItemIndicator indicator;

        public GroupViewHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.l_indicator);
        }
    }

    /**
     * Binds one action row. Its icon, its click action and possibly one guide anchor all depend on
     * childPosition.
     */
    public void bindChildView(ChildViewHolder holder, int groupPosition, final int childPosition, int viewType) {
        DeviceListDataSource.DeviceListItem item = data.getChildItem(groupPosition, childPosition);
        holder.childText.setText(item.getText());
        // The icon list has four entries, so a group with more than four children would make this
        // lookup throw IndexOutOfBoundsException.
        holder.childIcon.setBackgroundDrawable(activity.getResources().getDrawable((Integer) iconResIds.get(childPosition)));

        int bgResId = R.drawable.bg_item_normal_state;
        // Reset on every bind because recycled views may carry the background of an earlier row.
        holder.container.setBackgroundResource(bgResId);
        holder.childContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Child positions 0 to 3 post their action string with the device at
                // groupPosition, looked up at click time. Any other position posts nothing.
                switch (childPosition) {

                    case 0: //settings
                        EventBus.getDefault().post(new DeviceEvent(data.getDevice(groupPosition), "setting"));
                        break;

                    case 1: //replay
                        EventBus.getDefault().post(new DeviceEvent(data.getDevice(groupPosition), "replay"));
                        break;

                    case 2: //control
                        EventBus.getDefault().post(new DeviceEvent(data.getDevice(groupPosition), "control"));
                        break;

                    case 3: //safeZone
                        EventBus.getDefault().post(new DeviceEvent(data.getDevice(groupPosition), "safe"));
                        break;

                }
            }
        });

        // Each bound child fills at most the first empty anchor. If group 0's children bind in
        // position order 0 to 3, each anchor lands on its matching action row.
        if (settingGuideAnchor == null) {
            settingGuideAnchor = holder.childContainer;
        } else if (replayGuideAnchor == null) {
            replayGuideAnchor = holder.childContainer;
        } else if (controlGuideAnchor == null) {
            controlGuideAnchor = holder.childContainer;
        } else if (safeGuideAnchor == null) {
            safeGuideAnchor = holder.childContainer;
        }

        // Posted once per child bind and run 300 ms later, after the other child rows may have
        // bound and filled their anchors. Only the first run finds the setting flag false, so the
        // rest do nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppSettings.isSettingGuideShown(activity)) {
                    // The flag is set before the dialog opens, so runnables still pending from
                    // other child binds skip this step.
                    AppSettings.setSettingGuideShown(activity, true);
                    GuideDialog.show(activity, settingGuideAnchor,
                            activity.getString(R.string.guide_device_setting_title),
                            activity.getString(R.string.guide_device_setting_description),
                            new GuideDialog.GuideClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each later step shows only if its own flag is still false,
                                    // and the chain advances one guide per click.
                                    if (!AppSettings.isReplayGuideShown(activity)) {
                                        AppSettings.setReplayGuideShown(activity, true);
                                        GuideDialog.show(activity, replayGuideAnchor,
                                                activity.getString(R.string.guide_device_replay_title),
                                                activity.getString(R.string.guide_device_replay_description),
                                                new GuideDialog.GuideClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (!AppSettings.isControlGuideShown(activity)) {
                                                            AppSettings.setControlGuideShown(activity, true);
                                                            GuideDialog.show(activity, controlGuideAnchor,
                                                                    activity.getString(R.string.guide_device_control_title),
                                                                    activity.getString(R.string.guide_device_control_description),
                                                                    new GuideDialog.GuideClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            if (!AppSettings.isSafeZoneGuideShown(activity)) {
                                                                                AppSettings.setSafeZoneGuideShown(activity, true);
                                                                                GuideDialog.show(activity, safeGuideAnchor,
                                                                                        activity.getString(R.string.guide_device_safe_zone_title),
                                                                                        activity.getString(R.string.guide_device_safe_zone_description),
                                                                                        new GuideDialog.GuideClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View view) {
                                                                                                try {
                                                                                                    // Closes group 0, which the menu guide opened, then
                                                                                                    // publishes guide step 6 on RxBus. Any exception,
                                                                                                    // such as an unset expandManager, is printed.
                                                                                                    expandManager.collapseGroup(0);
                                                                                                    RxBus.getInstance().publishGuide(6);
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        }, new GuideDialog.GuideDismissListener() {
                                                                                        });
                                                                            }
                                                                        }
                                                                    }, new GuideDialog.GuideDismissListener() {
                                                                    });
                                                        }
                                                    }
                                                }, new GuideDialog.GuideDismissListener() {
                                                });
                                    }
                                }
                            }, new GuideDialog.GuideDismissListener() {
                            });
                }
            }
        }, 300);
    }

    /**
     * Binds one device row. Click and check listeners capture the final locals device,
     * groupPosition and holder, so they act on this row even after currentDevice moves on.
     */
    public void bindGroupView(GroupViewHolder holder, final int groupPosition, int viewType) {
        DeviceListDataSource.DeviceListItem item = data.getGroupItem(groupPosition);
        currentDevice = data.getDevice(groupPosition);
        // the listeners below must act on this row's device, not on the last bound one
        final DeviceInformation device = currentDevice;
        // The remote icon is shown only when ModelChecker supports the device's model name, and
        // hidden otherwise.
        if (modelChecker.isSupported(currentDevice.getModelName())) {
            holder.remoteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.remoteIcon.setVisibility(View.GONE);
        }

        holder.remoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh broadcast goes out on every tap, before the connection check.
                sendRefreshBroadcast();
                // A connected device (value 1) opens the device dialog. This needs the activity to
                // be a MainActivity, or the cast throws ClassCastException. Any other value shows
                // a toast instead.
                if (device.getIsConnected() == 1) {
                    DialogUtils.showDeviceDialog(((MainActivity) activity).getSupportFragmentManager(),
                            activity, device);
                } else
                    ToastUtils.showToast(activity, activity.getString(R.string.connected_server));
            }
        });

        if (initFlag == 0)
            initFlag = 1;

        // Only for English, the Aleo font is loaded from assets on each bind and applied to the
        // five text views. Other languages keep the layout's font.
        if (AppSettings.getLanguage(App.getAppContext()).equals("en")) {

            Typeface typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
            holder.typeText.setTypeface(typeface);
            holder.expireText.setTypeface(typeface);
            holder.plateText.setTypeface(typeface);
            holder.expireValueText.setTypeface(typeface);
            holder.nameText.setTypeface(typeface);
        }

        holder.nameText.setText(item.getText());
        // The device's pkId is attached to the name view as its tag.
        holder.nameText.setTag(currentDevice.getPkId());
        // Expire has three states. null shows the connected_server string and disables the
        // checkbox. true shows the expire view and disables the checkbox. false hides that view
        // and enables the checkbox.
        if (currentDevice.getExpire() != null) {
            if (currentDevice.getExpire()) {
                holder.expireValueText.setVisibility(View.VISIBLE);
                if (currentDevice.getExpireDate() == null)
                    holder.expireValueText.setText(R.string.connected_server);
                holder.checkbox.setEnabled(false);
            } else {
                holder.expireValueText.setVisibility(View.GONE);
                holder.checkbox.setEnabled(true);
            }
        } else {
            holder.expireValueText.setText(R.string.connected_server);
            holder.expireValueText.setVisibility(View.VISIBLE);
            holder.checkbox.setEnabled(false);
        }

        // canChangeItem requires a clickable item view, so group rows are made clickable to allow
        // expanding.
        holder.itemView.setClickable(true);

        // An empty or null plate falls back to the unknown-plate string. Otherwise the plate is
        // prefixed with the carplate label and a space.
        if (!TextUtils.isEmpty(currentDevice.getCarPelak())) {
            holder.plateText.setText(activity.getResources()
                    .getString(R.string.carplate) + " " + currentDevice.getCarPelak());
        } else {
            holder.plateText.setText(R.string.unknown_carplate);
        }

        // Any device type outside the six cases keeps the unknown label. A null type would throw
        // NullPointerException in the string switch.
        String type = activity.getString(R.string.unknown);

        switch (currentDevice.getDeviceType()) {
            case "bus":
                type = activity.getString(R.string.bus);
                break;
            case "car":
                type = activity.getString(R.string.car);
                break;
            case "taxi":
                type = activity.getString(R.string.taxi);
                break;
            case "motor":
                type = activity.getString(R.string.motor);
                break;
            case "truck":
                type = activity.getString(R.string.heavy_vehicle);
                break;
            case "other":
                type = activity.getString(R.string.other);
                break;
        }

        // expireText is written only when an expire date is present and parses to a Date.
        Date d = null;
        if (currentDevice.getExpireDate() != null)
            d = NetworkUtils.parseDate(currentDevice.getExpireDate());

        holder.typeText.setText(type);
        if (d != null) {
            try {
                // For "fa" the date is formatted as a Persian date, and for any other language
                // with formatDate. Both are prefixed with the end_of_credit string.
                if (AppSettings.getLanguage(activity).equals("fa"))
                    holder.expireText.setText(activity.getString(R.string.end_of_credit)
                            + NetworkUtils.formatPersianDate(d.getTime()));
                else
                    holder.expireText.setText(activity.getString(R.string.end_of_credit)
                            + NetworkUtils.formatDate(d.getTime()));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Only the value 1 shows the online icon. Every other value shows the offline icon.
        if (currentDevice.getIsConnected() == 1) {
            holder.onlineStatus.setImageDrawable(activity.getResources()
                    .getDrawable(R.drawable.ico_online));
        } else {
            holder.onlineStatus.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.ico_offline));
        }

        // Tapping the row's check area toggles the checkbox only for devices the checkbox listener
        // also accepts: expire false with a non-null expire date.
        holder.parentCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device.getExpire() != null && !device.getExpire()) {
                    if (device.getExpireDate() != null) {
                        if (!holder.checkbox.isChecked())
                            holder.checkbox.setChecked(true);
                        else
                            holder.checkbox.setChecked(false);
                    }
                }
            }
        });

        // The stored selection is restored with no listener attached, so restoring is not handled
        // as a user change by the previous bind's listener or by this row's new one.
        // Already-selected devices are entered into selectedMap here, so they count before any tap.
        holder.checkbox.setOnCheckedChangeListener(null);
        // Selected devices are added to selectedMap as they bind. For example, a selected device
        // bound at group 2 gives entry 2 before any tap.
        if (currentDevice.getSelected()) {
            holder.checkbox.setChecked(true);
            selectedMap.put(groupPosition, currentDevice);
        } else {
            holder.checkbox.setChecked(false);
        }

        // Listener for user changes to the checkbox, attached only after the stored selection has
        // been restored.
        holder.checkbox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {

                // Changes on rows whose expire is null or true, or whose expire date is null,
                // update nothing below.
                if (device.getExpire() != null && !device.getExpire() && device.getExpireDate() != null) {

                    // The list is cleared and refilled, not appended, so it always mirrors
                    // selectedMap after this change.
                    selectedDevices.clear();

                    if (isChecked) {
                        selectedMap.put(groupPosition, device);
                        checkedChanged = true;
                    } else {
                        selectedMap.remove(groupPosition);
                        uncheckedChanged = true;
                    }

                    // Iterates a HashMap, so selectedDevices is not guaranteed to follow group
                    // position order.
                    for (Iterator it = selectedMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry e = (Map.Entry) it.next();
                        selectedDevices.add((DeviceInformation) e.getValue());
                    }

                    // The total is the number of selected devices. Both online and offline are set
                    // to 1 when at least one is selected and to 0 when none is. For example, three
                    // selections give all = 3, online = 1, offline = 1.
                    AllSelectedDevice.setSizeAll(selectedDevices.size());
                    if (selectedDevices.size() > 0) {
                        AllSelectedDevice.setSizeOnline(1);
                        AllSelectedDevice.setSizeOffline(1);
                    } else {
                        AllSelectedDevice.setSizeOnline(0);
                        AllSelectedDevice.setSizeOffline(0);
                    }

                    // For example, checking A sets checkedChanged, then unchecking B sets
                    // uncheckedChanged, so one broadcast is sent and both flags reset. Two checks
                    // in a row send nothing.
                    if (checkedChanged && uncheckedChanged) {
                        checkedChanged = false;
                        uncheckedChanged = false;
                        sendRefreshBroadcast();
                    }

                    // Receivers get the shared selectedDevices instance, which is cleared and
                    // refilled on the next change.
                    EventBus.getDefault().post(new DeviceEvent(device, selectedDevices));

                    // The data source is updated first, then the selected state is persisted for
                    // this device's pkId.
                    data.updateCheck(isChecked, groupPosition);

                    DeviceInformation.updateSelected(activity, isChecked, device.getPkId());
                }
            }
        });

        {
            // set background resource (target view ID: container)
            final int expandState = holder.getExpandStateFlags();

            // 0x80000000: state updated, 8: expanded state changed, 4: expanded
            if ((expandState & 0x80000000) != 0) {
                // Background and indicator are refreshed only when the library has flagged an
                // updated state. The indicator animates only when the expanded state itself has
                // changed.
                int bgResId;
                boolean isExpanded;
                boolean animateIndicator = ((expandState & 8) != 0);

                if ((expandState & 4) != 0) {
                    bgResId = R.drawable.bg_group_item_expanded_state;
                    isExpanded = true;
                } else {
                    bgResId = R.drawable.bg_group_item_normal_state;
                    isExpanded = false;
                }

                holder.container.setBackgroundResource(bgResId);
                holder.indicator.setExpanded(isExpanded, animateIndicator);
            }
        }
    }

    /**
     * Pinned groups always return false. Otherwise the answer is whether the group's item view is
     * both enabled and clickable. The other parameters are not used.
     */
    public boolean canChangeItem(GroupViewHolder holder, int groupPosition, int childPosition,
                                 int viewType, boolean selected) {

        // check the item is *not* pinned
        if (data.getGroupItem(groupPosition).isPinned()) {
            return false;
        }

        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_all, parent, false);
        return new ChildViewHolder(v);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_group_all_item, parent, false);
        return new GroupViewHolder(v);
    }

    /**
     * The parent must contain an l_checkbox view to anchor the guide. Clicking the guide marks the
     * select guide as shown, then notifies the listener if one is set.
     */
    public void showSelectGuide(View parent) {
        SmoothCheckBox checkBox = parent.findViewById(R.id.l_checkbox);
        GuideDialog.show(activity, checkBox,
                activity.getString(R.string.guide_select_device_title),
                activity.getString(R.string.guide_select_device_description),
                new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppSettings.setSelectGuideShown(activity, true);
                        if (listener != null)
                            listener.onGuideDismissed();
                    }
                }, new GuideDialog.GuideDismissListener() {
                });
    }

    public interface OnGuideDismissListener {
        void onGuideDismissed();
    }

    private OnGuideDismissListener listener;

    /**
     * A null listener is allowed, since showSelectGuide checks for it before calling.
     */
    public void setListener(OnGuideDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder groupViewHolder, int groupPosition, int viewType) {
        // The library routes every group bind here, and the cast relies on onCreateGroupViewHolder
        // creating the holder.
        bindGroupView((GroupViewHolder) groupViewHolder, groupPosition, viewType);
    }

    @Override
    public int getChildCount(int groupPosition) {
        return data.getChildCount(groupPosition);
    }

    /**
     * Returning the position itself gives every group a distinct view type value.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the data source's items, which back the stable ids enabled in the
        // constructor.
        return data.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Each of the four action rows gets its own view type value, equal to its child position.
        return childPosition;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder childViewHolder, int groupPosition,
                                      int childPosition, int viewType) {
        bindChildView((ChildViewHolder) childViewHolder, groupPosition, childPosition, viewType);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids also come from the data source and must stay stable for the same child.
        return data.getChildItem(groupPosition, childPosition).getChildId();
    }
}
