/*
 * Tests the barcode path. The search button opens FullScannerActivity only once the camera
 * permission is held. The scanner finishes with a result only when a preview frame holds a
 * readable code, and that result fills the search field and starts a search. frame() builds the
 * frames that Robolectric's camera shadow hands to the scanner's preview callback.
 */
package com.galranor.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** A 640 x 480 NV21 preview frame: the code's bars in the luminance, grey chroma. */
    private static byte[] frame(String ean) throws Exception {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of the
        // pixel count each: 640 × 480 × 3 / 2 = 460,800 bytes, and 128 is neutral chroma.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        // A null code gives an empty matrix, so the frame is plain white with nothing to decode.
        BitMatrix bars = ean == null ? new BitMatrix(640, 480) : new MultiFormatWriter().encode(ean, BarcodeFormat.EAN_13, 640, 480);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Bars are 0 and white is 255, which Java stores as the byte -1.
                frame[y * 640 + x] = (byte) (bars.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void theSearchButtonScansABarcodeAndSearchesIt() throws Exception {
        Harness h = Harness.launch("seller@example.com", "tr41nset");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        h.activity.findViewById(R.id.btnSearch).performClick();
        Intent scan = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        FullScannerActivity scanner = Robolectric.buildActivity(FullScannerActivity.class, scan).setup().get();
        // The private camera field is read by reflection so that its preview callback can be fired
        // by hand.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("4006381333931"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The two activities were built separately, so the scanner's result is handed to the main
        // activity by hand.
        shadowOf(h.activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("4006381333931", ((EditText) h.activity.findViewById(R.id.editSearch)).getText().toString());
        assertTrue(h.await("process('products'").contains("\"ASIN\":\"B00TOY0001\""));
    }

    @Test
    public void withoutTheCameraPermissionTheButtonAsksARefusalIsToastedAndAGrantOpensTheScanner() throws Exception {
        Harness h = Harness.launch(null, null);
        h.activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal only shows a toast; the grant that follows opens the scanner.
        h.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant camera permission to use the QR Scanner", ShadowToast.getTextOfLatestToast());
        h.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(FullScannerActivity.class.getName(),
            shadowOf(h.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
