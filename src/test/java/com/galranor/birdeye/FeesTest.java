/*
 * Checks ProductHelper.calculateFulfillmentFees(price, date, product) against hand-worked totals
 * of referral fee plus fulfillment base, across size tiers, months, categories with minimums,
 * closing fees or stepped rates, and category rates that override the fixed rules. CATEGORY_RATES
 * is a shared static list, so the test clears it first and last.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;

import com.galranor.birdeye.model.CategoryRate;
import com.galranor.birdeye.util.ProductHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeesTest {

    /**
     * Builds the JSON shape the fee code reads; "" + l turns each number into text, as the product
     * service sends it.
     */
    private static JSONObject product(String typeName, String group, double l, double w, double h, double lbs) throws Exception {
        return new JSONObject().put("ProductTypeName", typeName).put("ProductGroup", group).put("PackageDimensions",
            new JSONObject().put("Length", "" + l).put("Width", "" + w).put("Height", "" + h).put("Weight", "" + lbs));
    }

    /**
     * Mid-month keeps each date clear of month boundaries. Calendar keeps the current time of day,
     * so only the month matters.
     */
    private static Date date(int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, month, 15);
        return cal.getTime();
    }

    /**
     * Worked numbers: small oversize has a dimensional weight of 6000 / 166 = 36.14, plus 1, less
     * 2, giving 35.14 lb at 0.39, about 13.71 on the 6.85 base. Medium oversize gives 2500 / 166 +
     * 1 - 2 = 16.06 lb. For sports memorabilia at 2000: 20% of 100 is 20, 10% of the next 900 is
     * 90 and 6% of the last 1000 is 60, plus 2.41.
     */
    @Test
    public void feesFollowTheTiersTheSeasonsAndTheReferralRules() throws Exception {
        // Without this, rates left by an earlier test would override the fixed rules checked
        // below.
        ProductHelper.CATEGORY_RATES.clear();
        // 15% of 20 is 3.00, plus the 2.41 January base, for 5.41.
        JSONObject toy = product("TOYS_AND_GAMES", "Toy", 6, 4, 0.5, 0.4);
        // Small standard: 15% referral, January base.
        assertEquals(3.00 + 2.41, ProductHelper.calculateFulfillmentFees(20, date(Calendar.JANUARY), toy), 0.001);
        // Books: no referral minimum, a closing fee, October base.
        assertEquals(1.50 + 2.39 + 1.8, ProductHelper.calculateFulfillmentFees(10,
            date(Calendar.OCTOBER), product("ABIS_BOOK", "Book", 6, 4, 0.5, 0.4)), 0.001);
        // Jewelry: 20% with a 2.00 minimum.
        assertEquals(2.00 + 2.41, ProductHelper.calculateFulfillmentFees(5,
            date(Calendar.MARCH), product("RING", "Jewelry", 6, 4, 0.5, 0.4)), 0.001);
        // Small oversize: dimensional weight 36.14 lb plus 1 lb of box, 2 lb included.
        assertEquals(15.00 + 6.85 + (30 * 20 * 10 / 166.0 + 1 - 2) * 0.39, ProductHelper.calculateFulfillmentFees(100,
            date(Calendar.JANUARY), product("HOME", "Home", 30, 20, 10, 30)), 0.001);
        // Medium oversize: length plus girth (61 + 2 x 15) is under 130, so not large oversize.
        assertEquals(15.00 + 9.20 + (61 * 10 * 5 / 166.0 + 1 - 2) * 0.39, ProductHelper.calculateFulfillmentFees(100,
            date(Calendar.JANUARY), product("HOME", "Home", 61, 10, 5, 10)), 0.001);
        // The tier comes from the item's own weight: 0.6 lb stays small standard with its 0.25 lb of box.
        assertEquals(3.00 + 2.41, ProductHelper.calculateFulfillmentFees(20, date(Calendar.JANUARY),
            product("TOYS_AND_GAMES", "Toy", 6, 4, 0.5, 0.6)), 0.001);
        // Sports memorabilia: 20% up to 100, 10% from 100 to 1000, 6% above.
        assertEquals(20.00 + 90.00 + 60.00 + 2.41, ProductHelper.calculateFulfillmentFees(2000,
            date(Calendar.JANUARY), product("SPORTS_MEMORABILIA", "Sports", 6, 4, 0.5, 0.4)), 0.001);
        // The first matching category rate wins over the fixed rules, with its minimum.
        ProductHelper.CATEGORY_RATES.add(new CategoryRate("TOYS_.*", "null", 0.10, 4.00));
        ProductHelper.CATEGORY_RATES.add(new CategoryRate("null", "null", 0.50, 0.00));
        // The first rate gives 10% of 20 = 2.00, which is below its 4.00 minimum, so 4.00 is
        // charged. The later 0.50 rate, which would give 10.00, is not used.
        assertEquals(4.00 + 2.41, ProductHelper.calculateFulfillmentFees(20, date(Calendar.JANUARY), toy), 0.001);
        // Cleared so that later tests in the same JVM start with no rates.
        ProductHelper.CATEGORY_RATES.clear();
    }
}
