/*
 * End-to-end tests against the local server that Harness starts. The first parses a product-for-id
 * response through XmlParser into Product objects, checks the raw pricing and offer XML, and
 * resolves category names into product JSON. The second checks Product's own fee methods before
 * and after the schedule change. The third posts an offer page through WebTask and reads what the
 * page receives. The last extracts offers, reviews and paging from fetched offer pages.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galranor.birdeye.junk.SellerListCallback;
import com.galranor.birdeye.junk.WebTask;
import com.galranor.birdeye.junk.XmlParser;
import com.galranor.birdeye.model.AwsProfile;
import com.galranor.birdeye.model.CatVolume;
import com.galranor.birdeye.model.Dimensions;
import com.galranor.birdeye.model.OfferPage;
import com.galranor.birdeye.model.Product;
import com.galranor.birdeye.model.ProductType;
import com.galranor.birdeye.util.MWSConnection;
import com.galranor.birdeye.util.OffersHelper;
import com.galranor.birdeye.util.ProductForIdPuller;
import com.galranor.birdeye.util.ProductHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JunkTest {

    @Test
    public void aProductResponseBecomesProductsWithFeaturesRanksDimensionsAndImage() throws Exception {
        // The connections below go to the local server, so it must be running first.
        Harness.startStub();
        Harness.prefs().edit().putString("galranorUsername", "seller@example.com").putString("galranorPassword", "tr41nset").commit();
        AwsProfile profile = AwsProfile.newInstance(Harness.prefs());
        // login() uses the stored account to fetch the marketplace keys that the requests below
        // need.
        assertTrue(profile.login());
        ProductForIdPuller puller = new ProductForIdPuller();
        // The callback builds products as the parser streams the response; the checks below rely
        // on them coming back in the order the ids were requested.
        new XmlParser().parse(new MWSConnection(profile).fetchMatchingProductForIdList(ProductType.LIST,
            new String[] {"B00TOY0001", "B00KNF0002", "B00SHO0003"}), puller);
        List<Product> products = puller.getProducts();
        assertEquals(3, products.size());
        Product knife = products.get(1);
        assertEquals("Damascus Chef Knife Eight Inch", knife.getTitle());
        assertEquals("1299.00", knife.getListPrice());
        assertEquals(1, knife.getFeatures().size());
        // The second sales rank's category is a numeric node id rather than a name.
        assertEquals("289857", knife.getSalesRanks().get(1).getProductCategoryId());
        assertEquals("13.0", knife.getItemDimensions().getLength());
        // Item and package dimensions are kept apart; for the knife they differ, 13.0 against
        // 15.0.
        assertEquals("15.0", knife.getPackageDimensions().getLength());
        assertEquals("B00SHO0000", products.get(2).getParentASIN());
        assertEquals("B00SHO0003", products.get(2).getASIN());
        // The raw XML is read as UTF-8 and checked by substring, not parsed, so the expected text
        // must match it exactly.
        String pricing = new String(new MWSConnection(profile).fetchCompetitivePricingForASINs(
            new String[] {"B00TOY0001", "B00KNF0002"}, profile.getSellerId()).readAllBytes(), "UTF-8");
        assertTrue(pricing, pricing.contains("<GetCompetitivePricingForASINResult ASIN=\"B00KNF0002\" status=\"Success\">"));
        assertTrue(pricing, pricing.contains("<LandedPrice><CurrencyCode>USD</CurrencyCode><Amount>29.99</Amount>"));
        assertTrue(pricing, pricing.contains("<OfferListingCount condition=\"Used\">2</OfferListingCount>"));
        String used = new String(new MWSConnection(profile).fetchLowestPricedOffersForASIN("B00KNF0002",
            profile.getSellerId(), "used").readAllBytes(), "UTF-8");
        assertTrue(used, used.contains("<ItemCondition>Used</ItemCondition>"));

        Map<String, Long> catNames = new HashMap<>();
        Map<Long, CatVolume> catVolumes = new HashMap<>();
        // Names are filled first because fillCatVolumes takes the names map as input.
        ProductHelper.fillCatNames(catNames);
        ProductHelper.fillCatVolumes(catVolumes, catNames);
        // toJSON resolves each sales rank's category through both maps.
        String json = products.get(0).toJSON(catVolumes, catNames);
        // The expected text keeps the leading space in the classification exactly as the output
        // has it.
        assertTrue(json, json.contains("\"classification\": \" Toys & Games\""));
        // Forward slashes appear escaped as \/ in the JSON text.
        assertTrue(json, json.contains("\"URL\": \"https:\\/\\/images.example\\/B00TOY0001.jpg\""));
    }

    /**
     * Builds a Product through populateFrom using dotted keys, with every size and weight given as
     * a string.
     */
    private static Product product(String l, String w, String h, String lbs) {
        Map<String, String> fields = new HashMap<>();
        fields.put("PackageDimensions.Length", l);
        fields.put("PackageDimensions.Width", w);
        fields.put("PackageDimensions.Height", h);
        fields.put("PackageDimensions.Weight", lbs);
        fields.put("Binding", "Toy");
        Product product = new Product();
        product.populateFrom(fields);
        return product;
    }

    @Test
    public void productFeesFollowTheTierThresholdsBeforeAndAfterThe2017Change() {
        Product small = product("6", "4", "0.5", "0.4");
        Product large = product("16", "10", "4", "3.5");
        Product oversize = product("20", "15", "10", "5");
        // One millisecond before the fixed instant this test uses as the change of fee schedule.
        Date before = new Date(1487739600000L - 1);
        // Fourteen days (14 x 86,400,000 ms) past a second fixed instant, on the newer schedule.
        Date january = new Date(1767225600000L + 14 * 86400000L);
        assertEquals(1.06, small.calculatePickAndPack(), 0.001);
        assertEquals(4.09, oversize.calculatePickAndPack(), 0.001);
        assertEquals(0.50, small.calculateWeightHandling(small.getPackageDimensions()), 0.001);
        // The 3.5 lb large product pays 1.95 plus 3 x 0.39, for 3.12.
        assertEquals(1.95 + 3 * 0.39, large.calculateWeightHandling(large.getPackageDimensions()), 0.001);
        // Before the change the total is 5.06: a 3.00 referral (15% of 20), the 1.06 pick and
        // pack, and 1.00 more.
        assertEquals(3.00 + 1.06 + 1.00, small.calculateFulfillmentFees(20, before), 0.001);
        // After the change, the same product returns only the 2.41 fulfillment fee and no
        // referral.
        assertEquals(2.41, small.calculateFulfillmentFees(20, january), 0.001);
        assertEquals(4.18, large.calculateFulfillmentFees(20, january), 0.001);
        // 6.85 plus 3 x 0.39 gives 8.02.
        assertEquals(6.85 + 3 * 0.39, oversize.calculateFulfillmentFees(20, january), 0.001);
        Dimensions thin = new Dimensions();
        thin.setLength("15");
        thin.setWidth("12");
        thin.setHeight("0.75");
        thin.setWeight("0.75");
        // With only its package dimensions replaced, the large product now gives 2.41, showing
        // that the tier follows the package dimensions.
        large.setPackageDimensions(thin);
        assertEquals(2.41, large.calculateFulfillmentFees(20, january), 0.001);
        // Medium oversize: length plus girth (62 + 2 x 15) is under 130, so not large oversize.
        Product medium = product("62", "10", "5", "10");
        assertEquals(5.20, medium.calculatePickAndPack(), 0.001);
        // 9.20 plus 8 x 0.39 gives 12.32.
        assertEquals(9.20 + 8 * 0.39, medium.calculateFulfillmentFees(20, january), 0.001);
        // Without an image or sales ranks the product still has its JSON.
        String bare = small.toJSON(new HashMap<>(), new HashMap<>());
        assertTrue(bare, bare.contains("\"binding\": \"Toy\""));
    }

    @Test
    public void anOfferPageIsPostedToTheStockServiceAndTheReplyShown() throws Exception {
        // No account is stored, because the offer page and the stock reply come from the local
        // server.
        Harness h = Harness.launch(null, null);
        new WebTask(new SellerListCallback(h.activity, h.webView, "B00TOY0001", 1, "new"))
            .execute(OffersHelper.offersUrl("B00TOY0001", "new", 1));
        // TOYNEW09 has no delivery line.
        String offers = h.await("renderOffers(");
        // The offers reach the page as JSON inside a script string, so each quote appears as \" in
        // the script text.
        assertTrue(offers, offers.contains("\\\"TOYNEW02\\\": 6"));
        assertTrue(offers, offers.contains("\\\"TOYNEW10\\\": 5"));
    }

    @Test
    public void extractOfferPageReadsOffersReviewsAndTheNextPage() throws Exception {
        Harness.startStub();
        // extractOfferPage reads the offers, review summary and paging from the fetched page text.
        OfferPage toys = ProductHelper.extractOfferPage(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00TOY0001", "new", 1)));
        assertEquals(10, toys.getOffers().length);
        assertTrue(toys.getOffers()[0].isAmazon());
        assertTrue(toys.getOffers()[0].isPrime());
        assertEquals(0.9, toys.getReviewRatio(), 0.001);
        assertEquals(128, (int) toys.getReviewCount());
        assertEquals("/product-reviews/B00TOY0001/ref=olp_cr_stars", toys.getReviewUrl());
        // The first page holds ten offers, so the next page starts at index 10.
        assertTrue(toys.getNextPath().endsWith("startIndex=10"));

        OfferPage knives = ProductHelper.extractOfferPage(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00KNF0002", "new", 1)));
        assertEquals(1249.99, knives.getOffers()[0].getOfferPrice(), 0.001);
        // The knife's page has no further page of offers.
        assertTrue(knives.isLastPage());
        OfferPage used = ProductHelper.extractOfferPage(OffersHelper.fetchDocument(OffersHelper.offersUrl("B00KNF0002", "used", 1)));
        // The backorder text is kept as the page shows it, not parsed into a date.
        assertEquals("February 2, 2027", used.getOffers()[0].getBackorder());
    }
}
