/*
 * Camera screen that decodes one QR code and reports it for the action in the shared
 * DOOR_IN_OUT_STATUS. On a decode it checks connectivity. When online, it POSTs the code, login
 * and action with Volley behind a progress dialog; status 0 leads to a confirm dialog and then
 * QRResult, and any other status shows the server's message. When offline, or on any Volley error,
 * a confirm dialog saves an OfflineQr in the session, which DashboardActivity uploads later. The
 * camera preview starts in onResume and is released in onPause.
 */
package com.quadevio.kerja;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadevio.kerja.Services.InternetCheck;
import com.quadevio.kerja.Services.OfflineQr;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanner extends AppCompatActivity {

    /**
     * Created in onCreate; its preview is started and released by onResume and onPause.
     */
    private CodeScanner mCodeScanner;
    /**
     * Shown by displayLoader and dismissed in both the success and the error listener of
     * sendQrCode.
     */
    private ProgressDialog pDialog;
    Button btnCancel;

    private static final String KEY_STATUS = "status";

    private static final String KEY_MESSAGE = "message";

    SessionHandler session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        setTitle("Scanning ......");
        CodeScannerView scannerView = findViewById(R.id.scanner_view);

        session = new SessionHandler(getApplicationContext());

        mCodeScanner = new CodeScanner(this, scannerView);

        btnCancel = findViewById(R.id.btnCancel);

        pDialog = new ProgressDialog(this);

        TextView textViewTitle = findViewById(R.id.textviewTitle);
        TextView textViewDetails = findViewById(R.id.textviewDetails);

        btnCancel.setOnClickListener(v -> finish());

        // DOOR_IN_OUT_STATUS is set by the screen that starts this one; the dashboard's scan card
        // sets it to "SCAN".
        textViewTitle.setText("- ACTION -\n" + SessionHandler.DOOR_IN_OUT_STATUS);

        // Taken when the screen opens, not when a code is decoded; its pattern has a "|" between
        // date and time, unlike the stored timestamps.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy-MM-dd | HH:mm:ss").format(Calendar.getInstance().getTime());

        String textStatusDetails = "ID:" + session.getUserDetails().getlogin() + "\n" + SessionHandler.DOOR_IN_OUT_STATUS + "\n" + timeStamp;

        textViewDetails.setText(textStatusDetails);


        // Send online, or keep the scan for a later upload when there is no connection
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> new InternetCheck(internet -> {
            // A null result from InternetCheck counts as offline.
            if (internet != null && internet) {
                sendQrCode(result.getText(), session.getUserDetails().getlogin(), SessionHandler.DOOR_IN_OUT_STATUS);
            } else {
                Toast.makeText(getApplicationContext(), "Internet Disconnected", Toast.LENGTH_LONG).show();
                // Time of the decode, stored with the offline record in "yyyy-MM-dd HH:mm:ss"
                // form.
                @SuppressLint("SimpleDateFormat") String timeStamp1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                showMessageOKCancel("-SUCCESSFUL SCAN-\n" + "make sure you have internet access soon.\n\n Login-ID: " + session.getUserDetails().getlogin() + "\n Time: " + timeStamp1, (dialog, which) -> {
                    // The record is saved only when OK is pressed; the dialog has no other button
                    // and can't be cancelled, so OK is the way out.
                    session.addSingleOfflineQr(new OfflineQr(result.getText(), session.getUserDetails().getlogin(), SessionHandler.DOOR_IN_OUT_STATUS, timeStamp1));
                    finish();
                });
            }
        })));


        // Tapping the view starts the camera preview again, for example to retry after a decode.
        scannerView.setOnClickListener(view -> {
            mCodeScanner.startPreview();
            Toast.makeText(QRScanner.this, "Start Preview Method", Toast.LENGTH_SHORT).show();
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        // Frees the camera while the screen is not in front; onResume starts the preview again.
        mCodeScanner.releaseResources();
        super.onPause();
    }


    /**
     * Builds a JSON body with the keys qr_code, login_ and in_out. A JSONException is only
     * printed, and the request is still sent with whatever keys were added.
     */
    private void sendQrCode(final String qr_code, final String login_, final String in_out) {

        displayLoader();

        JSONObject request = new JSONObject();

        try {
            String KEY_QRCODE = "qr_code";
            request.put(KEY_QRCODE, qr_code);

            String KEY_login = "login_";
            request.put(KEY_login, login_);

            String KEY_IN_OUT = "in_out";
            request.put(KEY_IN_OUT, in_out);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String qr_code_url = "https://jobportal.example/_server-api/kerjaqr_code.php";


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, qr_code_url, request,
                        response -> {
                            pDialog.dismiss();
                            try {
                                Log.d("TEST1", response.toString());
                                // Status 0 is success; the scan is then neither stored offline nor
                                // retried.
                                if (response.getInt(KEY_STATUS) == 0) {
                                    System.out.println("qr:" + request);
                                    @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                                    showMessageOKCancel("-SUCCESSFUL SCAN-\n\n PhoneID: " + session.getUserDetails().getlogin() + "\n Time: " + timeStamp, (dialog, which) -> {
                                        // Passes the scanned code to QRResult and finishes, so
                                        // Back doesn't return to the scanner.
                                        startActivity(new Intent(QRScanner.this, QRResult.class).putExtra("qr_result", qr_code));
                                        finish();
                                    });
                                } else {
                                    // A non-zero status shows the server's message; nothing is
                                    // stored, and the screen stays open.
                                    Toast.makeText(getApplicationContext(), response.getString(KEY_MESSAGE),  Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("TEST2", "Issue-" + e.getMessage());
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }, error -> {
                    // Any Volley error, such as a timeout or an HTTP error, is handled like the
                    // offline path: the scan is stored for a later upload with the values that
                    // were sent.
                    pDialog.dismiss();
                    Log.d("TEST3", "Issue-" + error.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    showMessageOKCancel("-SUCCESSFUL SCAN-\n" + "make sure you have internet access soon.\n\n Login-ID: " + session.getUserDetails().getlogin() + "\n XTime: " + timeStamp, (dialog, which) -> {
                        session.addSingleOfflineQr(new OfflineQr(qr_code, login_, in_out, timeStamp));
                        finish();
                    });
                });

        // Queued on the shared request queue; the listeners run after the reply arrives, while the
        // progress dialog blocks input.
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void displayLoader() {
        pDialog.setMessage("Sending QR Code to Server.. Please wait...");
        pDialog.setIndeterminate(false);
        // Not cancellable, so the user can't dismiss it while the request is still pending.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Has only an OK button and can't be dismissed by Back or an outside tap, so okListener always
     * runs to close it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(QRScanner.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .create()
                .show();
    }


}
