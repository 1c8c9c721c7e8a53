/*
 * Drives searches through Harness against StubServer and checks the scripts sent to the page.
 * Typed text, scanned codes and page lists all end in process('products'…) scripts, followed by
 * offers, review, pricing and variation tabs. Unknown codes and bad signatures end in error text
 * instead. The free-scan counter kept in shared preferences can refuse a search before anything is
 * sent.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galranor.birdeye.util.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void keywordSearchSendsTheProductWithRanksOffersReviewAndPricing() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        h.search("magnetic train");
        // The search text reaches the page HTML-escaped, with quotes as &quot;.
        assertTrue(h.await("process('new-search'").contains("Searching for &quot;magnetic train&quot;"));
        // This is one fewer than the five StartTest sees at start-up, so this search counted as a
        // scan.
        assertTrue(h.await("Free version").contains("You have 4 free scans remaining"));
        String products = h.await("process('products'");
        assertTrue(products.contains("\"ASIN\":\"B00TOY0001\""));
        assertTrue(products.contains("\"Classification\":\" Kids&apos; Electronics\",\"RankSize\":52000"));
        // StubServer only reports Amazon and Merchant fulfilment channels, so FBA here is its
        // Amazon group, with its eight offers and lowest landed price.
        assertTrue(h.await("process('lowestOfferListings'").contains(
            "{\"Condition\":\"New\",\"Channel\":\"FBA\",\"Sellers\":8,\"Landed\":\"29.99\",\"Breakeven\":\"21.41\"}"));
        assertTrue(h.await("process('review'").contains("\"Ratings\":\"4.5 out of 5 stars\",\"ReviewCount\":\"128\""));
        String pricing = h.await("process('pricingSummaryTabCounter'");
        assertTrue(pricing.contains("\"BuyBox\": \"29.99\",\"Breakeven\": \"21.41\""));
        assertTrue(pricing.contains("\"Landed\": \"29.99\",\"Sellers\": 8,\"IsHighlight\": true,\"BuyBoxEligibleSellers\": 8"));
    }

    @Test
    public void asinUpcEanAndKeywordsEachFindTheirProducts() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        // A lower-case ASIN, a 12-digit UPC and a 13-digit EAN; the first two name the same knife.
        String[][] cases = {{"b00knf0002", "B00KNF0002"}, {"036000291452", "B00KNF0002"}, {"4006381333931", "B00TOY0001"}};
        for (String[] c : cases) {
            h.page.clear();
            h.search(c[0]);
            assertTrue(c[0], h.await("process('products'").contains("\"ASIN\":\"" + c[1] + "\""));
        }
        // Ten letters are a keyword, not an ASIN.
        h.page.clear();
        h.search("locomotive");
        assertTrue(h.await("process('products'").contains("\"ASIN\":\"B00TOY0001\""));
    }

    @Test
    public void listsFromThePageOrTypedWithAnySeparatorFindEachProduct() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        ((WebAppInterface) shadowOf(h.webView).getJavascriptInterface("Android")).invoke("searchList", "B00SHO0003|B00KNF0002");
        String products = h.await("process('products'");
        assertTrue(products.contains("\"ASIN\":\"B00SHO0003\"") && products.contains("\"ASIN\":\"B00KNF0002\""));
        h.page.clear();
        h.search("B00SHO0003,B00KNF0002");
        products = h.await("process('products'");
        assertTrue(products.contains("\"ASIN\":\"B00SHO0003\"") && products.contains("\"ASIN\":\"B00KNF0002\""));
    }

    @Test
    public void aProductWithAParentGetsTheVariationsTab() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        h.search("B00SHO0003");
        String variations = h.await("process('variations'");
        assertTrue(variations.contains("\"ASIN\":\"B00SHO0000\""));
        assertTrue(variations.contains("\"variationEntries\":[{\"ASIN\":\"B00SHO0003\",\"Color\":\"Blue\"}]"));
    }

    @Test
    public void unknownCodesAndBadSignaturesReachThePage() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        // A twelve-digit code that no product matches.
        h.search("012345678912");
        h.await("No products found.");
        Harness stale = Harness.launch("stale@example.com", "0ldkey");
        stale.search("train");
        // The signature error message from StubServer reaches the page word for word.
        stale.await("process('error','The request signature we calculated does not match the signature you provided.');");
    }

    @Test
    public void theSixthScanInADayIsRefusedAndSearchesNothing() throws Exception {
        // Five scans were counted from a start one hour ago, which uses up the day's free scans.
        Harness.prefs().edit().putLong("freeScanStartTime", System.currentTimeMillis() - 3600000)
            .putInt("scansSinceStartTime", 5).commit();
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        h.await("Unsubscribed");
        h.search("train");
        // A day from a start one hour ago leaves 23 hours less the milliseconds since, which shows
        // as 22 hours and 59 minutes.
        assertTrue(h.await("Thank you for trying out").contains("scan again in 22 hours and 59 minutes"));
        // After two seconds of running, no script may carry products.
        h.run(2000);
        for (String script : h.page) {
            assertFalse(script, script.contains("process('products'"));
        }
    }
}
