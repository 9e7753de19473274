package com.quadevio.kerja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Starts the portal's stand-in and points the app's hosts at it through the JVM's proxy and trust store settings. */
public abstract class PortalTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SessionHandler session = new SessionHandler(app);
    protected PortalServer server;

    @Before
    public void startServer() throws Exception {
        server = new PortalServer(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("javax.net.ssl.trustStore", PortalServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PortalServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Leaves the proxy on the server's port, where nothing answers any more. */
    protected void disconnect() {
        server.stop();
    }

    /** Presses the dialog's OK, whose listener runs on the main looper. */
    protected static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as Volley and AsyncTask answer there. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
