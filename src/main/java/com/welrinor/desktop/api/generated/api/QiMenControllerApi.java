package com.welrinor.desktop.api.generated.api;

import com.welrinor.desktop.api.generated.ApiCallback;
import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.model.QiMenCalculateRequest;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Call builders for the 奇门遁甲 endpoints. Each is a POST with the request object as its JSON body;
 * the caller runs the Call through ApiClient.execute.
 */
public class QiMenControllerApi {
    private final ApiClient localVarApiClient;

    public QiMenControllerApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    public Call calculateQiMenCall(final QiMenCalculateRequest qiMenCalculateRequest, final ApiCallback _callback) {
        return postCall("/api/v1/qimen/calculate", qiMenCalculateRequest, _callback);
    }

    @SuppressWarnings("rawtypes")
    private Call postCall(String localVarPath, Object localVarPostBody, ApiCallback _callback) {
        Map<String, String> localVarHeaderParams = Map.of("Accept", "application/json", "Content-Type", "application/json");
        return localVarApiClient.buildCall(null, localVarPath, "POST", List.of(), List.of(), localVarPostBody,
                localVarHeaderParams, Map.of(), Map.of(), new String[] {"ApiKeyAuth"}, _callback);
    }
}
