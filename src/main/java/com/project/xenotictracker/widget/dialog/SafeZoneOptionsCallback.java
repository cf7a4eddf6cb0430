package com.project.xenotictracker.widget.dialog;

/** Hands the choices of SafeZoneDialog back to the safe-zone editor. */
public interface SafeZoneOptionsCallback {
    /** alarmType: 0 site, 1 site and SMS; mode: "IN" or "OUT"; fenceName: the name typed. */
    void onOptionsSelected(Integer alarmType, String mode, String fenceName);
}
