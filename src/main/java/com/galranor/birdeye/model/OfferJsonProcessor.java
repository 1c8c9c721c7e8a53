/*
 * Collects counts arriving through process and, once enough have arrived, pushes the offer page
 * JSON into a WebView as a JavaScript call. Each call adds to a locked running total. When the
 * total reaches size, or on the third call, offers missing a Quantity get "1000" and the page is
 * sent.
 */
package com.galranor.birdeye.model;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.galranor.birdeye.util.MessageException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferJsonProcessor implements DocumentProcessor {
    private WebView webView;
    private int size;
    private int filled = 0;
    private JSONObject offerPage;
    private int groups = 0;

    public OfferJsonProcessor(final int size, final WebView webView, final JSONObject offerPage){
        this.size = size;
        this.webView = webView;
        this.offerPage = offerPage;
    }

    /**
     * Example: with size 10, calls of 4 and 4 return false; a third call of 1 makes filled 9 but
     * groups 3, so it returns true. Later calls return true once filled is at least size.
     */
    private synchronized boolean incrementFill(final int amount){
        filled += amount;
        ++groups;
        Log.d("incrementFill", amount + " totalling " + filled + " of "
                + size);
        return filled >= size || groups == 3;
    }

    @Override
    public void process(final String result) throws MessageException {
        // A result that is not a number throws NumberFormatException before any counting happens.
        int amount = Integer.parseInt(result);
        if (incrementFill(amount)){
            try {
                final JSONArray offers = offerPage.getJSONArray("Offers");
                for(int i = 0; i < offers.length(); i++){
                    JSONObject offer = offers.getJSONObject(i);
                    if (!offer.has("Quantity")){
                        offer.put("Quantity", "1000");
                    }
                }

            } catch (JSONException e){

            }
            // Runs even when the Offers array is missing, because the JSONException above is
            // swallowed.
            updateView();
        }
    }

    private void updateView(){
        String command;
        try {
            // Backslashes are doubled so the JSON's own escapes reach the page intact, and single
            // quotes become &apos; so the JSON cannot close the single-quoted JavaScript string.
            command = "process('offers-" + offerPage.getString("TabName") + "','" +
                    offerPage.toString().replace("\\", "\\\\").replace("'", "&apos;") + "');";
        } catch (Exception e){
            command = "process('error', 'Programmer error. Missing TabName.')";
        }
        final String jsCmd = command;
        // Posting puts the JavaScript call on the WebView's UI thread. evaluateJavascript needs
        // API 19; older devices use a javascript: URL instead.
        webView.post(new Runnable(){
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsCmd, null);
                } else {
                    webView.loadUrl("javascript:" + jsCmd);
                }
            }});
    }

}
