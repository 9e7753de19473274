/*
 * Robolectric tests of the QR scanner. They feed a generated QR image to the camera the scanner
 * opened, then check what follows: the request to the test server, the result dialog, the next
 * activity and, when offline, the scan kept in the session. Before each test a user is logged in
 * and the camera permission is granted, and the shadow below captures the camera so that frames
 * can be injected.
 */
package com.quadevio.kerja;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadevio.kerja.Services.OfflineQr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRScannerTest.OpenedCamera.class)
public class QRScannerTest extends PortalTestCase {

    /** Keeps the camera that the scanner opens, so that a test can feed it frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static so that a test can reach the camera after the activity opened it; each open
         * replaces it with the newest camera.
         */
        static Camera camera;

        @Implementation
        protected static Camera open() {
            return camera = ShadowCamera.open();
        }
    }

    @Before
    public void scanAsLoggedInUser() {
        session.loginUser("alice", "secret");
        shadowOf(app).grantPermissions(CAMERA);
    }

    /** A 640x480 NV21 preview frame showing the QR code of the text. */
    private static byte[] frameOf(String text) throws Exception {
        int width = 640, height = 480;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by half as many bytes of interleaved chroma:
        // 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 is neutral chroma, so the frame has no colour; the loop below overwrites only the
        // luma plane.
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The code sits 170 across and 90 down, which centres it, since 170 + 300 + 170 =
                // 640 and 90 + 300 + 90 = 480; pixel (170, 90) shows module (0, 0).
                int cx = x - 170, cy = y - 90;
                boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private static AlertDialog dialog() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so the loading dialog is skipped and only the
        // result dialog ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The scan also checks the scanner's title and details
    @Test
    public void onlineScanReachesServerAndShowsResult() throws Exception {
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
        // The details must end with a date and a time in the pattern shown.
        assertEquals("- ACTION -\nSCAN", ((TextView) scanner.findViewById(R.id.textviewTitle)).getText().toString());
        assertTrue(((TextView) scanner.findViewById(R.id.textviewDetails)).getText().toString()
                .matches("ID:alice\nSCAN\n\\d{4}-\\d\\d-\\d\\d \\| \\d\\d:\\d\\d:\\d\\d"));

        shadowOf(OpenedCamera.camera).invokePreviewCallback(frameOf("JOB-FAIR-42"));
        AlertDialog dialog = dialog();
        assertEquals(1, server.scans.size());
        assertEquals("JOB-FAIR-42", server.scans.get(0).get("qr_code").getAsString());
        // The scan request names the user under login_ and the action under in_out.
        assertEquals("alice", server.scans.get(0).get("login_").getAsString());
        assertEquals("SCAN", server.scans.get(0).get("in_out").getAsString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("-SUCCESSFUL SCAN-\n\n PhoneID: alice"));

        pressOk(dialog);
        // Pressing OK finishes the scanner and starts QRResult, which is built from that intent to
        // check the code and login it shows.
        assertTrue(scanner.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        QRResult result = Robolectric.buildActivity(QRResult.class, next).setup().get();
        assertEquals("JOB-FAIR-42", ((TextView) result.findViewById(R.id.txtQRCode)).getText().toString());
        assertEquals("alice", ((TextView) result.findViewById(R.id.txtlogin)).getText().toString());
    }

    @Test
    public void offlineScanIsKept() throws Exception {
        disconnect();
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
        shadowOf(OpenedCamera.camera).invokePreviewCallback(frameOf("JOB-FAIR-7"));
        AlertDialog dialog = dialog();
        // Without a server, the scanner shows a disconnected toast and keeps the scan in the
        // session instead.
        assertEquals("Internet Disconnected", ShadowToast.getTextOfLatestToast());
        pressOk(dialog);
        OfflineQr kept = session.getOfflineQrList().get(0);
        assertEquals("JOB-FAIR-7", kept.getQr_code());
        assertEquals("alice", kept.getlogin());
        assertEquals("SCAN", kept.getIn_out());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void tapRestartsPreviewAndCancelFinishes() throws Exception {
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
        ShadowCamera camera = shadowOf(OpenedCamera.camera);
        camera.invokePreviewCallback(frameOf("JOB-FAIR-1"));
        // The preview stops once a frame has been handled, and tapping the scanner view starts it
        // again.
        assertFalse(camera.isPreviewing());
        scanner.findViewById(R.id.scanner_view).performClick();
        assertTrue(camera.isPreviewing());
        scanner.findViewById(R.id.btnCancel).performClick();
        assertTrue(scanner.isFinishing());
    }
}
