/*
 * Builds unsent OkHttp Calls for three life-hexagram operations, each through the shared postCall
 * helper. The helper has the injected ApiClient build a JSON POST that names the ApiKeyAuth
 * scheme.
 */
package com.welrinor.desktop.api.generated.api;

import com.welrinor.desktop.api.generated.ApiCallback;
import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.model.LifeGuaCalculateRequest;
import com.welrinor.desktop.api.generated.model.LiuNianRequest;
import com.welrinor.desktop.api.generated.model.LiuYueRequest;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Call builders for the 生命卦 endpoints. Each is a POST with the request object as its JSON body;
 * the caller runs the Call through ApiClient.execute.
 */
public class LifeGuaControllerApi {
    /**
     * This single client builds every Call here, so its base path decides where all three
     * endpoints go.
     */
    private final ApiClient localVarApiClient;

    public LifeGuaControllerApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    public Call calculateLifeGuaCall(final LifeGuaCalculateRequest lifeGuaCalculateRequest, final ApiCallback _callback) {
        return postCall("/api/v1/lifegua/calculate", lifeGuaCalculateRequest, _callback);
    }

    public Call calculateLiuNianCall(final LiuNianRequest liuNianRequest, final ApiCallback _callback) {
        return postCall("/api/v1/lifegua/calculateLiuNian", liuNianRequest, _callback);
    }

    /**
     * LiuYueRequest extends LiuNianRequest, so this body carries targetYear and correctedPillars
     * as well as targetMonth and the birth fields.
     */
    public Call calculateLiuYueCall(final LiuYueRequest liuYueRequest, final ApiCallback _callback) {
        return postCall("/api/v1/lifegua/calculateLiuYue", liuYueRequest, _callback);
    }

    @SuppressWarnings("rawtypes")
    private Call postCall(String localVarPath, Object localVarPostBody, ApiCallback _callback) {
        // Map.of is immutable and refuses duplicate keys.
        Map<String, String> localVarHeaderParams = Map.of("Accept", "application/json", "Content-Type", "application/json");
        // Query lists and the remaining maps stay empty, since the request object carries all
        // inputs in the body.
        return localVarApiClient.buildCall(null, localVarPath, "POST", List.of(), List.of(), localVarPostBody,
                localVarHeaderParams, Map.of(), Map.of(), new String[] {"ApiKeyAuth"}, _callback);
    }
}
