/*
 * Parses a lowest-offer-listings XML response with a pull parser into JSON. Products are indexed
 * by ASIN first; then each result element opens a new result object whose listings array fills as
 * LowestOfferListing elements close, and the result is appended when its own element closes. The
 * fee for each landed price is computed against the matching product, through the same
 * ProductHelper fee function the tests exercise.
 */
package com.galranor.birdeye.util;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LowestOfferListingsParser {

    /**
     * Builds one object per ASIN result, holding that ASIN's lowest offer listings: condition,
     * channel, number of sellers, landed price and the payout after fees. The fees are worked out
     * on the product in products with the same ASIN.
     */
    public static JSONArray parseLowestOfferListings(XmlPullParser parser, JSONArray products, Date date)
            throws XmlPullParserException, IOException {
        try {
            return parse(parser, products, date);
        } catch (JSONException ex) {
            // JSON errors become MessageException so the message can reach the user.
            // NumberFormatException from a bad number is not a JSONException and passes through
            // unwrapped.
            throw new MessageException(ex.getMessage(), ex);
        }
    }

    private static JSONArray parse(XmlPullParser parser, JSONArray products, Date date)
            throws XmlPullParserException, IOException, JSONException {
        // A later product with the same ASIN replaces an earlier one, and a product without an
        // ASIN key throws JSONException.
        Map<String, JSONObject> productsByAsin = new HashMap<String, JSONObject>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            productsByAsin.put(product.getString("ASIN"), product);
        }
        JSONArray results = new JSONArray();
        // These carry the element being built between events; they are reassigned when a new
        // result or listing element opens.
        JSONObject result = null, listing = null, product = null;
        JSONArray listings = null;
        // True only between the LandedPrice start and end tags, so Amount elements outside
        // LandedPrice are ignored.
        boolean inLandedPrice = false;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    if ("GetLowestOfferListingsForASINResult".equals(startTag)) {
                        String asin = parser.getAttributeValue(null, "ASIN");
                        // Null when no product has this ASIN, and the fee call then receives null.
                        product = productsByAsin.get(asin);
                        listings = new JSONArray();
                        result = new JSONObject();
                        result.put("ASIN", asin);
                        // The listings array is stored by reference, so listings added later in
                        // this element appear in the result.
                        result.put("LowestOfferListings", listings);
                    } else if ("LowestOfferListing".equals(startTag)) {
                        listing = new JSONObject();
                    } else if ("ItemCondition".equals(startTag)) {
                        listing.put("Condition", parser.nextText());
                    } else if ("FulfillmentChannel".equals(startTag)) {
                        // Shortened as in the pricing summary: Amazon is FBA, Merchant is MF.
                        listing.put("Channel", parser.nextText().replace("Amazon", "FBA").replace("Merchant", "MF"));
                    } else if ("NumberOfOfferListingsConsidered".equals(startTag)) {
                        // The text must be a whole number; anything else throws
                        // NumberFormatException.
                        listing.put("Sellers", Integer.parseInt(parser.nextText()));
                    } else if ("LandedPrice".equals(startTag)) {
                        inLandedPrice = true;
                    } else if ("Amount".equals(startTag) && inLandedPrice) {
                        String amount = parser.nextText();
                        listing.put("Landed", amount);
                        // Breakeven is the landed amount less the fees, formatted to two places
                        // with a dot. At 20.00 on a small toy in January the fees are 5.41, as
                        // FeesTest shows, giving "14.59".
                        listing.put("Breakeven", String.format(Locale.US, "%1.2f",
                                Double.parseDouble(amount) -
                                ProductHelper.calculateFulfillmentFees(Double.parseDouble(amount), date, product)));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    if ("LandedPrice".equals(endTag)) {
                        inLandedPrice = false;
                    } else if ("LowestOfferListing".equals(endTag)) {
                        // Each listing is added only when its element closes, so its fields are
                        // complete by then.
                        listings.put(listing);
                    } else if ("GetLowestOfferListingsForASINResult".equals(endTag)) {
                        results.put(result);
                    }
                    break;
            }
            // next() moves past the text that nextText() consumed earlier, so the loop doesn't see
            // those text events.
            eventType = parser.next();
        }
        return results;
    }

}
