/*
 * Checks on a background thread whether the server at SessionHandler.BASE_URL answers, then passes
 * true or false to the given Consumer on the main thread. The check starts as soon as an instance
 * is constructed.
 */
package com.quadevio.kerja.Services;

import android.os.AsyncTask;

import com.quadevio.kerja.SessionHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    public interface Consumer {
        void accept(Boolean internet);
    }

    private final Consumer mConsumer;

    public InternetCheck(Consumer consumer) {
        mConsumer = consumer;
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SessionHandler.BASE_URL).openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            // Any HTTP response, even an error status, counts as reachable. Only an IOException,
            // such as a refused connection or a connect or read taking over 1500 ms, gives false.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean internet) {
        mConsumer.accept(internet);
    }
}
