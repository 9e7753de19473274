/*
 * Keeps the login state and a queue of offline QR records in the private UserSession preferences
 * file. loginUser marks the user as logged in, and getUserDetails reads the stored ID back only
 * while that flag is set. The offline list is stored as one Gson JSON string: addSingleOfflineQr
 * reads it, appends a record and rewrites it, and deleteOfflineQr clears it.
 */
package com.quadevio.kerja;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadevio.kerja.Services.OfflineQr;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SessionHandler {
    public static final String BASE_URL = "https://api-host.example";
    //Shared Preferences
    private final SharedPreferences mPreferences;

    //Editor for Shared preferences
    private final SharedPreferences.Editor mEditor;

    //Shared Preference file name
    private static final String PREF_NAME = "UserSession";

    //All Shared Preferences Keys
    private static final String KEY_IS_LOGED_IN = "is_loged_in";
    private static final String KEY_login = "login_";
    private static final String KEY_PASSWORD = "dari";
    private static final String KEY_EMPTY = "";
    private static final String KEY_OFFLINE_QR = "offline_qr_list";
    static String DOOR_IN_OUT_STATUS = "SCAN";

    /**
     * One editor is created per instance and reused by every write; each write method commits
     * synchronously.
     */
    public SessionHandler(Context mContext) {
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * The password key is removed rather than stored, so getUserDetails then returns an empty
     * password.
     */
    public void loginUser(String login, String password) {
        mEditor.putString(KEY_login, login);
        mEditor.remove(KEY_PASSWORD);
        mEditor.putBoolean(KEY_IS_LOGED_IN, true);
        mEditor.commit();
    }

    public boolean isLoggedIn() {
        return mPreferences.getBoolean(KEY_IS_LOGED_IN, false);
    }

    public User getUserDetails() {
        if (!isLoggedIn()) {
            return null;
        }
        User user = new User();
        user.setlogin(mPreferences.getString(KEY_login, KEY_EMPTY));
        user.setPassword(mPreferences.getString(KEY_PASSWORD, KEY_EMPTY));

        return user;
    }

    /**
     * Replaces the whole stored list; an empty list is stored as [] and comes back as an empty
     * list, not null.
     */
    public void saveOfflineData(List<OfflineQr> offlineQrList) {
        Gson gson = new Gson();
        String json = gson.toJson(offlineQrList);
        mEditor.putString(KEY_OFFLINE_QR, json);
        mEditor.commit();
    }

    /**
     * Returns null when nothing is stored or after deleteOfflineQr, so callers must handle null.
     */
    public List<OfflineQr> getOfflineQrList() {
        String prefs =  mPreferences.getString(KEY_OFFLINE_QR, "");
        if (prefs.isEmpty()) {
            Log.d("TEST0","Pref is empty");
            return null;
        } else {
            Log.d("TEST1",prefs);
            Type type = new TypeToken<List<OfflineQr>>(){}.getType();
            Gson gson = new Gson();
            return gson.fromJson(prefs, type);
        }
    }

    /**
     * Each call reads, deserialises and rewrites the whole list, so its cost grows with the list
     * size.
     */
    public void addSingleOfflineQr(OfflineQr offlineQr){
        List<OfflineQr> offlineQrList = getOfflineQrList();
        if(offlineQrList == null)
            offlineQrList = new ArrayList<>();
        offlineQrList.add(offlineQr);
        saveOfflineData(offlineQrList);
    }

    public void deleteOfflineQr() {
        Log.d("TEST","Offline QR Flushed");
        mEditor.remove(KEY_OFFLINE_QR);
        mEditor.commit();
    }
}
