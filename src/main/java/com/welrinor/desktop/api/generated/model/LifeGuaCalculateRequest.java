package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/lifegua/calculate. Gson writes the field names as they stand and leaves unset ones out. */
public class LifeGuaCalculateRequest {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private String gender;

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
}
