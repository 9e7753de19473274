/*
 * Signs a user in: a button click trims both fields, checks that neither is empty, shows a
 * blocking progress dialog and posts the pair through the Api service. The numeric status in the
 * JSON reply picks the next screen. 0 saves the session and opens the dashboard, 1 sends the user
 * to RegisterActivity to set a new password, and any other value shows the server's message. The
 * session handler is built in onCreate, before any click can use it.
 */
package com.quadevio.kerja;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadevio.kerja.Services.Api;
import com.quadevio.kerja.Services.login;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etlogin;
    private EditText etPassword;
    private ProgressDialog pDialog;
    private SessionHandler session;

    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_EMPTY = "";

    /**
     * Set on each click from the trimmed field text, then read by validateInputs and by the
     * response callback.
     */
    private String login_;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionHandler(getApplicationContext());

        setContentView(R.layout.activity_login);
        etlogin = findViewById(R.id.etlogin);
        etPassword = findViewById(R.id.etdari);
        Button pushLogin = findViewById(R.id.btnLogin);

        pushLogin.setOnClickListener(v -> {
            // Trimming makes a field of only spaces count as empty, so " " fails validation.
            login_ = etlogin.getText().toString().trim();
            password = etPassword.getText().toString().trim();
            if (validateInputs()) {
                loginUser();
            }
        });
    }

    /**
     * Displays loading pDialog
     */
    private void displayLoader() {
        // A new dialog is made for each attempt and both callbacks dismiss it; since the user
        // can't cancel it, only the reply ends it.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage("Logging In.. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void loginUser() {
        displayLoader();
        Api.getService().login(new login(login_, password)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pDialog.dismiss();
                try {
                    // A reply that can't be read as a JSON object with a numeric status field
                    // throws here and lands in the catch, which shows the exception message.
                    JsonObject jsonObjectgson = new JsonParser().parse(response.body()).getAsJsonObject();
                    int status = jsonObjectgson.get(KEY_STATUS).getAsInt();
                    if (status == 0) {
                        //Set the user session and launch User Dashboard
                        session.loginUser(login_, password);
                        startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                        // finish takes the login screen off the back stack, so Back from the next
                        // screen doesn't return to it.
                        finish();
                    } else if (status == 1) {
                        //An old user: set the new password through the update screen
                        Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                        // The entered login and password travel under the login_ and dari keys,
                        // together with the isOldUser flag.
                        i.putExtra("login_", login_);
                        i.putExtra("dari", password);
                        i.putExtra("isOldUser", true);
                        startActivity(i);
                        finish();
                    } else {
                        //Display the error message from the server
                        Toast.makeText(getApplicationContext(),
                                jsonObjectgson.get(KEY_MESSAGE).getAsString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Validates inputs and shows error if any
     * */
    private boolean validateInputs() {
        // The fields are checked in order and the first empty one stops the check, so only one
        // error shows at a time; neither value is null here because both come from toString.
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
}
