/*
 * Builds a JSON body from the user name and password, posts it through WebUtil.postJSON to a fixed
 * sign-in address, and parses the reply into a JSONObject that the caller inspects.
 */
package com.galranor.birdeye.util;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Bird-Eye sign-in service: trades the user's name and password for the vault of
 * marketplace keys that AwsProfile reads.
 */
public class AuthManager {

	private static final String LOGIN_URL = "https://app.vendor.example/scan1/login.php";
	private SharedPreferences settings;

	public AuthManager(SharedPreferences settings) {
		this.settings = settings;
	}

	/**
	 * Returns the service's JSON reply. No reply, or one that is not JSON, throws JSONException.
	 */
	public JSONObject login(String username, String password) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("username", username);
		request.put("password", password);
		String reply = WebUtil.postJSON(LOGIN_URL, request.toString());
		// A null reply becomes a JSONException, so callers catch one exception type both for no
		// reply and for a reply that is not JSON.
		if (reply == null) {
			throw new JSONException("No reply from " + LOGIN_URL);
		}
		return new JSONObject(reply);
	}

}
