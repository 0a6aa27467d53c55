/*
 * Builds unsent OkHttp Calls for four star-chart operations, routing each path and request object
 * through postCall. The helper has the injected ApiClient build a JSON POST that names the
 * ApiKeyAuth scheme.
 */
package com.welrinor.desktop.api.generated.api;

import com.welrinor.desktop.api.generated.ApiCallback;
import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.model.MajorCycleRequest;
import com.welrinor.desktop.api.generated.model.MonthCycleRequest;
import com.welrinor.desktop.api.generated.model.YearCycleRequest;
import com.welrinor.desktop.api.generated.model.ZiWeiCalculateRequest;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Call builders for the 紫微斗数 endpoints. Each is a POST with the request object as its JSON body;
 * the caller runs the Call through ApiClient.execute.
 */
public class ZiWeiControllerApi {
    /**
     * All four builders share this client, so its base path applies to every endpoint here.
     */
    private final ApiClient localVarApiClient;

    public ZiWeiControllerApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    public Call calculateZiWeiCall(final ZiWeiCalculateRequest ziWeiCalculateRequest, final ApiCallback _callback) {
        return postCall("/api/v1/ziwei/calculate", ziWeiCalculateRequest, _callback);
    }

    /**
     * MajorCycleRequest adds the stem, branch and start age of one major cycle to the birth
     * fields.
     */
    public Call calculateMajorCycleCall(final MajorCycleRequest majorCycleRequest, final ApiCallback _callback) {
        return postCall("/api/v1/ziwei/calculateMajorCycle", majorCycleRequest, _callback);
    }

    /**
     * YearCycleRequest extends MajorCycleRequest, so the year-cycle body also carries the
     * major-cycle fields.
     */
    public Call calculateYearCycleCall(final YearCycleRequest yearCycleRequest, final ApiCallback _callback) {
        return postCall("/api/v1/ziwei/calculateYearCycle", yearCycleRequest, _callback);
    }

    /**
     * MonthCycleRequest extends YearCycleRequest, so its body carries the birth, major-cycle and
     * year-cycle fields plus monthIndex.
     */
    public Call calculateMonthCycleCall(final MonthCycleRequest monthCycleRequest, final ApiCallback _callback) {
        return postCall("/api/v1/ziwei/calculateMonthCycle", monthCycleRequest, _callback);
    }

    @SuppressWarnings("rawtypes")
    private Call postCall(String localVarPath, Object localVarPostBody, ApiCallback _callback) {
        // Map.of is immutable and rejects duplicate keys.
        Map<String, String> localVarHeaderParams = Map.of("Accept", "application/json", "Content-Type", "application/json");
        // Query lists and the remaining maps are empty because inputs go only in the body.
        return localVarApiClient.buildCall(null, localVarPath, "POST", List.of(), List.of(), localVarPostBody,
                localVarHeaderParams, Map.of(), Map.of(), new String[] {"ApiKeyAuth"}, _callback);
    }
}
