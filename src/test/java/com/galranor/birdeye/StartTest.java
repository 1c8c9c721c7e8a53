/*
 * Checks start-up: the page URL loaded, the sign-in reply, the scan count for an unpaid account,
 * the category rates, and what a missing or wrong account shows.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galranor.birdeye.util.ProductHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsThePageSignsInAndTellsAnUnpaidAccountItsScans() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        assertEquals("https://app.vendor.example/scan1/", shadowOf(h.webView).getLastLoadedUrl());
        // Unsubscribed, because every StubServer account's subscription ended a day before
        // sign-in.
        assertTrue(h.await("Unsubscribed").contains("You have 5 scans remaining"));
        assertEquals(3, ProductHelper.CATEGORY_RATES.size());
        assertEquals("SHOES", ProductHelper.CATEGORY_RATES.get(2).getMatchProductTypeName());
    }

    @Test
    public void withNoAccountTheFinishedPageGetsTheIntroAndASearchToo() throws Exception {
        Harness h = Harness.launch(null, null);
        // Robolectric loads no page, so the finished-page callback is fired by hand.
        shadowOf(h.webView).getWebViewClient().onPageFinished(h.webView, "https://app.vendor.example/scan1/");
        h.await("process('intro','');");
        h.page.clear();
        h.search("train");
        h.await("process('intro','');");
    }

    @Test
    public void aWrongPasswordGivesNoSessionAndASearchSaysSo() throws Exception {
        Harness h = Harness.launch("seller@example.com", "wrong");
        h.search("train");
        // The failed sign-in leaves no session, so the search reports that too.
        h.await("Login failed.");
        h.await("Not Logged In");
    }
}
