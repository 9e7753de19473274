/*
 * Shows the QR code passed in the "qr_result" extra next to the trimmed login of the stored
 * session user.
 */
package com.quadevio.kerja;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class QRResult extends AppCompatActivity {

    SessionHandler sessionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrresult);
        setTitle("QR Scanning Result");
        sessionHandler = new SessionHandler(getApplicationContext());
        TextView textViewQRCode = findViewById(R.id.txtQRCode);
        TextView textViewlogin = findViewById(R.id.txtlogin);
        Bundle extras = getIntent().getExtras();
        // Without extras, neither text view is set and both keep their layout defaults.
        if (extras != null) {
            String qr_result = extras.getString("qr_result");
            textViewQRCode.setText(qr_result);
            User user = sessionHandler.getUserDetails();
            textViewlogin.setText(user.getlogin().trim());
        }
    }
}
