package com.welrinor.desktop.api.generated.model;

/** Named by SubscriptionControllerApi only; no caller reads or sets a field of it. */
public class UpdateOrderStatusRequest {
}
