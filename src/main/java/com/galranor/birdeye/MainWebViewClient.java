/*
 * Holds the search EditText handed in at construction and, after the default WebViewClient
 * handling of each page start, empties it, so every navigation begins with a blank search box.
 */
package com.galranor.birdeye;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

/******
 * Clears the search field whenever a new page starts loading.
 */
public class MainWebViewClient extends WebViewClient {

    EditText editSearch;

    public MainWebViewClient(EditText editText) {
        this.editSearch = editText;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        editSearch.setText("");
    }

}
