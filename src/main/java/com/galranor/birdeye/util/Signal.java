/*
 * Info-level line prefixed with Flog's shared username, which is null until assigned.
 */
package com.galranor.birdeye.util;

import android.util.Log;

/**
 * Usage events, such as free scans used. They are logged on the device only.
 */
public class Signal {

	public static void mothership(String tag, String text) {
		Log.i(tag, Flog.username + " " + text);
	}

}
