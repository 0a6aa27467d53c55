package com.welrinor.desktop.api.generated;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds and runs the Calls of the *ControllerApi classes on one OkHttpClient. Request bodies are
 * serialised with Gson, which leaves null fields out, so only the fields a caller set are sent.
 */
public class ApiClient {
    private final OkHttpClient httpClient;
    private final Gson gson = new Gson();
    private String basePath;

    /**
     * The given client is used as is, so its interceptors, authenticator and pins apply to every
     * Call built here.
     */
    public ApiClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /** Prefers a JSON type; otherwise all offered types are accepted. */
    public String selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) return null;
        for (String accept : accepts) {
            if (isJsonMime(accept)) return accept;
        }
        return String.join(",", accepts);
    }

    /** Null when the operation sends no body, so no Content-Type header is added. */
    public String selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) return null;
        for (String contentType : contentTypes) {
            if (isJsonMime(contentType)) return contentType;
        }
        return contentTypes[0];
    }

    public String escapeString(String str) {
        return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A null value gives no query parameter at all. */
    public List<Pair> parameterToPair(String name, Object value) {
        if (name == null || name.isEmpty() || value == null) return Collections.emptyList();
        List<Pair> params = new ArrayList<>();
        params.add(new Pair(name, String.valueOf(value)));
        return params;
    }

    /**
     * baseUrl is null unless the operation has its own base URL, and then the client's base path
     * is used. Auth is left to the OkHttpClient's interceptor, so authNames is not read. Cookie and
     * form parameters are never filled by the operations and are not sent.
     */
    public Call buildCall(String baseUrl, String path, String method, List<Pair> queryParams,
                          List<Pair> collectionQueryParams, Object body, Map<String, String> headerParams,
                          Map<String, String> cookieParams, Map<String, Object> formParams,
                          String[] authNames, ApiCallback callback) {
        StringBuilder url = new StringBuilder(baseUrl != null ? baseUrl : basePath).append(path);
        List<Pair> allQueryParams = new ArrayList<>(queryParams);
        allQueryParams.addAll(collectionQueryParams);
        for (int i = 0; i < allQueryParams.size(); i++) {
            Pair param = allQueryParams.get(i);
            url.append(i == 0 ? '?' : '&').append(escapeString(param.getName()))
                    .append('=').append(escapeString(param.getValue()));
        }

        Request.Builder builder = new Request.Builder().url(url.toString());
        headerParams.forEach(builder::header);

        // OkHttp needs a body for POST and PUT even when the operation sends none.
        RequestBody requestBody = null;
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            String contentType = headerParams.get("Content-Type");
            MediaType mediaType = MediaType.parse(contentType != null ? contentType : "application/json");
            if (body != null) {
                requestBody = RequestBody.create(gson.toJson(body), mediaType);
            } else if (!"DELETE".equals(method)) {
                requestBody = RequestBody.create("", mediaType);
            }
        }
        builder.method(method, requestBody);
        return httpClient.newCall(builder.build());
    }

    /**
     * For String.class the data is the raw body text; other types are parsed with Gson. A non-2xx
     * status throws ApiException with the status and the body; an IO failure throws it with status 0.
     */
    public <T> ApiResponse<T> execute(Call call, Type returnType) {
        try (Response response = call.execute()) {
            return new ApiResponse<>(handleResponse(response, returnType));
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    public <T> void executeAsync(Call call, Type returnType, ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new ApiException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try (response) {
                    result = handleResponse(response, returnType);
                } catch (ApiException e) {
                    callback.onFailure(e);
                    return;
                } catch (JsonParseException e) {
                    callback.onFailure(new ApiException(new IOException(e)));
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T handleResponse(Response response, Type returnType) {
        String body;
        try {
            body = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), body);
        }
        if (returnType == null) return null;
        if (returnType == String.class) return (T) body;
        return body.isEmpty() ? null : gson.fromJson(body, returnType);
    }

    private static boolean isJsonMime(String mime) {
        return mime != null && mime.toLowerCase().contains("json");
    }
}
