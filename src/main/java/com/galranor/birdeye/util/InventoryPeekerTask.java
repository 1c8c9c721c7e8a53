/*
 * Runs in the background. It asks MWSConnection for a cart for the given offering ids, fetches and
 * parses that cart into items, then writes Breakeven, and Quantity where a matching item is found,
 * into the offers from index offset onward. The offers array is changed in place, so the caller
 * sees the new fields through its own reference. When the task finishes, onPostExecute runs on the
 * UI thread and hands the processor the count of offers handled.
 */
package com.galranor.birdeye.util;

import android.os.AsyncTask;
import android.util.Log;

import com.galranor.birdeye.model.AwsProfile;
import com.galranor.birdeye.model.DocumentProcessor;

import java.io.StringReader;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Finds how many of each offer in one group are in stock by putting them in a cart, and works out
 * each offer's payout. The processor then hears how many offers the group held, also when the
 * cart could not be had.
 */
public class InventoryPeekerTask extends AsyncTask<Void, Void, Integer> {

    private DocumentProcessor documentProcessor;
    private AwsProfile awsProfile;
    private JSONObject product;
    private JSONArray offers;
    private int offset;
    /**
     * Element k corresponds to offers[offset + k]; with offset 10 and three ids, offers 10, 11 and
     * 12 are updated.
     */
    private String[] offeringIds;

    public InventoryPeekerTask(DocumentProcessor documentProcessor, AwsProfile awsProfile, JSONObject product,
                               JSONArray offers, int offset, String[] offeringIds) {
        this.documentProcessor = documentProcessor;
        this.awsProfile = awsProfile;
        this.product = product;
        this.offers = offers;
        this.offset = offset;
        this.offeringIds = offeringIds;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays empty if the cart step fails, so Breakeven is still computed but no Quantity is
        // set.
        JSONArray items = new JSONArray();
        try {
            String cartUrl = new MWSConnection(awsProfile).requestInventory(offeringIds);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(OffersHelper.fetchDocument(cartUrl)));
            items = OffersParser.parseOffers(parser);
        } catch (Exception ex) {
            Log.d("InventoryPeekerTask", "No cart: " + ex);
        }
        try {
            // One try covers the whole loop, so an exception on one offer leaves every later offer
            // in the group without its new fields.
            for (int i = offset; i < offset + offeringIds.length; i++) {
                JSONObject offer = offers.getJSONObject(i);
                String landed = offer.getString("LandedPrice");
                // The fees are taken at the current time, so seasonal rates follow the day the
                // task runs. Locale.US keeps a dot as the decimal separator; a landed price of 20
                // less fees of 5.41 gives "14.59".
                offer.put("Breakeven", String.format(Locale.US, "%1.2f", Double.parseDouble(landed) -
                        ProductHelper.calculateFulfillmentFees(Double.parseDouble(landed), new Date(), product)));
                // Matching is exact string equality, so "10.0" does not match "10.00". When
                // several items match, the last one's quantity wins.
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // The cart names the seller and price, not the offer listing id.
                    if (offer.getString("SellerName").equals(item.optString("SellerNickname"))
                            && offer.getString("BasePrice").equals(item.optString("BasePrice"))) {
                        offer.put("Quantity", item.getString("Quantity"));
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("InventoryPeekerTask", ex.toString());
        }
        // Returned even when the cart or the loop failed, so the processor always hears of every
        // offer in the group.
        return offeringIds.length;
    }

    @Override
    protected void onPostExecute(Integer handled) {
        documentProcessor.process(handled.toString());
    }
}
