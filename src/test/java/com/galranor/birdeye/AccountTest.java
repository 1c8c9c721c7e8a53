/*
 * Robolectric tests of the profile screen opened from MainActivity's menu. It shows the saved
 * account; Save stores edits in shared preferences and closes; Cancel closes and stores nothing.
 * openProfile picks the menu item, checks the intent MainActivity started, and builds
 * ProfileActivity from that intent itself, because Robolectric records started activities rather
 * than launching them.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static ProfileActivity openProfile(Harness h) {
        h.menu("Profile");
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void profileShowsTheAccountSaveStoresANewOneAndTheNextSearchUsesIt() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        h.await("Unsubscribed");
        ProfileActivity profile = openProfile(h);
        EditText user = profile.findViewById(R.id.editGalranorEmail);
        EditText password = profile.findViewById(R.id.editGalranorPassword);
        assertEquals("seller@example.com", user.getText().toString());
        assertEquals("tr41nset", password.getText().toString());
        user.setText("newbie@example.com");
        password.setText("n0keys");
        profile.findViewById(R.id.btnSave).performClick();
        assertTrue(profile.isFinishing());
        // The preferences are checked directly, so this confirms the value was stored, not just
        // shown.
        assertEquals("n0keys", Harness.prefs().getString("galranorPassword", null));

        // Pausing and resuming is what lets the next search pick up the stored account. The
        // expected message shows the search ran as the new account.
        h.controller.pause().resume();
        h.search("B00TOY0001");
        // The new account has no seller id or token.
        h.await("fill in your SellerID and MWSAuthToken");
    }

    @Test
    public void cancelClosesWithoutStoring() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        ProfileActivity profile = openProfile(h);
        ((EditText) profile.findViewById(R.id.editGalranorEmail)).setText("other@example.com");
        profile.findViewById(R.id.btnCancel).performClick();
        assertTrue(profile.isFinishing());
        // Only the user name is compared; the field edited before Cancel was the e-mail field.
        assertEquals("seller@example.com", Harness.prefs().getString("galranorUsername", null));
    }
}
