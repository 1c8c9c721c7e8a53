package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galranor.birdeye.util.ProductHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSignsInAndTellsAnUnpaidAccountItsScans() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        assertTrue(h.await("Unsubscribed").contains("You have 5 scans remaining"));
        assertEquals("https://app.vendor.example/scan1/", org.robolectric.Shadows.shadowOf(h.webView).getLastLoadedUrl());
        assertEquals(3, ProductHelper.CATEGORY_RATES.size());
    }
}
