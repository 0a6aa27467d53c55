package com.welrinor.desktop.api;

/**
 * 登录已过期（服务端 401 TokenInvalid）。
 *
 * <p>Unchecked: the gateway throws it, after the session-expired callback, from methods that declare
 * nothing, and the views catch it to stay silent.</p>
 */
public class ApiException2 extends RuntimeException {

    public ApiException2(String message) {
        super(message);
    }
}
