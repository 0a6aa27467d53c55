package com.welrinor.desktop.api.generated;

/**
 * Unchecked, because the operations and DesktopApiGateway's call builders declare no exceptions.
 * code is the HTTP status (0 when no response came back) and responseBody the body of a non-2xx
 * reply, which the gateway searches for TokenInvalid.
 */
public class ApiException extends RuntimeException {
    private final int code;
    private final String responseBody;

    public ApiException(String message) {
        super(message);
        this.code = 0;
        this.responseBody = null;
    }

    public ApiException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
        this.responseBody = null;
    }

    public ApiException(int code, String responseBody) {
        // The message carries the status only; callers append the body themselves.
        super("HTTP " + code);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
