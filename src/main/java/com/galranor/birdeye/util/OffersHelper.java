/*
 * Builds offer-listing page URLs for an item identifier, fetches such pages over HTTP with
 * retries, and turns the returned HTML into a JSON page of offers. A caller can pass the result of
 * offersUrl to fetchDocument, hand the HTML to extractOfferJson, and follow the NextPath it
 * reports until LastPage is true. All methods are static and keep no fields, though
 * fetchDocumentUntil changes the process-wide redirect setting of HttpURLConnection. Failures
 * surface as MessageException wrapping the underlying cause.
 */
package com.galranor.birdeye.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OffersHelper {

	/**
	 * Any tab other than "used", "new" or "mf_new", including null, selects the prime-eligible new
	 * filter, and "new" and "mf_new" build identical URLs. Page 1 uses its own ref and no
	 * startIndex. Later pages skip ten offers per page, so page 3 yields startIndex=20.
	 */
	public static String offersUrl(String asin, String tab, int page) {
		// A null, empty or whitespace-only identifier is rejected before any URL text is built.
		if (asin == null || asin.trim().length() == 0) {
			throw new MessageException("ASIN must not be null", null);
		}
		String urlBase = "https://www.amazon.com/gp/offer-listing/";
		String tail = "";
		if ("used".equals(tab)) {
			if (page == 1) {
                tail = asin + "/ref=dp_olp_used?" +
                    "ie=UTF8&condition=used&f_used=true&f_collectible=true&overridePriceSuppression=1";
			} else {
                tail = asin + "/ref=olp_page_next?" +
                    "ie=UTF8&f_used=true&f_collectible=true&condition=used&overridePriceSuppression=1" +
                    "&startIndex=" + (( page - 1 ) * 10);
			}
		} else if ("new".equals(tab)) {
			if (page == 1) {
				tail = asin + "/ref=dp_olp_new?ie=UTF8&condition=new&overridePriceSuppression=1";
			} else {
                tail = asin + "/ref=olp_page_next?" +
                    "ie=UTF8&f_new=true&condition=new&overridePriceSuppression=1" +
                    "&startIndex=" + (( page - 1 ) * 10);
			}
		} else if ("mf_new".equals(tab)) {
			if (page == 1) {
				tail = asin + "/ref=dp_olp_new?ie=UTF8&condition=new&overridePriceSuppression=1";
			} else {
	            tail = asin + "/ref=olp_page_next?" +
	                    "ie=UTF8&f_new=true&condition=new&overridePriceSuppression=1" +
	                    "&startIndex=" + (( page - 1 ) * 10);
			}
		} else {
			if (page == 1) {
			    tail = asin + "/ref=olp_f_primeEligible?" +
			    		"ie=UTF8&f_new=true&f_primeEligible=true&overridePriceSuppression=1";
			} else {
			    tail = asin + "/ref=olp_page_next?ie=UTF8&f_new=true&f_primeEligible=true&overridePriceSuppression=1" +
			    		"&startIndex=" + (( page - 1 ) * 10);
			}
		}
		return urlBase + tail;
	}
	
	public static String fetchDocument(String webUrl) {
	    return fetchDocumentUntil(webUrl, null);
	}
	
	/**
	 * Makes up to three GET attempts and returns the body of the first 200 response. The body is
	 * read whole, or, when until is given, passed with it to MWSConnection.readStreamUntil. A
	 * response other than 200 is not returned and just leads to the next attempt.
	 */
	public static String fetchDocumentUntil(String webUrl, String until) {
        int lastTry = 3;
        for(int i = 1; i <= lastTry; i++) {
            try {
                // This is a static switch for every HttpURLConnection in the process. With it off,
                // a redirect response is not 200 and counts as a failed attempt.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(webUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                // Connect timeout doubles per attempt: 2, 4 and 8 seconds for attempts 1 to 3.
                con.setConnectTimeout((int) Math.round(Math.pow(2, i)) * 1000);
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return until == null ? 
                        MWSConnection.readStream(con.getInputStream()) :
                        MWSConnection.readStreamUntil(con.getInputStream(), until); 
                }
            } catch (SocketTimeoutException ex) {
                // Timeouts on attempts 1 and 2 are logged and retried, while one on attempt 3 ends
                // the loop with a MessageException.
                if (i == lastTry) {
                    Log.d("fetchDocument", "Gave up after " + i + " attempts.");
                    throw new MessageException(ex.getMessage(), ex);
                } else {
                    Log.d("fetchDocument", "Retry " + i);
                }
            } catch (IOException ex) {
                // Any other I/O failure on the second attempt is thrown at once. On the first or
                // third attempt the loop carries on, and after the third it reaches the generic
                // failure below.
                if (i == 2) {
                    throw new MessageException(ex.getMessage(), ex);  
                }
            } 
        }
        // Reached when three attempts ended without a 200 response and without throwing.
        throw new MessageException("Network failure after multiple retries.", null);
	}

	/**
	 * Each div.olpOffer yields one JSON offer. Missing elements read as empty strings through
	 * trimText and trimAttr, so no selector result needs a null check.
	 */
	public static JSONObject extractOfferJson(String html) {
		Document doc = Jsoup.parse(html);
		Elements elOffers = doc.select("div.olpOffer");
        JSONObject jsonPage = new JSONObject();
        JSONArray jsonOffers = new JSONArray();
        try {
            jsonPage.put("Offers", jsonOffers);
            for (Element elOffer : elOffers) {
                String price = trimText(elOffer.select("span.olpOfferPrice").first());
                // Currency text such as "$1,234.50" becomes "1234.50", and an absent price becomes
                // "0.00" so parseDouble below gets a number.
                price = price.replace("$", "").replace(",", "");
                if (price.length() == 0) {
                    price = "0.00";
                }
                String shipping = trimText(elOffer.select("span.olpShippingPrice").first());
                shipping = shipping.replace("$", "").replace(",", "");
                if (shipping == null || shipping.length() == 0) {
                    shipping = "0.00";
                }
                String supersaver = trimText(elOffer.select("span.supersaver span").first());
                String condition = trimText(elOffer.select("span.olpCondition").first());
                // Strips the "Used - " prefix, so "Used - Very Good" is stored as "Very Good".
                condition = condition.replace("Used - ", "");
                String sellerName = trimText(elOffer.select(".olpSellerName a").first());
                // When the seller name has no link text, the image's alt text is used instead.
                if ("".equals(sellerName)) {
                    sellerName = trimAttr(elOffer.select(".olpSellerName img").first(), "alt");
                }
                String offeringId = trimAttr(elOffer.select("input[name=offeringID.1]").first(), "value");
                boolean isAddon = "1".equals(trimAttr(elOffer.select("input[name=isAddon]").first(), "value"));
                String backorder = trimText(elOffer.select("ul.olpFastTrack").select("span.a-list-item").first());
                backorder = backorderDate(backorder);
                
                JSONObject jsonOffer = new JSONObject();
                jsonOffer.put("IsAddon", isAddon);
                jsonOffer.put("Backorder", backorder);
                jsonOffer.put("Condition", condition);  
                jsonOffer.put("OfferingId", offeringId);
                jsonOffer.put("BasePrice", price);
                jsonOffer.put("Shipping", shipping);
                // The sum is formatted with Locale.US to two decimals, so price "12.99" and
                // shipping "3.99" give "16.98" with a point in any locale.
                jsonOffer.put("LandedPrice", 
                        String.format(Locale.US, "%1.2f", Double.parseDouble(price) + Double.parseDouble(shipping)));
                jsonOffer.put("SellerName", sellerName);
                jsonOffer.put("Supersaver", supersaver);
                jsonOffers.put(jsonOffer);
            }
            Element nextAnchor = doc.select(".a-last a").first();
            // A missing ".a-last a" anchor marks the final page; otherwise its relative href is
            // made absolute for the next fetch.
            jsonPage.put("LastPage", nextAnchor == null);
            if (nextAnchor != null) {
                jsonPage.put("NextPath", "https://www.amazon.com" + nextAnchor.attr("href"));
            } else {
                // In org.json, putting a null value removes the key, so on the last page NextPath
                // is absent rather than set.
                jsonPage.put("NextPath", null);
            }
        } catch (JSONException ex) {
            throw new MessageException(ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new MessageException(ex.getMessage(), ex);
        }
		return jsonPage;
	}
	
	private static String trimText(Element elem) {
		return elem == null ? "" : elem.text().trim();
	}	
	
	private static String trimAttr(Element elem, String attr) {
		return elem == null ? "" : elem.attr(attr).trim();
	}

    /**
     * Returns "" unless the text starts with the 27-character back-order prefix. The rest is cut
     * at " --", and each run of four or more letters is shortened to its first three, so a full
     * month name becomes its three-letter form.
     */
    private static String backorderDate(String backorder) {
        if (backorder == null) {
            return "";
        } else if (backorder.startsWith("Back-ordered. Due in stock ")) {
            return backorder.substring(27).replaceAll(" --.*", "")
                .replaceAll("([A-za-z]{3})[A-za-z]+", "$1");
        } else {
            return "";
        }
    }	
	
}
