/*
 * Checks how offers reach the page. A one-product search fills the prime tab with stock, and the
 * page's moreOffers bridge call fetches further pages by condition. OffersHelper reads the listing
 * pages that StubServer builds, OfferJsonProcessor holds the offers back until all its groups are
 * in, and MWSConnection.readStreamUntil stops once a phrase has arrived. Each test reads what the
 * app sent from the scripts collected in h.page.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galranor.birdeye.model.OfferJsonProcessor;
import com.galranor.birdeye.util.MWSConnection;
import com.galranor.birdeye.util.OffersHelper;
import com.galranor.birdeye.util.WebAppInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /** The offers of the page's JSON, read from the script's string literal as JavaScript reads it. */
    private static JSONArray offers(String script) throws Exception {
        // Cuts off the process('offers-…',' head and the '); tail, then replaces every backslash
        // pair with its second character, undoing one level of escaping. A quote that the JSON
        // holds as \" and the script writes as \\\" therefore parses back to a quote.
        return new JSONObject(script.replaceFirst("^process\\('offers-\\w+','", "").replaceFirst("'\\);$", "")
            .replaceAll("\\\\(.)", "$1")).getJSONArray("Offers");
    }

    @Test
    public void aSingleProductGetsItsOffersWithStockAndMoreOffersPagesAnotherCondition() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        // The cart's prices must still match the page's on a device with a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        h.search("B00TOY0001");
        JSONArray prime = offers(h.await("process('offers-prime'"));
        assertEquals(8, prime.length());
        assertEquals("Maple Direct", prime.getJSONObject(1).getString("SellerName"));
        assertEquals("6", prime.getJSONObject(1).getString("Quantity"));
        assertEquals("Wood & Wheel", prime.getJSONObject(7).getString("SellerName"));
        assertEquals("2", prime.getJSONObject(7).getString("Quantity"));

        WebAppInterface bridge = (WebAppInterface) shadowOf(h.webView).getJavascriptInterface("Android");
        // The bridge argument is the ASIN, the condition and the page number, joined by tabs.
        bridge.invoke("moreOffers", "B00TOY0001\tnew\t1");
        JSONArray page1 = offers(h.await("process('offers-new'"));
        assertEquals(10, page1.length());
        assertEquals("5", page1.getJSONObject(9).getString("Quantity"));
        // Without clearing, the next await would match page 1's script again instead of waiting
        // for page 2's.
        h.page.clear();
        bridge.invoke("moreOffers", "B00TOY0001\tnew\t2");
        JSONArray page2 = offers(h.await("process('offers-new'"));
        assertEquals(2, page2.length());
        assertEquals("8", page2.getJSONObject(1).getString("Quantity"));
        assertEquals("Jan 15, 2027", page2.getJSONObject(1).getString("Backorder"));

        // A product with no prime offers gets an error in the tab instead of a list.
        bridge.invoke("moreOffers", "B00SHO0003\tprime\t1");
        h.await("tabError('prime','No matching offers found.')");
    }

    @Test
    public void offerPagesAreReadWithSeparatorsLogosBackordersAndPaging() throws Exception {
        Harness.startStub();
        // A device whose locale writes a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        JSONObject knife = OffersHelper.extractOfferJson(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00KNF0002", "new", 1)));
        JSONObject offer = knife.getJSONArray("Offers").getJSONObject(0);
        // StubServer writes this price as $1,249.99, so the grouping comma has to go, and the
        // German default locale must not turn the point into a decimal comma. A seller shown only
        // as a logo keeps the name from the image's alt text.
        assertEquals("1249.99", offer.getString("BasePrice"));
        assertEquals("Amazon.com", offer.getString("SellerName"));
        assertTrue(knife.getBoolean("LastPage"));

        offer = OffersHelper.extractOfferJson(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00KNF0002", "used", 1)))
            .getJSONArray("Offers").getJSONObject(0);
        assertEquals("Very Good", offer.getString("Condition"));
        // The landed price is the listing price plus shipping.
        assertEquals("911.00", offer.getString("LandedPrice"));
        assertEquals("Feb 2, 2027", offer.getString("Backorder"));

        JSONObject toys = OffersHelper.extractOfferJson(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00TOY0001", "new", 1)));
        assertEquals(10, toys.getJSONArray("Offers").length());
        // Ten offers fit on page 1. The next link keeps the other query parameters in name order
        // and sets startIndex to 10.
        assertTrue(toys.getString("NextPath").endsWith("/ref=olp_page_next?condition=new&ie=UTF8&overridePriceSuppression=1&startIndex=10"));
    }

    @Test
    public void theOffersGoToThePageOnlyWhenEveryGroupIsIn() throws Exception {
        Harness h = Harness.launch(null, null);
        JSONObject page = new JSONObject("{\"TabName\":\"used\",\"Offers\":[{\"SellerName\":\"The 12\\\" Shop\",\"Quantity\":\"3\"},{\"SellerName\":\"B\"}]}");
        // With 8 the offers go out only after the second process call; h.run gives any posting
        // time to happen before the page is checked empty.
        OfferJsonProcessor enough = new OfferJsonProcessor(8, h.webView, page);
        enough.process("4");
        h.run(100);
        assertTrue(h.page.isEmpty());
        enough.process("4");
        JSONArray offers = offers(h.await("process('offers-used'"));
        assertEquals("3", offers.getJSONObject(0).getString("Quantity"));
        assertEquals("The 12\" Shop", offers.getJSONObject(0).getString("SellerName"));
        // The first offer's own quantity of 3 is kept, while the second, which had none, comes out
        // as 1000.
        assertEquals("1000", offers.getJSONObject(1).getString("Quantity"));

        h.page.clear();
        // With 30, two calls are not enough; the third, with a different argument, releases the
        // offers.
        OfferJsonProcessor third = new OfferJsonProcessor(30, h.webView, page);
        third.process("4");
        third.process("4");
        h.run(100);
        assertTrue(h.page.isEmpty());
        third.process("2");
        h.await("process('offers-used'");
    }

    @Test
    public void readingAnOfferPageStopsAfterTheReadThatCompletesThePhrase() throws Exception {
        // The phrase covers characters 495 to 508, so a stream that gives everything at once stops
        // after one read of 1024.
        byte[] page = ("a".repeat(495) + "olpRefinements" + "b".repeat(3000)).getBytes("UTF-8");
        assertEquals(1024, MWSConnection.readStreamUntil(new ByteArrayInputStream(page), "olpRefinements").length());
        // A network stream hands over a little at a time; here the phrase straddles two reads.
        InputStream trickle = new ByteArrayInputStream(page) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        // At 100 per read, the read ending at 500 splits the phrase and the one ending at 600
        // completes it, so six reads are kept.
        assertEquals(600, MWSConnection.readStreamUntil(trickle, "olpRefinements").length());
    }
}
