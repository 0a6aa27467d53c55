package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculate. Gson writes the field names as they stand and leaves unset ones out. */
public class ZiWeiCalculateRequest extends BirthRequest {
}
