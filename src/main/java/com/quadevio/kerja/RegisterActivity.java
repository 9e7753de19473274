/*
 * Collects a login ID and password, then posts them as JSON to a server endpoint to register a new
 * account or, when started with extras, to update an existing one. onCreate picks the mode: with
 * extras it prefills and locks both fields; without, it asks for SMS and phone permissions and,
 * once they are held, fills the login field from the SIM through setlogin. The submit button trims
 * both fields, runs validateInputs, then calls registerUser or updateUser. Each of those shows a
 * blocking progress dialog, queues a Volley request and, on a status of 0, stores the session
 * through SessionHandler before opening the dashboard.
 */
package com.quadevio.kerja;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private EditText etlogin;
    private EditText etPassword;
    private ProgressDialog pDialog;
    private SessionHandler session;
    /**
     * True only when the extras carry isOldUser as true; it makes the submit button call
     * updateUser instead of registerUser.
     */
    private boolean isOldUserResetPass;

    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    /**
     * JSON field names sent to the server; the same strings are read as intent extras in onCreate
     * and used as preference keys by SessionHandler.
     */
    private static final String KEY_login = "login_";
    private static final String KEY_PASSWORD = "dari";

    private static final String KEY_EMPTY = "";

    /**
     * Set from the trimmed fields on each submit click and read later by the response callbacks
     * when they store the session.
     */
    private String login_;
    private String password;
    /**
     * Order matters: onRequestPermissionsResult decides from grantResults[0], which is the
     * READ_SMS entry because results follow the requested order.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE};
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_ALL = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionHandler(getApplicationContext());

        setContentView(R.layout.activity_register);
        etlogin = findViewById(R.id.etlogin);
        etPassword = findViewById(R.id.etdari);

        TextView textView = findViewById(R.id.textView);
        Button pushloginbutton =  findViewById(R.id.btnloginbutton);
        Button pushRegister = findViewById(R.id.btnRegister);

        Bundle extras = getIntent().getExtras();
        isOldUserResetPass = false;
        // Any non-null extras bundle locks the fields, even one without these keys: missing
        // strings leave the fields empty, and without isOldUser the submit still calls
        // registerUser.
        if (extras != null) {
            String loginResetPass = extras.getString("login_");
            String passwordResetPass = extras.getString("dari");
            isOldUserResetPass = extras.getBoolean("isOldUser", false);
            etlogin.setText(loginResetPass);
            etPassword.setText(passwordResetPass);
            // Removing focus and setting TYPE_NULL together keep the prefilled values from being
            // edited or opening the keyboard.
            etlogin.setFocusable(false);
            etPassword.setFocusable(false);
            etlogin.setInputType(InputType.TYPE_NULL);
            etPassword.setInputType(InputType.TYPE_NULL);
            pushRegister.setText("UPDATE");
            textView.setText("UPDATE LOGIN-ID");
        } else {
            // Without extras the login field is filled from the phone: setlogin runs now if all
            // three permissions are held, otherwise only after the user grants them.
            if(!hasPermissions(this, PERMISSIONS)){
                requestPermission();
            } else {
                setlogin();
            }
        }

        pushloginbutton.setOnClickListener(v -> {
            // On pressing pushloginbutton
            // Start Login Activity
            Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
            startActivity(i);
            // finish removes this screen so pressing back from the login screen does not return
            // here.
            finish();
        });

        pushRegister.setOnClickListener(v -> {
            // On pressing Signup button
            login_ = etlogin.getText().toString().trim();
            password = etPassword.getText().toString().trim();


            // Because the text was trimmed first, a field holding only spaces fails validation
            // here.
            if (validateInputs()) {
                if(!isOldUserResetPass)
                    registerUser();
                else
                    updateUser();
            }
        });
    }

    /**
     * Displays loading pDialog
     */
    private void displayLoader(String displayMsg) {
        // A new dialog is made on every call and kept in pDialog so the response and error
        // callbacks can dismiss it; setCancelable(false) blocks the user until one of them runs.
        pDialog = new ProgressDialog(RegisterActivity.this);
        pDialog.setMessage(displayMsg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }


    /**
     * With cancelable false the dialog can only close through one of its buttons; a null listener
     * makes that button just close it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .setCancelable(cancelable)
                .create()
                .show();
    }

    /**
     * Sends the registration request
     * */

    private void registerUser() {
        displayLoader("Signing Up.. Please wait...");
        // A JSONException from put is only logged, so the request is still sent with whatever
        // fields were added before it.
        JSONObject request = new JSONObject();
        try {
            //Populate the request parameters
            request.put(KEY_login, login_);
            request.put(KEY_PASSWORD, password);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String register_url = SessionHandler.BASE_URL + "/_server-api/kerjaregister.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, register_url, request,
                response -> {
                    pDialog.dismiss();
                    try {
                        // Status 0 is success, 1 is shown as an error on the login field, and any
                        // other value shows the server message as a toast; a missing status or
                        // message throws JSONException, which is logged after the dialog is
                        // already dismissed.
                        if (response.getInt(KEY_STATUS) == 0) {
                            //Set the user session
                            session.loginUser(login_, password);
                            //Launch User Dashboard
                                showMessageOKCancel(response.getString(KEY_MESSAGE),
                                        (dialog, which) -> {
                                            // OK and Cancel both open the dashboard, so once
                                            // registration succeeds the user always leaves this
                                            // screen.
                                            Intent i = new Intent(RegisterActivity.this, DashboardActivity.class);
                                            startActivity(i);
                                            finish();
                                        },
                                        (dialog, which) -> {
                                            Intent i = new Intent(RegisterActivity.this, DashboardActivity.class);
                                            startActivity(i);
                                            finish();
                                        },
                                        false);
                        } else if (response.getInt(KEY_STATUS) == 1) {
                            etlogin.setError(response.getString(KEY_MESSAGE));
                            etlogin.requestFocus();
                        } else {
                            //Display the error message from the server
                            Toast.makeText(getApplicationContext(),
                                    response.getString(KEY_MESSAGE), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                    // String.valueOf turns a null error message into the text null for the log.
                    Log.d("TESTReg", String.valueOf(error.getMessage()));
                });
        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same flow as registerUser against the update endpoint, except that success shows a fixed
     * message and status 1 shows a fixed duplicate-ID error instead of the server's text.
     */
    private void updateUser() {
        displayLoader("Please wait...");
        JSONObject request = new JSONObject();
        try {
            //Populate the request parameters
            request.put(KEY_login, login_);
            request.put(KEY_PASSWORD, password);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String reset_url = SessionHandler.BASE_URL + "/_server-api/kerjaupdate.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, reset_url, request,
                response -> {
                    pDialog.dismiss();
                    try {
                        if (response.getInt(KEY_STATUS) == 0) {
                            //Set the user session
                            session.loginUser(login_, password);
                            //Launch User Dashboard
                                showMessageOKCancel("Password Updated Successfully",
                                        (dialog, which) -> {
                                            Intent i = new Intent(RegisterActivity.this, DashboardActivity.class);
                                            startActivity(i);
                                            finish();
                                        },
                                        (dialog, which) -> {
                                            Intent i = new Intent(RegisterActivity.this, DashboardActivity.class);
                                            startActivity(i);
                                            finish();
                                        },
                                        false);
                        } else if (response.getInt(KEY_STATUS) == 1) {
                            etlogin.setError("LoginID exists already!");
                            etlogin.requestFocus();
                        } else {
                            //Display the error message from the server
                            Toast.makeText(getApplicationContext(),
                                    response.getString(KEY_MESSAGE), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                });
        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Validates inputs and shows error if any
     * */
    private boolean validateInputs() {
        // The login is checked first, so at most one error shows at a time and focus goes to the
        // first empty field.
        if (KEY_EMPTY.equals(login_)) {
            etlogin.setError("Login-ID cannot be empty");
            etlogin.requestFocus();
            return false;
        }

        if (KEY_EMPTY.equals(password)) {
            etPassword.setError("Password cannot be empty");
            etPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Checks the same three permissions as PERMISSIONS one by one; used only to decide whether a
     * denial gets an explanation dialog.
     */
    private boolean checkPermissionsForReadSimCardSerial() {
        int resultSMS = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        int resultPhone = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
        int resultState = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return resultSMS == PackageManager.PERMISSION_GRANTED &&
                resultPhone == PackageManager.PERMISSION_GRANTED &&
                resultState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * list skips the loop and returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL:{
                // An empty grantResults counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(),"Permission Granted", Toast.LENGTH_LONG).show();
                    //Fill in the login ID from the SIM card
                    setlogin();

                } else {
                    Toast.makeText(getApplicationContext(),"Permission Denied", Toast.LENGTH_LONG).show();
                    // On API 23 and above, if any of the three is still missing, the user gets a
                    // cancelable dialog whose OK repeats the request and whose Cancel only closes
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkPermissionsForReadSimCardSerial()) {
                            showMessageOKCancel("You need to allow access permissions",
                                    (dialog, which) -> requestPermission(),
                                    null,
                                    true);
                        }
                    }
                }
                break;
            }
        }
    }

    private void requestPermission(){
        ActivityCompat.requestPermissions(this,PERMISSIONS,PERMISSION_ALL);
    }

    public void setlogin(){
        try {
            // The outer catch covers failures beyond the serial call, such as a SecurityException
            // from getLine1Number.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String simSerialNumber = null;
            try {
                // Catching SecurityException here still lets the phone number be tried when the
                // serial is refused.
                simSerialNumber = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                Log.d("TEST-EX", e.getCause() + ":" + e.getMessage());
            }
            if(simSerialNumber!=null)
                if(!simSerialNumber.equals(""))
                    etlogin.setText(simSerialNumber);
            // Read after the serial, so a non-empty phone number replaces it in the login field;
            // if both are null or empty the field keeps its text.
            String simNumber = telephonyManager.getLine1Number();
            if(simNumber!=null)
                if(!simNumber.equals(""))
                    etlogin.setText(simNumber);

        }catch (Exception e){
            Log.d("TEST-EX", e.getCause() + ":"+e.getMessage());
        }
    }
}
