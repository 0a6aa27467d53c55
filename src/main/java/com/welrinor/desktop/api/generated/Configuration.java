package com.welrinor.desktop.api.generated;

import com.welrinor.desktop.api2.ApiConfig;

import okhttp3.OkHttpClient;

/** Holds the client that the no-argument *ControllerApi constructors use. */
public class Configuration {
    private static ApiClient defaultApiClient;

    /** Made on first use, so ApiConfig is read only when an operation needs it. */
    public static synchronized ApiClient getDefaultApiClient() {
        if (defaultApiClient == null) {
            defaultApiClient = new ApiClient(new OkHttpClient()).setBasePath(ApiConfig.getBaseUrl());
        }
        return defaultApiClient;
    }
}
