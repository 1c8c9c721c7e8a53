/*
 * Collects cart and saved-for-later items from an XML pull stream into a JSON array of offers.
 * Boolean flags record whether the parser is inside CartItems, SavedForLaterItems or Price, and
 * only tags met inside one of the two item lists fill the current offer. An offer object is
 * created when a CartItem or SavedForLaterItem starts and appended when it ends, carrying
 * SellerNickname, Quantity and BasePrice.
 */
package com.galranor.birdeye.util;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OffersParser {

    /**
     * Parsing starts from the parser's current event and runs to the end of the document.
     */
    public static JSONArray parseOffers(XmlPullParser parser) 
            throws XmlPullParserException, IOException, JSONException {
        int eventType = parser.getEventType();
        boolean inCartItems = false, inPrice = false;
        boolean inSavedForLaterItems = false;
        JSONArray offers = new JSONArray();
        JSONObject offer = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType) {
            case XmlPullParser.START_TAG:
                String startTag = parser.getName();
                if ("CartItems".equals(startTag)) {
                    inCartItems = true;
                } else if ("SavedForLaterItems".equals(startTag)) {
                    inSavedForLaterItems = true;
                } else if ("Price".equals(startTag)) {
                    inPrice = true;
                }
                if (inCartItems || inSavedForLaterItems) {
                    if ("CartItem".equals(startTag) || "SavedForLaterItem".equals(startTag)) {
                        offer = new JSONObject();
                    } else if ("SellerNickname".equals(startTag)) {
                        // nextText moves the parser onto this element's end tag, so that end tag
                        // never reaches the END_TAG case.
                        offer.put("SellerNickname", parser.nextText());
                    } else if ("Quantity".equals(startTag)) {
                        offer.put("Quantity", parser.nextText());
                    } else if ("Amount".equals(startTag)) {
                        // Only an Amount inside Price is used. Amount is in minor units, so
                        // "1,299" becomes 1299 and then "12.99", with a point in any locale.
                        if (inPrice) {
                            String base = parser.nextText().replace(",", "");
                            offer.put("BasePrice", String.format(Locale.US, "%1.2f", Long.parseLong(base) / 100.0));
                        }
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                String endTag = parser.getName();
                if ("CartItems".equals(endTag)) {
                    inCartItems = false;
                } else if ("SavedForLaterItems".equals(endTag)) {
                    inSavedForLaterItems = false;
                } else if ("Price".equals(endTag)) {
                    inPrice = false;
                } else if ("CartItem".equals(endTag)) {
                    // The object built since the item's start tag is appended here, and the next
                    // item start replaces the reference.
                    offers.put(offer);
                } else if ("SavedForLaterItem".equals(endTag)) {
                    offers.put(offer);
                }
            }
            eventType = parser.next();
        }
        return offers;
    }

}
