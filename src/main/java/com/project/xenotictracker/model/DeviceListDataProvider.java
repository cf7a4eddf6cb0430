/*
 * Adapts a list of DeviceInformation to the DeviceListDataSource contract. Group items are built
 * once in the constructor, one per device, and every group shares four child labels resolved from
 * string resources at the same moment. getDevice and updateCheck index straight into the list
 * passed in, so selection changes land on the caller's own objects.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.project.xenotictracker.R;

import java.util.ArrayList;
import java.util.List;

import adapter.DeviceListDataSource;

/**
 * The device list as groups (one per device, text = device name) with four children each, in the
 * order the adapters' icons and clicks use: setting, replay, control, safe zone.
 */
public class DeviceListDataProvider extends DeviceListDataSource {

    private static final int[] CHILD_TEXTS = {R.string.setting, R.string.replay, R.string.control, R.string.safe_zone};

    private final List<DeviceInformation> devices;
    private final List<DeviceListItem> groups = new ArrayList<>();
    private final String[] childTexts = new String[CHILD_TEXTS.length];

    public DeviceListDataProvider(List<DeviceInformation> devices, Context context) {
        this.devices = devices;
        // The groups are a snapshot: a device added to the list later gets no group, because
        // getGroupCount counts groups, not devices.
        for (int g = 0; g < devices.size(); g++) {
            groups.add(new DeviceListItem(g, 0, devices.get(g).getDeviceName()));
        }
        for (int c = 0; c < CHILD_TEXTS.length; c++) {
            childTexts[c] = context.getString(CHILD_TEXTS[c]);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Every device has the same four children, so groupPosition is ignored.
        return childTexts.length;
    }

    @Override
    public DeviceListItem getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public DeviceListItem getChildItem(int groupPosition, int childPosition) {
        // A new child item is built on every call, not cached; childPosition must be from 0 to 3.
        return new DeviceListItem(groupPosition, childPosition, childTexts[childPosition]);
    }

    @Override
    public DeviceInformation getDevice(int groupPosition) {
        return devices.get(groupPosition);
    }

    @Override
    public void updateCheck(boolean checked, int groupPosition) {
        devices.get(groupPosition).setSelected(checked);
    }
}
