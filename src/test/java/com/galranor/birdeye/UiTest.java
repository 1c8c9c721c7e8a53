/*
 * Covers the controls around the WebView. These are the speech button, back presses in the search
 * field replaying the search history, the popup menu, and the logo opening the seller app or its
 * store page. They also include the page's bridge calls for toasts, selection and the seller app,
 * errors from any thread, and link handling. Each test checks the started intents, toasts,
 * clipboard or the scripts collected by Harness.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galranor.birdeye.util.WebAppInterface;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * The package that both the store link and the launch intent name.
     */
    private static final String SELLER_APP = "com.amazon.sellermobile.android";

    @Test
    public void theMicButtonSearchesTheFirstThingHeard() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        h.activity.findViewById(R.id.btnMic).performClick();
        Intent speech = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Only the first of the recognised phrases is put in the field and searched.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("chef knife", "chef life")));
        shadowOf(h.activity).receiveResult(speech, Activity.RESULT_OK, heard);
        assertEquals("chef knife", ((EditText) h.activity.findViewById(R.id.editSearch)).getText().toString());
        assertTrue(h.await("process('products'").contains("\"ASIN\":\"B00KNF0002\""));
    }

    @Test
    public void backInTheSearchFieldWalksBackThroughTheSearches() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        EditText field = h.activity.findViewById(R.id.editSearch);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Before any search, a back press only reports that history is empty.
        field.dispatchKeyEvent(back);
        h.await("process('error','No earlier searches in history.');");
        h.search("train");
        h.await("\"ASIN\":\"B00TOY0001\"");
        h.search("chef knife");
        h.await("\"ASIN\":\"B00KNF0002\"");
        h.page.clear();
        // The first back repeats the latest search, chef knife; the next goes to train; a third
        // finds nothing earlier.
        field.dispatchKeyEvent(back);
        h.await("Searching for &quot;chef knife&quot;");
        field.dispatchKeyEvent(back);
        h.await("Searching for &quot;train&quot;");
        field.dispatchKeyEvent(back);
        h.await("No earlier searches in history.");
        // Every search ends within the test, so none sets the search field during the next one's set-up.
        h.await("\"ASIN\":\"B00KNF0002\"");
        h.await("\"ASIN\":\"B00TOY0001\"");
    }

    @Test
    public void theMenuShowsHistoryAndAboutAndTheLogoOpensTheSellerAppOrItsStorePage() throws Exception {
        Harness h = Harness.launch(null, null);
        h.menu("History");
        h.await("process('history','show');");
        h.menu("About");
        h.await("process('about','1.4');");

        h.activity.findViewById(R.id.imageLogo).performClick();
        // While nothing resolves the seller app's launcher intent, the logo opens its store page.
        assertEquals("market://details?id=" + SELLER_APP, shadowOf(h.activity).getNextStartedActivity().getDataString());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = SELLER_APP;
        launcher.activityInfo.name = SELLER_APP + ".Main";
        // A registered launcher activity makes the package look installed, so sellerApp copies the
        // ASIN to the clipboard and launches the app instead of the store.
        shadowOf(h.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SELLER_APP), launcher);
        ((WebAppInterface) shadowOf(h.webView).getJavascriptInterface("Android")).invoke("sellerApp", "B00TOY0001");
        ClipboardManager clipboard = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("B00TOY0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(SELLER_APP, shadowOf(h.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void thePageCanToastAndSelectTheSearchText() throws Exception {
        Harness h = Harness.launch(null, null);
        WebAppInterface bridge = (WebAppInterface) shadowOf(h.webView).getJavascriptInterface("Android");
        bridge.showToast("Copied");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // The same text can also come through the generic invoke call.
        bridge.invoke("toast", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        EditText field = h.activity.findViewById(R.id.editSearch);
        field.setText("wooden train");
        field.setSelection(3);
        bridge.invoke("selectAll", "");
        // The selection is applied later, so h.run lets it happen; "wooden train" has 12
        // characters, so the selection spans 0 to 12.
        h.run(100);
        assertEquals(0, field.getSelectionStart());
        assertEquals(12, field.getSelectionEnd());
    }

    @Test
    public void errorsOnAnyThreadReachThePage() throws Exception {
        Harness h = Harness.launch(null, null);
        // A plain message reaches the page unchanged; one naming an Error 404 becomes a generic
        // text, and an expired signature becomes advice about the clock.
        String[][] cases = {{"Disk full", "Disk full"}, {"Error 404 at x.php", "An unexpected error occurred."},
            {"Request signature expired", "The clock on either your device is off"}};
        for (String[] c : cases) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(c[0]);
            });
            thread.start();
            // An uncaught exception's handler runs on the dying thread before it ends, so join
            // makes sure it has run before the await.
            thread.join();
            h.await("process('error','" + c[1]);
        }
    }

    @Test
    public void aNewPageLoadClearsTheSearchFieldAndOtherLinksOpenOutside() throws Exception {
        Harness h = Harness.launch(null, null);
        EditText field = h.activity.findViewById(R.id.editSearch);
        field.setText("train");
        shadowOf(h.webView).getWebViewClient().onPageStarted(h.webView, "https://app.vendor.example/scan1/", null);
        assertEquals("", field.getText().toString());
        // A link outside the app's page returns true, so the WebView does not load it; an outside
        // activity is started with that URL instead.
        assertTrue(shadowOf(h.webView).getWebViewClient().shouldOverrideUrlLoading(h.webView, "https://www.vendor.example"));
        assertEquals("https://www.vendor.example", shadowOf(h.activity).getNextStartedActivity().getDataString());
    }
}
