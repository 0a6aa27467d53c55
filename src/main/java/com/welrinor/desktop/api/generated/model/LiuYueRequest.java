package com.welrinor.desktop.api.generated.model;

import java.util.List;

/** Body of POST /api/v1/lifegua/calculateLiuYue. Gson writes the field names as they stand and leaves unset ones out. */
public class LiuYueRequest {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private String gender;
    private Integer targetYear;
    private Integer targetMonth;
    private List<String> correctedPillars;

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

    public void setTargetYear(Integer targetYear) {
        this.targetYear = targetYear;
    }

    public void setTargetMonth(Integer targetMonth) {
        this.targetMonth = targetMonth;
    }

    public void setCorrectedPillars(List<String> correctedPillars) {
        this.correctedPillars = correctedPillars;
    }
}
