/*
 * Abstract source for expandable device lists. Groups are indexed by position, each with its own
 * child count, and every group and child row is described by a DeviceListItem; a group position
 * also maps to its DeviceInformation and to a check update.
 */
package adapter;

import com.project.xenotictracker.model.DeviceInformation;

/**
 * What the expandable device adapters read: one group per device, its action rows as children.
 */
public abstract class DeviceListDataSource {

    /**
     * Immutable row description holding a group id, a child id and the display text.
     */
    public static class DeviceListItem {
        private final long groupId;
        private final long childId;
        private final String text;

        public DeviceListItem(long groupId, long childId, String text) {
            this.groupId = groupId;
            this.childId = childId;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public long getGroupId() {
            return groupId;
        }

        public long getChildId() {
            return childId;
        }

        /**
         * Always false in this class; a subclass can override it.
         */
        public boolean isPinned() {
            return false;
        }
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract DeviceListItem getGroupItem(int groupPosition);

    public abstract DeviceListItem getChildItem(int groupPosition, int childPosition);

    public abstract DeviceInformation getDevice(int groupPosition);

    /**
     * Check state is set per group position, not per child.
     */
    public abstract void updateCheck(boolean checked, int groupPosition);
}
