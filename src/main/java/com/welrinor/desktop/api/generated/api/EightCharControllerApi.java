/*
 * Builds OkHttp Calls for four chart operations without sending them. Each public method passes
 * its endpoint path and request object to the shared postCall helper. That helper has the injected
 * ApiClient build a JSON POST that names the ApiKeyAuth scheme.
 */
package com.welrinor.desktop.api.generated.api;

import com.welrinor.desktop.api.generated.ApiCallback;
import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.model.CorrectFourPillarsRequest;
import com.welrinor.desktop.api.generated.model.EightCharCalculateRequest;
import com.welrinor.desktop.api.generated.model.SearchPillarsRequest;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Call builders for the 八字排盘 endpoints. Each is a POST with the request object as its JSON body;
 * the caller runs the Call through ApiClient.execute.
 */
public class EightCharControllerApi {
    /**
     * Every Call built here comes from this one client, so its base path applies to all four
     * endpoints.
     */
    private final ApiClient localVarApiClient;

    public EightCharControllerApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    public Call calculateEightCharCall(final EightCharCalculateRequest eightCharCalculateRequest, final ApiCallback _callback) {
        return postCall("/api/v1/eightchar/calculate", eightCharCalculateRequest, _callback);
    }

    /**
     * Takes the same request type as calculateEightCharCall; only the path differs.
     */
    public Call calculateWithTrueSolarCall(final EightCharCalculateRequest eightCharCalculateRequest, final ApiCallback _callback) {
        return postCall("/api/v1/eightchar/calculateWithTrueSolar", eightCharCalculateRequest, _callback);
    }

    /**
     * correctFourPillars and searchByFourPillars take their own request types, not BirthRequest
     * subclasses.
     */
    public Call correctFourPillarsCall(final CorrectFourPillarsRequest correctFourPillarsRequest, final ApiCallback _callback) {
        return postCall("/api/v1/eightchar/correctFourPillars", correctFourPillarsRequest, _callback);
    }

    public Call searchByFourPillarsCall(final SearchPillarsRequest searchPillarsRequest, final ApiCallback _callback) {
        return postCall("/api/v1/eightchar/searchByFourPillars", searchPillarsRequest, _callback);
    }

    @SuppressWarnings("rawtypes")
    private Call postCall(String localVarPath, Object localVarPostBody, ApiCallback _callback) {
        // Map.of gives an immutable map and rejects duplicate keys, so any extra header needs a
        // new, distinct key.
        Map<String, String> localVarHeaderParams = Map.of("Accept", "application/json", "Content-Type", "application/json");
        // Both query lists and both remaining maps are empty, because every input travels in the
        // JSON body.
        return localVarApiClient.buildCall(null, localVarPath, "POST", List.of(), List.of(), localVarPostBody,
                localVarHeaderParams, Map.of(), Map.of(), new String[] {"ApiKeyAuth"}, _callback);
    }
}
