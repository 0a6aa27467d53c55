package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/eightchar/calculate and /api/v1/eightchar/calculateWithTrueSolar. Gson writes the field names as they stand and leaves unset ones out. */
public class EightCharCalculateRequest {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private String gender;
    private Double longitude;
    private Double latitude;
    private String paiPanType;
    private Double timezoneOffset;

    public void setYear(Integer year) {
        this.year = year;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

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
