/*
 * Main dashboard screen for the job app, with cards that open web pages, a QR scanner, a chat link
 * and a share sheet. On creation it updates the security provider, creates the session, tries to
 * upload stored offline QR scans, and then wires each card's click handler. Most cards need a
 * logged-in session: if logged in, they open a login-specific URL in CustomWebView, and if not,
 * they show a toast and open RegisterActivity. The scan card also passes through a
 * camera-permission check before starting QRScanner. Offline scans are sent only after
 * InternetCheck reports a connection, and they are deleted locally only when the server replies
 * with status 0.
 */
package com.quadevio.kerja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadevio.kerja.Services.Api;
import com.quadevio.kerja.Services.InternetCheck;
import com.quadevio.kerja.Services.OfflineQr;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.CAMERA;

public class DashboardActivity extends AppCompatActivity  {

    private final String webSiteUrl = "http://jobportal.example";
    /**
     * JSON keys read from the server reply in sendOfflineQrList; a status of 0 there means the
     * upload succeeded.
     */
    private final String KEY_STATUS = "status";
    private final String KEY_MESSAGE = "message";

    private SessionHandler session;


    /**
     * URL prefix ending in the var_login query parameter; the user's login is appended, so a login
     * "abc" gives ".../?var_login=abc".
     */
    private final String mydetail = "https://jobportal.example/form_apps_kerjadetail/?var_login=";
    private final String myapplyingUrl = "https://jobportal.example/job_trans_cari/?var_login=";

    private final String myMatchingUrl = "https://jobportal.example/grid_jobs_trans_4cari/?var_login=";

    /**
     * Text sent as EXTRA_TEXT by the share card, with shareSubject as EXTRA_SUBJECT.
     */
    private final String shareBody = "Cari-Kerja Apps ni berkesan, download http://jobportal.example/download_enduser/carikerja.apk";

    private final String shareSubject = "Cari-Kerja Apps, Try tak rugi";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Update the security provider if needed
        try {
            // May block while it updates the provider; on failure the error is only logged and
            // onCreate goes on, so the dashboard still loads.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            Log.d("SSL", String.valueOf(e.getMessage()));
        }

        // Must run before uploadOfflineQrToServer and before any click handler, since they all
        // read the session.
        session = new SessionHandler(getApplicationContext());

        // Runs on every creation of this activity, so stored scans get another upload attempt each
        // time the dashboard opens.
        uploadOfflineQrToServer();

        ImageView imageViewLogo = findViewById(R.id.imageViewLogo);

        TextView upgradelink = findViewById(R.id.upgradelink);

        CardView cardviewDoorIn = findViewById(R.id.cardviewDoorIn);

        CardView cardviewApply = findViewById(R.id.cardviewapply);

        CardView cardviewScan = findViewById(R.id.cardviewScan);

        CardView cardviewloginkerja = findViewById(R.id.cardviewloginkerja);

        CardView cardviewEmCall = findViewById(R.id.cardviewEmCall);

        CardView cardviewshare = findViewById(R.id.cardviewshare);

        imageViewLogo.setOnClickListener(v -> {
            String url_login_majikan = "http://jobportal.example/login_majikan";
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url_login_majikan));

