/*
 * Reads a pricing XML response into a PricingSummary holding one PricingCount per condition and
 * fulfilment channel, plus the buy-box price and payout. Entries are created under NumberOfOffers
 * and later looked up by the same "condition:channel" key for buy-box eligible counts and lowest
 * landed prices, so that section must come first in the document. Each payout is the landed amount
 * minus ProductHelper.calculateFulfillmentFees for the given product and date. The collected
 * entries are returned sorted by condition, then channel.
 */
package com.galranor.birdeye.util;

import com.galranor.birdeye.model.PricingCount;
import com.galranor.birdeye.model.PricingSummary;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PricingSummaryParser {

    /**
     * The map of entries is created on START_DOCUMENT, so the parser must still be at the start of
     * the document when passed in.
     */
    public static PricingSummary parsePricing(XmlPullParser parser, JSONObject product, Date date) throws XmlPullParserException, IOException {
        PricingSummary pricingSummary = new PricingSummary();
        PricingCount pricingCount = null;
        boolean inNumberOfOffers = false, inBuyBoxEligibleOffers = false, inLowestPrice = false,
            inLandedPrice = false, inBuyBoxPrice = false;
        String startTag, endTag, condition, channel, key;
        int eventType;
        eventType = parser.getEventType();
        Map<String, PricingCount> pricings = null;
        loop:
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        pricings = new HashMap<String, PricingCount>();
                        break;
                    case XmlPullParser.START_TAG:
                        startTag = parser.getName();
                        if ("NumberOfOffers".equals(startTag)) {
                            inNumberOfOffers = true;
                        } else if ("BuyBoxEligibleOffers".equals(startTag)) {
                            inBuyBoxEligibleOffers = true;
                        } else if ("OfferCount".equals(startTag)) {
                            condition = parser.getAttributeValue(null, "condition");
                            channel = parser.getAttributeValue(null, "fulfillmentChannel");
                            // Channel names are shortened before the key is built, so condition
                            // "New" with channel "Amazon" gives key "New:FBA", and "Merchant"
                            // becomes "MF".
                            channel = channel.replace("Amazon", "FBA").replace("Merchant", "MF");
                            key = condition + ":" + channel;
                            if (inNumberOfOffers) {
                                PricingCount pc = new PricingCount();
                                pc.setChannel(channel);
                                pc.setCondition(condition);
                                pc.setSellers(Integer.parseInt(parser.nextText()));
                                pricings.put(key, pc);
                            } else if (inBuyBoxEligibleOffers) {
                                // Updates the entry made under NumberOfOffers for the same key.
                                pricings.get(key).setBuyBoxEligibleSellers(
                                   Integer.parseInt(parser.nextText()));
                            }
                        } else if ("LowestPrice".equals(startTag)) {
                            inLowestPrice = true;
                            condition = parser.getAttributeValue(null, "condition");
                            channel = parser.getAttributeValue(null, "fulfillmentChannel");
                            channel = channel.replace("Amazon", "FBA").replace("Merchant", "MF");
                            key = condition + ":" + channel;
                            // Kept so that the Amount inside this LowestPrice's LandedPrice can be
                            // written to the matching entry.
                            pricingCount = pricings.get(key);
                        } else if ("BuyBoxPrice".equals(startTag)) {
                            inBuyBoxPrice = true;
                        } else if ("LandedPrice".equals(startTag)) {
                            inLandedPrice = true;
                        } else if ("Amount".equals(startTag)) {
                            // Only the landed amount counts here, and an Amount elsewhere under
                            // LowestPrice is ignored.
                            if (inLowestPrice && inLandedPrice) {
                                String amount = parser.nextText();
                                pricingCount.setLanded(amount);
                                // Payout is the landed amount minus fees: "20.00" with fees of
                                // 5.50 gives "14.50".
                                String breakeven = String.format(Locale.US, "%1.2f", (
                                        Double.parseDouble(amount) -
                                        ProductHelper.calculateFulfillmentFees(Double.parseDouble(amount),
                                                date, product)));
                                pricingCount.setPayout(breakeven);
                            } 
                            if (inBuyBoxPrice && inLandedPrice) {
                                String amount = parser.nextText();
                                pricingSummary.setBuyBox(amount);
                                String breakeven = String.format(Locale.US, "%1.2f", (
                                        Double.parseDouble(amount) -
                                        ProductHelper.calculateFulfillmentFees(Double.parseDouble(amount),
                                                date, product)));
                                pricingSummary.setPayout(breakeven);
                                // Marks entries whose lowest landed price string equals the
                                // buy-box amount exactly. Only entries whose lowest price was read
                                // before this point can be marked, and "20.0" would not match
                                // "20.00".
                                for (PricingCount pricingValue : pricings.values()) {
                                    if (amount.equals(pricingValue.getLanded())) {
                                        pricingValue.setHighlight(true);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        endTag = parser.getName();
                        if ("NumberOfOffers".equals(endTag)) {
                            inNumberOfOffers = false;
                        } else if ("BuyBoxEligibleOffers".equals(endTag)) {
                            inBuyBoxEligibleOffers = false;
                        } else if ("LowestPrice".equals(endTag)) {
                            inLowestPrice = false;
                        } else if ("LandedPrice".equals(endTag)) {
                            inLandedPrice = false;
                        } else if ("BuyBoxPrice".equals(endTag)) {
                            inBuyBoxPrice = false;
                        }
                        break;
                    } // End switch.
                // Tags read with nextText have already consumed their end tag, so that END_TAG
                // never reaches the switch.
                eventType = parser.next();
            } catch (EOFException ex) {
                // A truncated document is accepted once some pricing data was read.
                if (pricings.isEmpty()) {
                    throw ex;
                }
                // Leaves the outer loop and keeps what was parsed so far.
                break loop; 
            }
        }
        List<PricingCount> pricingCounts = new ArrayList<PricingCount>();
        pricingCounts.addAll(pricings.values());
        // Sorts on condition followed by channel, so "NewFBA" comes before "NewMF", and both come
        // before "UsedFBA".
        Collections.sort(pricingCounts, new Comparator<PricingCount>() {
            public int compare(PricingCount lhs, PricingCount rhs) {
                return (lhs.getCondition() + lhs.getChannel()).compareTo(
                        rhs.getCondition() + rhs.getChannel());
            }
        });
        pricingSummary.setPricingCounts(pricingCounts);
        return pricingSummary;
    }

}
