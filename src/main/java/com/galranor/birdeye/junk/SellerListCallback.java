/*
 * Turns a fetched offers page into a JSON summary of review data and each offer's price,
 * condition, delivery, seller and offering ID, then forwards it to the page shown in the WebView.
 * Below KitKat the summary is first rendered through renderPreOffers. On every version it is
 * POSTed with Volley to a fixed endpoint, and the JSON reply is passed to renderOffers, through
 * evaluateJavascript on KitKat and later or through a javascript: URL before that. One static
 * request queue, created lazily, serves all instances.
 */
package com.galranor.birdeye.junk;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SellerListCallback implements WebTaskCallback {

    private Context context;
    private WebView webView;
    /**
     * Indent factor for the reply's toString; the KitKat path then strips the newlines it adds.
     */
    private static final int INDENTATION = 1;
    // One queue, and so one set of worker threads, for every page posted
    private static RequestQueue queue;
    private String asin;
    private int page;
    private String tab;

    public SellerListCallback(Context context, WebView webView, String asin, int page, String tab) {
        this.context = context;
        this.webView = webView;
        this.asin = asin;
        this.page = page;
        this.tab = tab;
    }

    @Override
    public void process(String retrievedPage) {
        // Exception text delivered by WebTask in place of HTML parses to no matches and yields
        // empty review fields and an empty offers list.
        String details = extractDetailsFromHtml(retrievedPage);
        // Every apostrophe reaches both the page and the POST body as &apos;.
        String sendToWebView = details.replace("'", "&apos;");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:renderPreOffers(" + toJavascriptUrlLiteral(sendToWebView) + ");");
        }

        String url = "http://offers.example/birdeye/aws-instock2.php";

        // Send the request to get the seller list results
        JsonObjectRequest jsObjRequest = volleyObjectRequest(url, sendToWebView);
        if (queue == null) {
            // Built from the application context on first use, so the shared queue does not hold
            // on to an Activity context; later calls reuse it.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(jsObjRequest);
    }

    private JsonObjectRequest volleyObjectRequest(String url, String requestData) {

        // The JSON summary string is sent as the POST body; Volley delivers the listener calls on
        // the main thread, where touching the WebView is allowed.
        return new JsonObjectRequest(
                Request.Method.POST,
                url,
                requestData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String sendToWebView = response.toString(INDENTATION);
                            sendToWebView = sendToWebView.replace("'", "&apos;");
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // quote turns the reply into a JavaScript string literal, so
                                // renderOffers receives the JSON as text rather than as an object.
                                String js = "renderOffers(" + JSONObject.quote(sendToWebView.replace("\n", "")) + ")";
                                webView.evaluateJavascript(js, null);
                            }
                            else {
                                webView.loadUrl("javascript:renderOffers(" + toJavascriptUrlLiteral(sendToWebView) + ");");
                            }

                        } catch (JSONException ex) {
                            String msg = ex.toString();
                        }
                        catch (Exception ex) {
                            String msg = ex.toString();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String msg = error.getMessage();
                    }
                });
    }

    private String extractDetailsFromDocument(Document doc) {

        // The i-th match of prices, ids and the seller cells describes the same offer. Condition
        // and delivery are read from the offer's own row, which may lack either.
        Elements prices = doc.select("div.olpPriceColumn span.olpOfferPrice");
        Elements ids = doc.select("input[name=offeringID.1]");
        Elements offers = doc.select("div.olpOffer");
        Elements prodstars = doc.select(".a-declarative .a-link-normal.a-text-normal .a-icon-alt");
        Elements prodrev = doc.select(".a-size-small a");

        StringBuffer sb = new StringBuffer();

        // Each value is quoted as a JSON string; sellerName also has its double quotes replaced.
        sb.append("{\"productReviewStars\":" + JSONObject.quote(prodstars.text()) + ",");
        sb.append("\"productReviewCount\":" + JSONObject.quote(prodrev.text()) + ",");
        sb.append("\"productReviewHref\":" + JSONObject.quote(prodrev.attr("href")) + ",");
        sb.append("\"productOffers\":[");

        // prices sets the offer count; offers, ids and the seller-name cells must have at least as
        // many matches, or get(i) throws.
        for(int i = 0; i < prices.size(); i++) {
            sb.append("{");

            sb.append("\"priceFormatted\":" + JSONObject.quote(prices.get(i).text().trim()) + ",");
            sb.append("\"condition\":" + JSONObject.quote(offers.get(i).select(
                    "div.olpConditionColumn span.olpCondition").text().trim()) + ",");
            sb.append("\"delivery\":" + JSONObject.quote(offers.get(i).select(
                    "div.olpDeliveryColumn ul.olpFastTrack li:first-child span.a-list-item").text().trim()) + ",");

            // With no link inside the seller heading, the default name and an empty seller ID are
            // kept.
            Elements seller = doc.select("div.olpSellerColumn h3.olpSellerName").get(i).select("a");
            String sellerName = "Amazon.com";
            String sellerHref = "";

            if(seller.size() > 0) {
                sellerName = seller.text();
                // Keeps everything after seller= up to the next double quote in the anchor's HTML;
                // for <a href="/s?seller=X9">Bob</a> the ID is X9. If the pattern does not match,
                // the whole anchor HTML is kept.
                sellerHref = seller.toString().replaceAll("^.*?seller=([^\"]+).*", "$1");
            }

            sb.append("\"sellerID\":" + JSONObject.quote(sellerHref) + ",");
            sb.append("\"sellerName\":" + JSONObject.quote(sellerName.replace("\"","&apos;")) + ","); // Replace quotes so they don't mess up our string
            sb.append("\"offeringID\":" + JSONObject.quote(ids.get(i).val().trim()));

            sb.append("},");
        }

        // Drop the trailing comma after the last offer
        if(prices.size() > 0) {
            sb.setLength(sb.length() - 1);
        }
        // With no prices nothing is removed and the list closes as [].
        sb.append("]}");

        return sb.toString();
    }

    /**
     * For the value 50% the literal becomes "50%25", which decoding turns back into "50%".
     */
    private static String toJavascriptUrlLiteral(String value) {
        // javascript: URLs are percent-decoded before they run
        return JSONObject.quote(value).replace("%", "%25");
    }

    private String extractDetailsFromHtml(String html) {

        return extractDetailsFromDocument(Jsoup.parse(html));
    }
}
