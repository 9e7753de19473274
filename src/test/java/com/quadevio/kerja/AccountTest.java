/*
 * Robolectric tests of registration and login. They type into the login and password fields of
 * RegisterActivity or LoginActivity and click a button. They then check field errors, dialogs, the
 * saved session, the next started activity and the passwords held by the base class's test server.
 * Server replies arrive through callbacks, so checks that depend on them go through waitFor, while
 * input-validation checks run right after the click.
 */
package com.quadevio.kerja;

import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PortalTestCase {

    /**
     * Fills both fields and clicks the button whose id is passed, so one helper drives both
     * screens, whose layouts share the etlogin and etdari ids.
     */
    private static void enter(Activity activity, String login, String password, int button) {
        ((EditText) activity.findViewById(R.id.etlogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etdari)).setText(password);
        activity.findViewById(button).performClick();
    }

    /**
     * Returns null while the field shows no error, which the waits below rely on.
     */
    private static CharSequence error(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getError();
    }

    /**
     * Waits until the latest alert dialog shows exactly this message; String.valueOf turns a
     * missing message into the text null, so the check can't throw.
     */
    private static AlertDialog dialogSaying(String message) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent nextStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found, because a lambda can't
        // assign a local variable. Each getNextStartedActivity call removes an intent from
        // Robolectric's queue, so successive calls return successive starts.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void registerLogsInAndRefusesTakenLoginId() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        enter(activity, "alice", "secret", R.id.btnRegister);
        AlertDialog dialog = dialogSaying("Welcome, alice: you are registered");
        assertEquals("alice", session.getUserDetails().getlogin());
        pressOk(dialog);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A second registration with the same login ID must be refused with an error on the login
        // field.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        enter(again, "alice", "other", R.id.btnRegister);
        waitFor(() -> error(again, R.id.etlogin) != null);
        assertEquals("Login-ID alice is taken", error(again, R.id.etlogin).toString());
    }

    @Test
    public void emptyFieldsShowErrors() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        enter(register, "", "secret", R.id.btnRegister);
        assertEquals("Login-ID cannot be empty", error(register, R.id.etlogin).toString());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A password of one space is trimmed to empty by the login screen.
        enter(login, "alice", " ", R.id.btnLogin);
        assertEquals("Password cannot be empty", error(login, R.id.etdari).toString());
        // Neither screen may have reached the server, so it holds no password.
        assertTrue(server.passwords.isEmpty());
    }

    @Test
    public void loginIdComesFromSimOncePermitted() {
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setLine1Number("60123456789");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Until the phone permissions are granted, the login field stays empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.etlogin)).getText().toString());
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // One grant result for each requested permission, delivered with the activity's own
        // request code.
        activity.onRequestPermissionsResult(RegisterActivity.PERMISSION_ALL, permissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("60123456789", ((EditText) activity.findViewById(R.id.etlogin)).getText().toString());
    }

    @Test
    public void deniedPhonePermissionsAskAgain() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A single denied result is enough to bring up the dialog asking for permissions.
        activity.onRequestPermissionsResult(RegisterActivity.PERMISSION_ALL,
                new String[]{READ_SMS, READ_PHONE_NUMBERS, READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        dialogSaying("You need to allow access permissions");
    }

    @Test
    public void loginOpensDashboard() throws Exception {
        server.passwords.put("alice", "secret");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(activity, "alice", "secret", R.id.btnLogin);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        // The session's preferences must hold no copy of the plain password.
        assertFalse(app.getSharedPreferences("UserSession", 0).getAll().containsValue("secret"));
    }

    @Test
    public void oldUserUpdatesPasswordThenLogsIn() throws Exception {
        server.passwords.put("bob", "old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A password that differs from the stored one makes the login screen start the update
        // screen, carrying the isOldUser flag.
        enter(login, "bob", "new", R.id.btnLogin);
        Intent update = nextStarted();
        assertTrue(update.getBooleanExtra("isOldUser", false));

        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, update).setup().get();
        // On the update screen the login ID can't be edited and the button reads UPDATE.
        assertFalse(activity.findViewById(R.id.etlogin).isFocusable());
        Button button = activity.findViewById(R.id.btnRegister);
        assertEquals("UPDATE", button.getText().toString());
        button.performClick();
        dialogSaying("Password Updated Successfully");
        assertTrue(session.isLoggedIn());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging in with the new password now reaches the dashboard, which shows that the update
        // changed the server's password.
        enter(again, "bob", "new", R.id.btnLogin);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
