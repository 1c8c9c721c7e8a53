/*
 * Checks that the main screen and ProfileActivity inflate with the views the code looks up.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void bothScreensOpenWithTheirViewsAndTheMenuButtonShowsThreeItems() throws Exception {
        Harness h = Harness.launch(null, null);
        for (int id : new int[] {R.id.webView, R.id.imageLogo, R.id.editSearch, R.id.webviewProgressBar, R.id.btnSearch, R.id.btnMic}) {
            assertNotNull(h.activity.findViewById(id));
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        for (int id : new int[] {R.id.editGalranorEmail, R.id.editGalranorPassword, R.id.btnSave, R.id.btnCancel}) {
            assertNotNull(profile.findViewById(id));
        }
        h.activity.findViewById(R.id.btnMenu).performClick();
        // Robolectric's application shadow returns the latest popup window, whose list is counted.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, items.getCount());
    }
}
