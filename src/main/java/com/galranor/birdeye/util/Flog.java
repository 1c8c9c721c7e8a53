/*
 * Callers assign the shared static fields; until they do, each debug line shows null for both.
 */
package com.galranor.birdeye.util;

import android.util.Log;

/**
 * Developer log. Each line carries the signed-in user and the current search.
 */
public class Flog {

	public static String username;
	public static String search;

	public static void developer(String tag, String text) {
		Log.d(tag, username + " [" + search + "] " + text);
	}

}
