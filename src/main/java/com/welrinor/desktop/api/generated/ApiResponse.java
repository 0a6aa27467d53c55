package com.welrinor.desktop.api.generated;

/** A 2xx reply, its body converted to the type the operation asked for. */
public class ApiResponse<T> {
    private final T data;

    public ApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
