package com.xiaomi.mitv.updateservice.retroapi;

import com.xiaomi.mitv.updateservice.R;
import com.xiaomi.mitv.updateservice.util.AppContext;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceProvider {
    private static String baseUrl;
    private static ApiService apiService;

    /**
     * Built once, for the server that the api_base_url string names unless setBaseUrl said another.
     */
    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl != null ? baseUrl : AppContext.getAppContext().getString(R.string.api_base_url))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    /** Points the service at another server, such as a test's own. */
    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        // Cleared so that the next getApiService builds against the new URL. Services already
        // handed out keep the old one.
        apiService = null;
    }
}
