/*
 * Runnable holding a MainFragment reference whose run method does nothing.
 */
package com.project.xenotictracker.view.fragment;

class NoOpRunnable implements Runnable {
	final MainFragment fragment;

	NoOpRunnable(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
	}
}
