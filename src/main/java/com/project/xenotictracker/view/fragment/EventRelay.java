/*
 * Keeps the subject passed to register in a static field and replaces any earlier one.
 */
package com.project.xenotictracker.view.fragment;

import io.reactivex.subjects.Subject;

/** Keeps the subject through which device changes reach MainFragment.onDeviceChanged. */
public class EventRelay {

    private static Subject<Object> deviceEvents;

    public static void register(Subject<Object> subject) {
        deviceEvents = subject;
    }
}
