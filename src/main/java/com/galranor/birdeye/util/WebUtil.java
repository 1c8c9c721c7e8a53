/*
 * Builds offer-listing page URLs for an ASIN, sends a JSON POST and returns the response body as
 * text, and escapes strings into HTML entities.
 */
package com.galranor.birdeye.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebUtil {

	/**
	 * The condition string picks the filter, and later pages skip 10 offers per page: startIndex =
	 * 10 * (page - 1), so page 3 gives 20. "mf_new" yields the same URLs as "new". Any other
	 * condition, including null, selects new Prime-eligible offers.
	 */
	public static final String offerListingUrl(String asin, int page, String cond) {
		String url;
		if ("used".equals(cond)) {
			if (page == 1) {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=dp_olp_used?ie=UTF8&condition=used&overridePriceSuppression=1";
			} else {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=olp_page_next?ie=UTF8&f_used=true&condition=used&overridePriceSuppression=1&startIndex=" + (10 * (page-1)) ;					
			}
		} else if ("new".equals(cond)) {
			if (page == 1) {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=dp_olp_new?ie=UTF8&condition=new&overridePriceSuppression=1";
			} else {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=olp_page_next?ie=UTF8&f_new=true&condition=new&overridePriceSuppression=1&startIndex=" + (10 * (page-1)) ;					
			}							
		} else if ("mf_new".equals(cond)) {
			if (page == 1) {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=dp_olp_new?ie=UTF8&condition=new&overridePriceSuppression=1";
			} else {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=olp_page_next?ie=UTF8&f_new=true&condition=new&overridePriceSuppression=1&startIndex=" + (10 * (page-1)) ;					
			}																		
		} else {
			if (page == 1) {
				// New items with Prime eligibility can be returned by this url:
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=olp_f_primeEligible?ie=UTF8&f_new=true&f_primeEligible=true&overridePriceSuppression=1";				
			} else {
				url = "https://www.amazon.com/gp/offer-listing/" + asin + "/ref=olp_page_next?ie=UTF8&f_new=true&f_primeEligible=true&overridePriceSuppression=1&startIndex=" + (10 * (page-1)) ;					
			}
			
		}
		return url;
	}
	
	/**
	 * Every failure is logged and returns null, so callers must check for null before using the
	 * body. Connect and read each time out after 10 seconds.
	 */
	public static final String postJSON(String sUrl, String requestBody) {
		InputStream in = null;
		try {
			URL url = new URL(sUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			// The length is counted from getBytes() in the default charset, which is the same
			// charset the OutputStreamWriter below writes with.
			conn.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(true);
			conn.connect();
			// Send the POST output.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());   
			wr.write(requestBody);
			wr.flush();
			in = conn.getInputStream();
		} catch (MalformedURLException ex) {
			Log.e("Utils", "HTTP failed due to bad URL: " + sUrl);
			return null;
		} catch (IOException ex) {
			Log.e("Utils", "HTTP failed to fetch data from URL: " + sUrl);
			return null;
		} catch (Exception ex) {
			Log.e("Utils", ex.getMessage());
			return null;
		}
		// Read the response.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line is rejoined with "\n", so the original line endings are normalised and
				// a non-empty body always ends with a newline.
				sb.append(line).append("\n");
			}
		} catch (IOException ex) {
			Log.e("Utils", "IO Exception writing to: " + sUrl);
			return null;
		} finally {
			// A failure while closing discards the body already read and returns null.
			try {
				in.close();
			} catch (IOException e) {
				Log.e("Utils", "IO Exception closing: " + sUrl);
				return null;
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Null and empty strings are returned unchanged. Quotes and angle brackets become entities, so
	 * the text can sit inside quoted markup.
	 */
	public static String jsonEncode(String str) {
		if (str != null && str.length() != 0) {
			return str.replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		} else {
			return str;
		}
	}

}
