/*
 * Robolectric tests of the dashboard. They cover uploading scans kept in the session, sending
 * logged-out users to register, asking for the camera permission, and the intents that each card,
 * link and the share card start. Tests that need a user log in through the base class's session
 * first, and they read started intents from the application's queue.
 */
package com.quadevio.kerja;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.quadevio.kerja.Services.OfflineQr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends PortalTestCase {

    private DashboardActivity start() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /**
     * Clicks the view and returns the next intent the app started, or null if it started none.
     */
    private Intent click(DashboardActivity activity, int card) {
        activity.findViewById(card).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void storedScansAreUploadedAndDeleted() throws Exception {
        // Two stored scans, added in this order, should reach the server in the same order.
        session.addSingleOfflineQr(new OfflineQr("QR-1", "alice", "SCAN", "2026-12-01 10:00:00"));
        session.addSingleOfflineQr(new OfflineQr("QR-2", "alice", "SCAN", "2026-12-01 10:05:00"));
        start();
        // Once every scan is uploaded, the stored list becomes null rather than empty, which is
        // what the wait checks.
        waitFor(() -> session.getOfflineQrList() == null);
        assertEquals(2, server.scans.size());
        // The second upload carries the second scan's code, with the user under the key login.
        assertEquals("QR-2", server.scans.get(1).get("qr_code").getAsString());
        assertEquals("alice", server.scans.get(1).get("login").getAsString());
    }

    @Test
    public void storedScansStayWithoutServer() throws Exception {
        disconnect();
        session.addSingleOfflineQr(new OfflineQr("QR-1", "alice", "SCAN", "2026-12-01 10:00:00"));
        start();
        // No upload can succeed, so the test lets one second pass before it checks that the stored
        // scan is still there.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, session.getOfflineQrList().size());
    }

    // Each card that needs a login sends a logged-out user to register
    @Test
    public void loggedOutCardsAskToRegister() {
        DashboardActivity activity = start();
        for (int card : new int[]{R.id.cardviewScan, R.id.cardviewDoorIn, R.id.cardviewapply,
                R.id.cardviewloginkerja, R.id.cardviewEmCall}) {
            Intent next = click(activity, card);
            assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
            // After each click, the latest toast must be the prompt to register.
            assertEquals("Please login or register first", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void scanCardOpensScannerWithCameraPermission() {
        session.loginUser("alice", "secret");
        // With the permission already granted, the scan card opens the scanner at once.
        shadowOf(app).grantPermissions(CAMERA);
        Intent next = click(start(), R.id.cardviewScan);
        assertEquals(QRScanner.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedCameraPermissionAsksAgain() {
        session.loginUser("alice", "secret");
        DashboardActivity activity = start();
        click(activity, R.id.cardviewScan);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered with request code 200 and a denial, which must bring up the
        // dialog asking for permissions.
        activity.onRequestPermissionsResult(200, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access permissions", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void portalCardsOpenTheirPagesInTheApp() {
        session.loginUser("alice", "secret");
        DashboardActivity activity = start();
        // cards, titles and urls are matched by index. Each started intent is fed to a real
        // CustomWebView, and the test checks its title and its last loaded URL, which ends with
        // the user's login as var_login.
        int[] cards = {R.id.cardviewDoorIn, R.id.cardviewapply, R.id.cardviewloginkerja};
        String[] titles = {"MyDetails", "My WishList", "MyMatch"};
        String[] urls = {"https://jobportal.example/form_apps_kerjadetail/?var_login=alice",
                "https://jobportal.example/job_trans_cari/?var_login=alice",
                "https://jobportal.example/grid_jobs_trans_4cari/?var_login=alice"};
        for (int i = 0; i < cards.length; i++) {
            Intent next = click(activity, cards[i]);
            CustomWebView page = Robolectric.buildActivity(CustomWebView.class, next).setup().get();
            assertEquals(titles[i], page.getTitle().toString());
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void linksOpenInBrowserAndShareOffersChooser() {
        session.loginUser("alice", "secret");
        DashboardActivity activity = start();
        // The logo, the upgrade link and the cardviewEmCall card each start an ACTION_VIEW intent
        // for the URL at the same index.
        int[] views = {R.id.imageViewLogo, R.id.upgradelink, R.id.cardviewEmCall};
        String[] urls = {"http://jobportal.example/login_majikan", "http://jobportal.example/kerja.html",
                "https://wa.me/60123456789?text=Whatsapp%20ku...%20I%20want%20more%20info.%20Thanks"};
        for (int i = 0; i < views.length; i++) {
            Intent next = click(activity, views[i]);
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(urls[i], next.getDataString());
        }
        // Share wraps an inner intent in a chooser, so the subject and text are read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = click(activity, R.id.cardviewshare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cari-Kerja Apps, Try tak rugi", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("carikerja.apk"));
    }
}
