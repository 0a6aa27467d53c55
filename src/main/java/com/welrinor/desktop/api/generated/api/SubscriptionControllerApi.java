/*
 * Turns each subscription and order endpoint under /api/v1/subscription into Java methods that
 * share one ApiClient. For every operation, an xxxCall method gathers the path, query pairs,
 * Accept and Content-Type headers and body, then hands them to ApiClient.buildCall. A private
 * xxxValidateBeforeCall method first rejects missing required arguments. xxxWithHttpInfo then runs
 * that call synchronously through execute, using a Gson TypeToken for the response model; the
 * plain method returns only its getData(), and xxxAsync passes the same call and the caller's
 * callback to executeAsync. Every operation reads the same instance fields for base URL choice and
 * names the same ApiKeyAuth scheme.
 */
package com.welrinor.desktop.api.generated.api;

import com.google.gson.reflect.TypeToken;
import com.welrinor.desktop.api.generated.ApiCallback;
import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.ApiException;
import com.welrinor.desktop.api.generated.ApiResponse;
import com.welrinor.desktop.api.generated.Configuration;
import com.welrinor.desktop.api.generated.model.ApiResponseListOrder;
import com.welrinor.desktop.api.generated.model.ApiResponseListSubscription;
import com.welrinor.desktop.api.generated.model.ApiResponseListSubscriptionPlan;
import com.welrinor.desktop.api.generated.model.ApiResponseOrder;
import com.welrinor.desktop.api.generated.model.ApiResponsePageResultOrder;
import com.welrinor.desktop.api.generated.model.ApiResponsePageResultSubscription;
import com.welrinor.desktop.api.generated.model.ApiResponseSubscription;
import com.welrinor.desktop.api.generated.model.ApiResponseVoid;
import com.welrinor.desktop.api.generated.model.CreateOrderRequest;
import com.welrinor.desktop.api.generated.model.UpdateOrderStatusRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import okhttp3.Call;

/**
 * Instances keep no per-request state. Every xxxCall method reads the three fields below at the
 * moment it builds a request, so a setter call affects only operations invoked after it.
 */
public class SubscriptionControllerApi {
  /**
   * Receives the assembled parts of every request and runs them. It also picks the Accept and
   * Content-Type values and escapes path segments.
   */
  private ApiClient localVarApiClient;
    /**
     * Read only when an operation's server list has entries and no custom base URL is set; it then
     * indexes that list. It stays 0 unless setHostIndex is called.
     */
    private int localHostIndex;
    /**
     * When non-null, this becomes the base path of every request built afterwards. When null, the
     * server-list branch in each xxxCall method decides the base path.
     */
    private String localCustomBaseUrl;

    /**
     * Takes whatever client Configuration.getDefaultApiClient returns at construction time and
     * stores it like the other constructor.
     */
    public SubscriptionControllerApi() {
    this(Configuration.getDefaultApiClient());
  }

    /**
     * Stores the client without a null check. A null client fails later, with a
     * NullPointerException, at the first selectHeaderAccept call in any operation.
     */
    public SubscriptionControllerApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

    public ApiClient getApiClient() {
    return localVarApiClient;
  }

