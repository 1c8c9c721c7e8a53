/*
 * Downloads the URL in params[0] on a background thread, reads the whole body as UTF-8, and hands
 * the text to the callback on the UI thread in onPostExecute. Any exception's text becomes the
 * result instead, so the callback cannot tell a page from an error by type.
 */
package com.galranor.birdeye.junk;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTask extends AsyncTask<String, Void, String>{

    private WebTaskCallback webTaskCallback;

    public WebTask(WebTaskCallback webTaskCallback) {
        this.webTaskCallback = webTaskCallback;
    }

    @Override
    protected String doInBackground(String... params) {

        String html = "";
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            for (int length; (length = in.read(buffer)) != -1;) {
                result.write(buffer, 0, length);
            }
            html = result.toString("UTF-8"); // UTF-8 should be default android encoding anyway, but just in case.
        } catch (Exception ex) {
            html = ex.toString();
        } finally {
            try {
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            catch(Exception ex) {
                // A failing disconnect replaces the body already read with the exception message,
                // which may be null.
                html = ex.getMessage();
            }
        }
        return html;
    }

    @Override
    protected void onPostExecute(String retrievedPage) {
        if(webTaskCallback != null) {
            webTaskCallback.process(retrievedPage);
        }
    }
}
