/*
 * All three counts are static, so one set is shared by every caller in the process and no instance
 * is needed. Each count starts at 0 until its setter runs.
 */
package com.project.xenotictracker.model;

/** Counts of selected devices in the all, online and offline lists; -1 means nothing selected. */
public class AllSelectedDevice {

    private static int sizeAll;
    private static int sizeOnline;
    private static int sizeOffline;

    public static int getSizeAll() { return sizeAll; }

    public static void setSizeAll(int size) { sizeAll = size; }

    public static int getSizeOnline() { return sizeOnline; }

    public static void setSizeOnline(int size) { sizeOnline = size; }

    public static int getSizeOffline() { return sizeOffline; }

    public static void setSizeOffline(int size) { sizeOffline = size; }
}