            // Needed because the intent is started from the application context rather than from
            // this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                getApplicationContext().startActivity(intent);
            } catch (Exception ex) {
                // If the named browser package can't handle the intent, clearing the package lets
                // any app that handles ACTION_VIEW for the URL open it.
                intent.setPackage(null);
                getApplicationContext().startActivity(intent);
            }

        });


        upgradelink.setOnClickListener(v -> {
            String url_upgrade = "http://jobportal.example/kerja.html";

            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url_upgrade));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                getApplicationContext().startActivity(intent);
            } catch (Exception ex) {
                intent.setPackage(null);
                getApplicationContext().startActivity(intent);
            }

        });


        cardviewScan.setOnClickListener(v -> {
            // Set before the login check, so the shared static changes even when the user isn't
            // logged in; QRScanner reads it for its title, its request and its offline record.
            SessionHandler.DOOR_IN_OUT_STATUS = "SCAN";
            if (session.isLoggedIn()) {
                loadQrScanner();

            } else {
                Toast.makeText(DashboardActivity.this, "Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(DashboardActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        cardviewDoorIn.setOnClickListener(v -> {
            if (session.isLoggedIn()) {
                Intent i = new Intent(DashboardActivity.this, CustomWebView.class);
                // getUserDetails() must return a user here, since isLoggedIn() has just passed;
                // the login is appended to the mydetail prefix.
                i.putExtra("url", mydetail + session.getUserDetails().getlogin());
                i.putExtra("activityTitle", "MyDetails");
                startActivity(i);


            } else {
                Toast.makeText(DashboardActivity.this, "Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(DashboardActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        cardviewApply.setOnClickListener(v -> {
            if (session.isLoggedIn()) {
                Intent i = new Intent(DashboardActivity.this, CustomWebView.class);
                i.putExtra("url", myapplyingUrl + session.getUserDetails().getlogin());
                i.putExtra("activityTitle", "My WishList");
                startActivity(i);


            } else {
                Toast.makeText(DashboardActivity.this, "Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(DashboardActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        cardviewloginkerja.setOnClickListener(v -> {
            if (session.isLoggedIn()) {
                Intent i = new Intent(DashboardActivity.this, CustomWebView.class);
                i.putExtra("url", myMatchingUrl + session.getUserDetails().getlogin());
                i.putExtra("activityTitle", "MyMatch");
                startActivity(i);


            } else {
                Toast.makeText(DashboardActivity.this, "Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(DashboardActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        cardviewEmCall.setOnClickListener(v -> {
            if (session.isLoggedIn()) {

                String webSite_main = "https://wa.me/60123456789?text=Whatsapp%20ku...%20I%20want%20more%20info.%20Thanks";
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(webSite_main));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same browser-first, then any-handler fallback as the logo and upgrade links.
                intent.setPackage("com.android.chrome");
                try {
                    getApplicationContext().startActivity(intent);
                } catch (Exception ex) {
                    intent.setPackage(null);
                    getApplicationContext().startActivity(intent);
                }

            } else {
                Toast.makeText(DashboardActivity.this, "Please login or register first", Toast.LENGTH_LONG).show();
                Intent i = new Intent(DashboardActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        cardviewshare.setOnClickListener(v -> {

            // Not gated on login; the chooser lets the user pick any app that accepts plain text.
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);

            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(sharingIntent, "Share via"));

        });


    }



    /**
     * If the camera permission is already granted, it starts QRScanner at once. Otherwise it asks
     * for it, and onRequestPermissionsResult calls this method again after a grant, so the scanner
     * then opens without another tap.
     */
    private void loadQrScanner() {

        if (checkPermission()) {

            Intent i = new Intent(DashboardActivity.this, QRScanner.class);
            startActivity(i);

        } else {

            requestPermission();
        }

    }

    /**
     * Sent with the permission request and matched in onRequestPermissionsResult, so only this
     * request is handled there.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (cameraAccepted) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    loadQrScanner();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();

                    // After a denial on M or later, if the permission is still missing, a dialog
                    // offers to ask again; OK calls requestPermission, and Cancel just closes the
                    // dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(DashboardActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            showMessageOKCancel((dialog, which) -> requestPermission());
                        }
                    }
                }


                break;
        }
    }

    private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(DashboardActivity.this)
                .setMessage("You need to allow access permissions")
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * A null list means nothing is stored, so no connectivity check is made. A null or false
     * result from InternetCheck skips the upload. The list is read again inside the callback, so
     * scans saved in the meantime are included.
     */
    public void uploadOfflineQrToServer() {
        Log.d("TEST2", "Before Deleting:");
        if (session.getOfflineQrList() != null) {
            new InternetCheck(internet -> {
                if (internet != null) {
                    if (internet) {
                        sendOfflineQrList(session.getOfflineQrList());
                    }
                }
            });
        }
    }

    /**
     * Posts the whole list with Retrofit and parses the string body as JSON. Only status 0 deletes
     * the stored scans. A null or malformed body, or a missing key, throws inside the try and is
     * only logged, and then the list stays for the next attempt.
     */
    private void sendOfflineQrList(List<OfflineQr> offlineQrList) {
        Call<String> response = Api.getService().sendOfflineQrList(offlineQrList);
        response.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    Log.d("TEST3", response.body());
                    assert response.body() != null;
                    JsonObject jsonObjectgson = new JsonParser().parse(response.body()).getAsJsonObject();
                    Log.d("TEST3-", jsonObjectgson.get(KEY_MESSAGE).getAsString());
                    if (jsonObjectgson.get(KEY_STATUS).getAsInt() == 0) {
                        Log.d("TEST3-", jsonObjectgson.get(KEY_STATUS).getAsString());
                        session.deleteOfflineQr();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("TEST4", String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure only shows a toast and logs the error; the stored scans stay
                // and are sent again on the next dashboard creation.
                Toast.makeText(DashboardActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("TEST5", String.valueOf(t.getMessage()));
            }
        });
    }
}
