package com.welrinor.desktop.api.generated;

/** Receives the outcome of ApiClient.executeAsync on an OkHttp thread. */
public interface ApiCallback<T> {
    void onFailure(ApiException e);

    void onSuccess(T result);
}
