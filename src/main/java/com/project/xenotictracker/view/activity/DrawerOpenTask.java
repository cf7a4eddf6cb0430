/*
 * Does the same for RoutingNeshanActivity: it opens the start drawer and then collapses the
 * direction panel. The isExpanded check matters because toggle alone would expand a collapsed
 * panel again.
 */
package com.project.xenotictracker.view.activity;

import android.view.Gravity;

/**
 * Posted by toggleDrawer; runs 500 ms after the FAB menu branch and repeats that method's last
 * branch.
 */
class DrawerOpenTask implements Runnable {
    final RoutingNeshanActivity activity;

    DrawerOpenTask(RoutingNeshanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.drawerLayout.openDrawer(Gravity.START);

        if (activity.directionPanel.isExpanded())
            activity.directionPanel.toggle(activity.itemCount);
    }
}
