package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/qimen/calculate. Gson writes the field names as they stand and leaves unset ones out. */
public class QiMenCalculateRequest extends BirthRequest {
}