    /**
     * Takes effect for the next operation invoked, because every method reads localVarApiClient
     * afresh rather than caching it.
     */
    public void setApiClient(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

    public int getHostIndex() {
    return localHostIndex;
  }

    /**
     * Accepts any int without a range check. A value outside a non-empty server list would throw
     * ArrayIndexOutOfBoundsException when a request is built.
     */
    public void setHostIndex(int hostIndex) {
    this.localHostIndex = hostIndex;
  }

    public String getCustomBaseUrl() {
    return localCustomBaseUrl;
  }

    /**
     * Passing null restores the server-list lookup. The string is handed to buildCall exactly as
     * given, with no trimming or slash handling here.
     */
    public void setCustomBaseUrl(String customBaseUrl) {
    this.localCustomBaseUrl = customBaseUrl;
  }

    /**
     * Builds, but does not send, a PUT to the cancel path with no query, form, cookie or body
     * data. The callback is only forwarded to buildCall; running the call is left to the
     * WithHttpInfo and Async wrappers or to the caller.
     */
    public Call cancelSubscriptionCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      // Base path resolution, the same in every operation: a custom base URL wins, otherwise the
      // server at localHostIndex, otherwise null. The server list here is empty, so without a
      // custom URL the value passed to buildCall is null.
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/cancel";

      // Raw collections that are filled only where an operation has parameters. For this operation
      // all five stay empty when they reach buildCall.
      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      // The client chooses an Accept value from the single JSON media type. The header is added
      // only when that choice is non-null.
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      // No request media type is declared because this PUT carries no body. The result of
      // selectHeaderContentType for an empty array decides whether Content-Type is set at all.
      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      // The ApiKeyAuth name is passed along for the client to resolve. The returned Call has not
      // been executed yet.
      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "PUT", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    /**
     * This operation has no required arguments, so the method only forwards to
     * cancelSubscriptionCall. That keeps the same validate-then-build step the other operations
     * use.
     */
    @SuppressWarnings("rawtypes")
  private Call cancelSubscriptionValidateBeforeCall(final ApiCallback _callback)
    {
      Call call = cancelSubscriptionCall(_callback);
      return call;

    }

    /**
     * 取消订阅
     * 
     * @return ApiResponseVoid
     */
  public ApiResponseVoid cancelSubscription() {
    // Drops the status code and headers of the full response and returns just the deserialized
    // body.
    ApiResponse<ApiResponseVoid> localVarResp = cancelSubscriptionWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 取消订阅
     * 
     * @return ApiResponse&lt;ApiResponseVoid&gt;
     */
  public ApiResponse<ApiResponseVoid> cancelSubscriptionWithHttpInfo() {
    // The synchronous path has no callback to report progress to, so null goes to buildCall.
    okhttp3.Call localVarCall = cancelSubscriptionValidateBeforeCall(null);
    // An anonymous TypeToken subclass keeps the complete generic type at run time, so the client
    // can deserialize the body into ApiResponseVoid.
    Type localVarReturnType = new TypeToken<ApiResponseVoid>(){}.getType();
    // Blocks until execute returns, so this must not run on a thread that has to stay responsive.
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 取消订阅 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call cancelSubscriptionAsync(final ApiCallback<ApiResponseVoid> _callback) {

    // The same callback goes into buildCall here and into executeAsync below.
    okhttp3.Call localVarCall = cancelSubscriptionValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseVoid>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    // The Call is returned so the caller keeps a handle on the in-flight request, for example to
    // cancel it with Call.cancel.
    return localVarCall;
  }
    /**
     * Builds a POST whose body is the given request object. This public method does not reject a
     * null request itself; only createOrderValidateBeforeCall does, so a direct call with null
     * passes a null body to buildCall.
     */
    public Call createOrderCall(final CreateOrderRequest createOrderRequest, final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      // Creation posts to the singular /order path. Status lookup and status update add an id
      // segment after it.
      String localVarPath = "/api/v1/subscription/order";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      // Declaring application/json lets the client choose it as the Content-Type for the
      // serialized request model.
      final String[] localVarContentTypes = {
        "application/json"
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      // The model object is passed as is; converting it to JSON is left to buildCall.
      Object localVarPostBody = createOrderRequest;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "POST", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    /**
     * SneakyThrows lets the ApiException below leave this method without a throws clause. That is
     * how createOrder, createOrderWithHttpInfo and createOrderAsync can raise it while declaring
     * nothing.
     */
    @SuppressWarnings("rawtypes")
    @SneakyThrows
  private Call createOrderValidateBeforeCall(final CreateOrderRequest createOrderRequest, final ApiCallback _callback)
    {
      
      // verify the required parameter 'createOrderRequest' is set
      if (createOrderRequest == null) {
        // Thrown before any request is built, so a null order request never reaches buildCall or
        // the network.
        throw new ApiException("Missing the required parameter 'createOrderRequest' when calling createOrder(Async)");
      }
      

      Call call = createOrderCall(createOrderRequest, _callback);
      return call;

    }

    /**
     * 创建订阅订单
     * 
     * @param createOrderRequest The createOrderRequest
     * @return ApiResponseOrder
     * @throws ApiException if fails to make API call
     */
  public ApiResponseOrder createOrder(final CreateOrderRequest createOrderRequest) {
    // Returns only the ApiResponseOrder body. Callers that need the HTTP status or headers use
    // createOrderWithHttpInfo instead.
    ApiResponse<ApiResponseOrder> localVarResp = createOrderWithHttpInfo(createOrderRequest);
    return localVarResp.getData();
  }

    /**
     * 创建订阅订单
     * 
     * @param createOrderRequest The createOrderRequest
     * @return ApiResponse&lt;ApiResponseOrder&gt;
     * @throws ApiException if fails to make API call
     */
  public ApiResponse<ApiResponseOrder> createOrderWithHttpInfo(final CreateOrderRequest createOrderRequest) {
    // Validation runs first, so an ApiException for a missing request is raised on the calling
    // thread before anything is sent.
    okhttp3.Call localVarCall = createOrderValidateBeforeCall(createOrderRequest, null);
    Type localVarReturnType = new TypeToken<ApiResponseOrder>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 创建订阅订单 (asynchronously)
     * 
     * @param createOrderRequest The createOrderRequest
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws ApiException if fails to make API call
     */
  public Call createOrderAsync(final CreateOrderRequest createOrderRequest, final ApiCallback<ApiResponseOrder> _callback) {

    // The null check also runs synchronously here, so a missing request throws from
    // createOrderAsync itself and the callback is never invoked.
    okhttp3.Call localVarCall = createOrderValidateBeforeCall(createOrderRequest, _callback);
    Type localVarReturnType = new TypeToken<ApiResponseOrder>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * A body-less GET on the /my path. Nothing here identifies the user except what the client
     * attaches for the ApiKeyAuth scheme.
     */
    public Call getMySubscriptionCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/my";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      // An empty media-type list, as on every operation in this class that sends no body.
      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getMySubscriptionValidateBeforeCall(final ApiCallback _callback)
    {
      // No required parameters, so nothing is checked before the call is built.
      Call call = getMySubscriptionCall(_callback);
      return call;

    }

    /**
     * 获取当前用户的订阅信息
     * 
     * @return ApiResponseSubscription
     */
  public ApiResponseSubscription getMySubscription() {
    // Unwraps the body only. Both this and getSubscriptionInfo deserialize into
    // ApiResponseSubscription, but they request different paths.
    ApiResponse<ApiResponseSubscription> localVarResp = getMySubscriptionWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 获取当前用户的订阅信息
     * 
     * @return ApiResponse&lt;ApiResponseSubscription&gt;
     */
  public ApiResponse<ApiResponseSubscription> getMySubscriptionWithHttpInfo() {
    // Null callback because the request is executed synchronously right after it is built.
    okhttp3.Call localVarCall = getMySubscriptionValidateBeforeCall(null);
    Type localVarReturnType = new TypeToken<ApiResponseSubscription>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取当前用户的订阅信息 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getMySubscriptionAsync(final ApiCallback<ApiResponseSubscription> _callback) {

    // The Call is built and queued in one step, so any ApiException from validation surfaces
    // before the callback is registered.
    okhttp3.Call localVarCall = getMySubscriptionValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseSubscription>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * orderId must be non-null here, because orderId.toString() below throws NullPointerException
     * otherwise. Only getOrderStatusValidateBeforeCall checks it beforehand.
     */
    public Call getOrderStatusCall(final Long orderId, final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      // Path templating: for orderId 42 the {orderId} token is replaced by escapeString("42").
      // String.replace swaps every occurrence, and this template holds exactly one.
      String localVarPath = "/api/v1/subscription/order/{orderId}"
        .replace("{" + "orderId" + "}", localVarApiClient.escapeString(orderId.toString()));

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      // A GET sends no body, so the id travels only in the path.
      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    /**
     * SneakyThrows lets the checked-style ApiException below escape without a throws clause on
     * this method or on the public getOrderStatus wrappers.
     */
    @SuppressWarnings("rawtypes")
    @SneakyThrows
  private Call getOrderStatusValidateBeforeCall(final Long orderId, final ApiCallback _callback)
    {
      
      // verify the required parameter 'orderId' is set
      if (orderId == null) {
        // This check is what turns a null id into an ApiException instead of the
        // NullPointerException that getOrderStatusCall would raise.
        throw new ApiException("Missing the required parameter 'orderId' when calling getOrderStatus(Async)");
      }
      

      Call call = getOrderStatusCall(orderId, _callback);
      return call;

    }

    /**
     * 获取订单状态
     * 
     * @param orderId The orderId
     * @return ApiResponseOrder
     * @throws ApiException if fails to make API call
     */
  public ApiResponseOrder getOrderStatus(final Long orderId) {
    // Returns the order envelope from the body alone; status code and headers are discarded.
    ApiResponse<ApiResponseOrder> localVarResp = getOrderStatusWithHttpInfo(orderId);
    return localVarResp.getData();
  }

    /**
     * 获取订单状态
     * 
     * @param orderId The orderId
     * @return ApiResponse&lt;ApiResponseOrder&gt;
     * @throws ApiException if fails to make API call
     */
  public ApiResponse<ApiResponseOrder> getOrderStatusWithHttpInfo(final Long orderId) {
    // Validation, building and execution all happen on the calling thread, in that order.
    okhttp3.Call localVarCall = getOrderStatusValidateBeforeCall(orderId, null);
    Type localVarReturnType = new TypeToken<ApiResponseOrder>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取订单状态 (asynchronously)
     * 
     * @param orderId The orderId
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws ApiException if fails to make API call
     */
  public Call getOrderStatusAsync(final Long orderId, final ApiCallback<ApiResponseOrder> _callback) {

    // A null orderId throws here, synchronously, and the callback is never handed to executeAsync.
    okhttp3.Call localVarCall = getOrderStatusValidateBeforeCall(orderId, _callback);
    Type localVarReturnType = new TypeToken<ApiResponseOrder>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * A body-less GET on /plans, built the same way as the other argument-less reads, with nothing
     * but the path changing.
     */
    public Call getPlansCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/plans";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getPlansValidateBeforeCall(final ApiCallback _callback)
    {
      // Forwards straight to getPlansCall, since the operation takes no arguments to check.
      Call call = getPlansCall(_callback);
      return call;

    }

    /**
     * 获取可用的订阅类型
     * 
     * @return ApiResponseListSubscriptionPlan
     */
  public ApiResponseListSubscriptionPlan getPlans() {
    // Returns the list envelope for plans; its contents come entirely from the deserialized body.
    ApiResponse<ApiResponseListSubscriptionPlan> localVarResp = getPlansWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 获取可用的订阅类型
     * 
     * @return ApiResponse&lt;ApiResponseListSubscriptionPlan&gt;
     */
  public ApiResponse<ApiResponseListSubscriptionPlan> getPlansWithHttpInfo() {
    // The TypeToken on the next line targets the list-of-plans envelope, so the whole JSON array
    // is deserialized in one step.
    okhttp3.Call localVarCall = getPlansValidateBeforeCall(null);
    Type localVarReturnType = new TypeToken<ApiResponseListSubscriptionPlan>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取可用的订阅类型 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getPlansAsync(final ApiCallback<ApiResponseListSubscriptionPlan> _callback) {

    // Returns after queuing; results arrive only through the callback.
    okhttp3.Call localVarCall = getPlansValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseListSubscriptionPlan>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * The full, unpaged history. getSubscriptionHistoryPageCall targets /history/page with paging
     * parameters instead.
     */
    public Call getSubscriptionHistoryCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/history";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getSubscriptionHistoryValidateBeforeCall(final ApiCallback _callback)
    {
      // No arguments, so this only forwards to getSubscriptionHistoryCall.
      Call call = getSubscriptionHistoryCall(_callback);
      return call;

    }

    /**
     * 获取用户的订阅历史
     * 
     * @return ApiResponseListSubscription
     */
  public ApiResponseListSubscription getSubscriptionHistory() {
    // Unwraps the list envelope from the full response.
    ApiResponse<ApiResponseListSubscription> localVarResp = getSubscriptionHistoryWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 获取用户的订阅历史
     * 
     * @return ApiResponse&lt;ApiResponseListSubscription&gt;
     */
  public ApiResponse<ApiResponseListSubscription> getSubscriptionHistoryWithHttpInfo() {
    // Executes synchronously with no callback.
    okhttp3.Call localVarCall = getSubscriptionHistoryValidateBeforeCall(null);
    Type localVarReturnType = new TypeToken<ApiResponseListSubscription>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取用户的订阅历史 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getSubscriptionHistoryAsync(final ApiCallback<ApiResponseListSubscription> _callback) {

    // The same callback instance is both attached to the built call and given to executeAsync.
    okhttp3.Call localVarCall = getSubscriptionHistoryValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseListSubscription>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * Same GET construction as the other reads, plus optional page and size query parameters.
     * Neither is range-checked here; zero or negative values are sent as given.
     */
    public Call getSubscriptionHistoryPageCall(final Integer page, final Integer size, final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/history/page";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      // A null page or size is left out of the query string rather than sent empty. For page 2 and
      // size null, only the page pair is added.
      if (page != null) {
        // parameterToPair returns a collection of pairs, hence addAll rather than add.
        localVarQueryParams.addAll(localVarApiClient.parameterToPair("page", page));
      }
      if (size != null) {
        localVarQueryParams.addAll(localVarApiClient.parameterToPair("size", size));
      }

      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    /**
     * No checks, because both paging arguments are optional and nulls are dropped when the query
     * is built.
     */
    @SuppressWarnings("rawtypes")
  private Call getSubscriptionHistoryPageValidateBeforeCall(final Integer page, final Integer size, final ApiCallback _callback)
    {
      Call call = getSubscriptionHistoryPageCall(page, size, _callback);
      return call;

    }

    /**
     * 获取用户的订阅历史（分页）
     * 
     * @param page The page
     * @param size The size
     * @return ApiResponsePageResultSubscription
     */
  public ApiResponsePageResultSubscription getSubscriptionHistoryPage(final Integer page, final Integer size) {
    // Page and size pass through unchanged to the WithHttpInfo variant and from there into the
    // query string.
    ApiResponse<ApiResponsePageResultSubscription> localVarResp = getSubscriptionHistoryPageWithHttpInfo(page, size);
    return localVarResp.getData();
  }

    /**
     * 获取用户的订阅历史（分页）
     * 
     * @param page The page
     * @param size The size
     * @return ApiResponse&lt;ApiResponsePageResultSubscription&gt;
     */
  public ApiResponse<ApiResponsePageResultSubscription> getSubscriptionHistoryPageWithHttpInfo(final Integer page, final Integer size) {
    // The response type is the paged-result envelope, not the plain list used by
    // getSubscriptionHistory.
    okhttp3.Call localVarCall = getSubscriptionHistoryPageValidateBeforeCall(page, size, null);
    Type localVarReturnType = new TypeToken<ApiResponsePageResultSubscription>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取用户的订阅历史（分页） (asynchronously)
     * 
     * @param page The page
     * @param size The size
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getSubscriptionHistoryPageAsync(final Integer page, final Integer size, final ApiCallback<ApiResponsePageResultSubscription> _callback) {

    // Both paging arguments may be null here as well; they are omitted from the request, not
    // rejected.
    okhttp3.Call localVarCall = getSubscriptionHistoryPageValidateBeforeCall(page, size, _callback);
    Type localVarReturnType = new TypeToken<ApiResponsePageResultSubscription>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * A GET on /info. Its response model is the same ApiResponseSubscription that
     * getMySubscription uses, but it requests a different path.
     */
    public Call getSubscriptionInfoCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/info";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getSubscriptionInfoValidateBeforeCall(final ApiCallback _callback)
    {
      // Pass-through, as for every operation without required arguments.
      Call call = getSubscriptionInfoCall(_callback);
      return call;

    }

    /**
     * 获取用户的订阅信息
     * 
     * @return ApiResponseSubscription
     */
  public ApiResponseSubscription getSubscriptionInfo() {
    // Returns just the deserialized subscription envelope.
    ApiResponse<ApiResponseSubscription> localVarResp = getSubscriptionInfoWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 获取用户的订阅信息
     * 
     * @return ApiResponse&lt;ApiResponseSubscription&gt;
     */
  public ApiResponse<ApiResponseSubscription> getSubscriptionInfoWithHttpInfo() {
    // Null callback because execute runs the call directly.
    okhttp3.Call localVarCall = getSubscriptionInfoValidateBeforeCall(null);
    Type localVarReturnType = new TypeToken<ApiResponseSubscription>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取用户的订阅信息 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getSubscriptionInfoAsync(final ApiCallback<ApiResponseSubscription> _callback) {

    // Validation cannot fail for this operation, so the call is always built and queued.
    okhttp3.Call localVarCall = getSubscriptionInfoValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseSubscription>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * The unpaged order list on /orders. The paged variant uses /orders/page with page and size.
     */
    public Call getUserOrdersCall(final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/orders";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getUserOrdersValidateBeforeCall(final ApiCallback _callback)
    {
      // No arguments, so this only forwards to getUserOrdersCall.
      Call call = getUserOrdersCall(_callback);
      return call;

    }

    /**
     * 获取用户的订单列表
     * 
     * @return ApiResponseListOrder
     */
  public ApiResponseListOrder getUserOrders() {
    // Returns the list-of-orders envelope from the body.
    ApiResponse<ApiResponseListOrder> localVarResp = getUserOrdersWithHttpInfo();
    return localVarResp.getData();
  }

    /**
     * 获取用户的订单列表
     * 
     * @return ApiResponse&lt;ApiResponseListOrder&gt;
     */
  public ApiResponse<ApiResponseListOrder> getUserOrdersWithHttpInfo() {
    // Synchronous execution into ApiResponseListOrder.
    okhttp3.Call localVarCall = getUserOrdersValidateBeforeCall(null);
    Type localVarReturnType = new TypeToken<ApiResponseListOrder>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取用户的订单列表 (asynchronously)
     * 
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getUserOrdersAsync(final ApiCallback<ApiResponseListOrder> _callback) {

    // Queues the request and hands back the Call right away.
    okhttp3.Call localVarCall = getUserOrdersValidateBeforeCall(_callback);
    Type localVarReturnType = new TypeToken<ApiResponseListOrder>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * Paged order list: the same optional page and size handling as
     * getSubscriptionHistoryPageCall, aimed at /orders/page.
     */
    public Call getUserOrdersPageCall(final Integer page, final Integer size, final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      String localVarPath = "/api/v1/subscription/orders/page";

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      // A null page omits the parameter entirely. With page 0 and size 20, two pairs are added in
      // page-then-size order.
      if (page != null) {
        localVarQueryParams.addAll(localVarApiClient.parameterToPair("page", page));
      }
      if (size != null) {
        localVarQueryParams.addAll(localVarApiClient.parameterToPair("size", size));
      }

      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      final String[] localVarContentTypes = {
        
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      Object localVarPostBody = null;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    @SuppressWarnings("rawtypes")
  private Call getUserOrdersPageValidateBeforeCall(final Integer page, final Integer size, final ApiCallback _callback)
    {
      // No checks; both paging arguments are optional.
      Call call = getUserOrdersPageCall(page, size, _callback);
      return call;

    }

    /**
     * 获取用户的订单列表（分页）
     * 
     * @param page The page
     * @param size The size
     * @return ApiResponsePageResultOrder
     */
  public ApiResponsePageResultOrder getUserOrdersPage(final Integer page, final Integer size) {
    // Passes page and size through unchanged and returns the paged-order envelope.
    ApiResponse<ApiResponsePageResultOrder> localVarResp = getUserOrdersPageWithHttpInfo(page, size);
    return localVarResp.getData();
  }

    /**
     * 获取用户的订单列表（分页）
     * 
     * @param page The page
     * @param size The size
     * @return ApiResponse&lt;ApiResponsePageResultOrder&gt;
     */
  public ApiResponse<ApiResponsePageResultOrder> getUserOrdersPageWithHttpInfo(final Integer page, final Integer size) {
    // The response type is the paged-order envelope, matching the /page path.
    okhttp3.Call localVarCall = getUserOrdersPageValidateBeforeCall(page, size, null);
    Type localVarReturnType = new TypeToken<ApiResponsePageResultOrder>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 获取用户的订单列表（分页） (asynchronously)
     * 
     * @param page The page
     * @param size The size
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     */
  public Call getUserOrdersPageAsync(final Integer page, final Integer size, final ApiCallback<ApiResponsePageResultOrder> _callback) {

    // Null paging arguments are accepted here too, and simply omitted from the query.
    okhttp3.Call localVarCall = getUserOrdersPageValidateBeforeCall(page, size, _callback);
    Type localVarReturnType = new TypeToken<ApiResponsePageResultOrder>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
    /**
     * Combines a templated path with a JSON body: a PUT to /order/{orderId}/status carrying the
     * update request. A null orderId throws NullPointerException at toString if this is called
     * without the validating wrapper.
     */
    public Call updateOrderStatusCall(final Long orderId, final UpdateOrderStatusRequest updateOrderStatusRequest, final ApiCallback _callback)
      {
      String[] localVarAuthNames = new String[] { "ApiKeyAuth" };

      // Operation Servers
      String[] localVarServers = new String[] {  };
      String localVarBasePath = null;
      if (localCustomBaseUrl != null) {
        localVarBasePath = localCustomBaseUrl;
      } else if (localVarServers.length > 0) {
        localVarBasePath = localVarServers[localHostIndex];
      }

      // For orderId 7 the {orderId} token becomes escapeString("7"), placed between /order/ and
      // /status.
      String localVarPath = "/api/v1/subscription/order/{orderId}/status"
        .replace("{" + "orderId" + "}", localVarApiClient.escapeString(orderId.toString()));

      List localVarQueryParams = new ArrayList();
      List localVarCollectionQueryParams = new ArrayList();
      Map localVarHeaderParams = new HashMap();
      Map localVarCookieParams = new HashMap();
      Map localVarFormParams = new HashMap();
      String localVarHeaderAccept =
        localVarApiClient.selectHeaderAccept(
          new String[] {
            "application/json"
          });
      if (localVarHeaderAccept != null) {
        localVarHeaderParams.put("Accept", localVarHeaderAccept);
      }

      // This is the only PUT here with a body, so it declares application/json where
      // cancelSubscriptionCall declares none.
      final String[] localVarContentTypes = {
        "application/json"
      };
      final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
      if (localVarContentType != null) {
        localVarHeaderParams.put("Content-Type", localVarContentType);
      }

      // The request model is passed unconverted; serialization is left to buildCall.
      Object localVarPostBody = updateOrderStatusRequest;

      return localVarApiClient.buildCall(localVarBasePath, localVarPath, "PUT", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, _callback);
    }

    /**
     * orderId is checked before the request body, so when both are null the ApiException names
     * orderId.
     */
    @SuppressWarnings("rawtypes")
    @SneakyThrows
  private Call updateOrderStatusValidateBeforeCall(final Long orderId, final UpdateOrderStatusRequest updateOrderStatusRequest, final ApiCallback _callback)
    {
      
      // verify the required parameter 'orderId' is set
      if (orderId == null) {
        throw new ApiException("Missing the required parameter 'orderId' when calling updateOrderStatus(Async)");
      }
      
      // verify the required parameter 'updateOrderStatusRequest' is set
      if (updateOrderStatusRequest == null) {
        // Reached only once orderId is known to be non-null.
        throw new ApiException("Missing the required parameter 'updateOrderStatusRequest' when calling updateOrderStatus(Async)");
      }
      

      Call call = updateOrderStatusCall(orderId, updateOrderStatusRequest, _callback);
      return call;

    }

    /**
     * 更新订单状态
     * 
     * @param orderId The orderId
     * @param updateOrderStatusRequest The updateOrderStatusRequest
     * @return ApiResponseVoid
     * @throws ApiException if fails to make API call
     */
  public ApiResponseVoid updateOrderStatus(final Long orderId, final UpdateOrderStatusRequest updateOrderStatusRequest) {
    // Returns the ApiResponseVoid envelope from the body, the same model cancelSubscription
    // returns.
    ApiResponse<ApiResponseVoid> localVarResp = updateOrderStatusWithHttpInfo(orderId, updateOrderStatusRequest);
    return localVarResp.getData();
  }

    /**
     * 更新订单状态
     * 
     * @param orderId The orderId
     * @param updateOrderStatusRequest The updateOrderStatusRequest
     * @return ApiResponse&lt;ApiResponseVoid&gt;
     * @throws ApiException if fails to make API call
     */
  public ApiResponse<ApiResponseVoid> updateOrderStatusWithHttpInfo(final Long orderId, final UpdateOrderStatusRequest updateOrderStatusRequest) {
    // Both null checks run before execute, so a missing argument never produces an HTTP request.
    okhttp3.Call localVarCall = updateOrderStatusValidateBeforeCall(orderId, updateOrderStatusRequest, null);
    Type localVarReturnType = new TypeToken<ApiResponseVoid>(){}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

    /**
     * 更新订单状态 (asynchronously)
     * 
     * @param orderId The orderId
     * @param updateOrderStatusRequest The updateOrderStatusRequest
     * @param _callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws ApiException if fails to make API call
     */
  public Call updateOrderStatusAsync(final Long orderId, final UpdateOrderStatusRequest updateOrderStatusRequest, final ApiCallback<ApiResponseVoid> _callback) {

    // Validation failures throw from this method directly, so the callback only ever sees requests
    // that were actually built and queued.
    okhttp3.Call localVarCall = updateOrderStatusValidateBeforeCall(orderId, updateOrderStatusRequest, _callback);
    Type localVarReturnType = new TypeToken<ApiResponseVoid>(){}.getType();
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
}
