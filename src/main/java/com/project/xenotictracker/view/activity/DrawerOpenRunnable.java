/*
 * Opens the start drawer of a RoutingActivity and then collapses its direction panel if it is
 * expanded, so the panel always ends up collapsed. It reads the activity's fields directly.
 */
package com.project.xenotictracker.view.activity;

import android.view.Gravity;

/**
 * Deferred drawer step posted by toggleDrawer.
 */
class DrawerOpenRunnable implements Runnable {
    private final RoutingActivity activity;

    DrawerOpenRunnable(RoutingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.drawerLayout.openDrawer(Gravity.START);
        if(activity.directionPanel.isExpanded()){
            activity.directionPanel.toggle(activity.deviceCount);
        }
    }
}
