package com.welrinor.desktop.api.generated.model;

/** The birth moment every calculation body carries; Gson writes these fields with the subclass's own and leaves unset ones out. */
public abstract class BirthRequest {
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
