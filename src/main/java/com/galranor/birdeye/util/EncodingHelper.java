/*
 * Static wrapper around android.util.Base64 that encodes without inserting line breaks.
 */
package com.galranor.birdeye.util;

import android.util.Base64;

public class EncodingHelper {

	/**
	 * Base64 on one line, as request signatures need it.
	 */
	public static String base64Encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

}
