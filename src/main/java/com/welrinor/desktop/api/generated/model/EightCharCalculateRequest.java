package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/eightchar/calculate and /api/v1/eightchar/calculateWithTrueSolar. Gson writes the field names as they stand and leaves unset ones out. */
public class EightCharCalculateRequest extends BirthRequest {
    private Double longitude;
    private Double latitude;
    private String paiPanType;
    private Double timezoneOffset;

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setPaiPanType(String paiPanType) {
        this.paiPanType = paiPanType;
    }

    public void setTimezoneOffset(Double timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
