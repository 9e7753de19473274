/*
 * Lazily builds one shared Retrofit service for the server API under SessionHandler.BASE_URL. The
 * service has two POST calls, one that uploads the list of stored offline QR scans and one that
 * logs in, and both return the raw reply body as a String.
 */
package com.quadevio.kerja.Services;

import android.os.Handler;
import android.os.Looper;

import com.quadevio.kerja.SessionHandler;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class Api {

    public interface Service {
        @POST("_server-api/kerjaoffline_qr.php")
        Call<String> sendOfflineQrList(@Body List<OfflineQr> offlineQrList);

        @POST("_server-api/kerjalogin.php")
        Call<String> login(@Body login login);
    }

    private static Service service;

    /**
     * The scalars converter is registered first, so String replies are read as plain text, while
     * list and login request bodies fall through to Gson. The base URL gets a trailing slash
     * because Retrofit requires one. Callbacks are posted to the main looper so that they can
     * update views.
     */
    public static synchronized Service getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(SessionHandler.BASE_URL + "/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(Service.class);
        }
        return service;
    }
}
