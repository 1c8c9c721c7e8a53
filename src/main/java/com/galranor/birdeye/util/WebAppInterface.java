/*
 * Exposes methods that JavaScript in a WebView can call, routing string actions from the page to
 * MainActivity. invoke dispatches on an action name to show a toast, fetch more offers, run a
 * search, select all, or hand an ASIN to another app.
 */
package com.galranor.birdeye.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.galranor.birdeye.MainActivity;
import com.galranor.birdeye.model.AwsProfile;

/**
 * JavaScript implementation of onclick methods inside web components.
 */
public class WebAppInterface {
	MainActivity context;
	WebView webView;
	
	private static final String PREFS_NAME = "BirdeyeProfile";
	
	public WebAppInterface(MainActivity act, WebView webView) {
		this.context = act;
		this.webView = webView;
	}
	
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void invoke(String action, String message) {
		if ("toast".equals(action)) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();			
		} else if ("moreOffers".equals(action)) {
			// The message is tab-separated as ASIN, condition, page; "X1\tused\t2" asks for page 2
			// of used offers. Fewer fields or a non-numeric page throws here.
			String[] strings = message.split("\t");
			String asin = strings[0]; String cond = strings[1]; int page = Integer.parseInt(strings[2]);
			context.peekInventory(OffersHelper.offersUrl(asin, cond, page), context.getSingleProduct(), AwsProfile.getSingleton(), cond);						
		} else if ("searchList".equals(action)) {
			context.submitSearch(message);
		} else if ("selectAll".equals(action)) {
			context.selectAll();
		} else if ("sellerApp".equals(action)) {
			// The ASIN is left on the clipboard before the app named in the call is started.
			ClipData clip = ClipData.newPlainText("ASIN", message);
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clip);
			context.startNewActivity(context, "com.amazon.sellermobile.android");	
		}
	}


}
