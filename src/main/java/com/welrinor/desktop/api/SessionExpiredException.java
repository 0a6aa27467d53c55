package com.welrinor.desktop.api;

/**
 * 登录已过期（服务端 401 TokenInvalid）。
 *
 * <p>Unchecked: the gateway throws it, after the session-expired callback, from methods that declare
 * nothing, and the views catch it to stay silent.</p>
 */
public class SessionExpiredException extends RuntimeException {

    public SessionExpiredException(String message) {
        super(message);
    }
}
