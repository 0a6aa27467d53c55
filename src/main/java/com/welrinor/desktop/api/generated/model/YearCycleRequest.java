package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculateYearCycle. Gson writes the field names as they stand and leaves unset ones out. */
public class YearCycleRequest {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private String gender;
    private String yearCycleStem;
    private String yearCycleBranch;
    private String majorCycleStem;
    private String majorCycleBranch;
    private Integer majorCycleStartAge;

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

    public void setYearCycleStem(String yearCycleStem) {
        this.yearCycleStem = yearCycleStem;
    }

    public void setYearCycleBranch(String yearCycleBranch) {
        this.yearCycleBranch = yearCycleBranch;
    }

    public void setMajorCycleStem(String majorCycleStem) {
        this.majorCycleStem = majorCycleStem;
    }

    public void setMajorCycleBranch(String majorCycleBranch) {
        this.majorCycleBranch = majorCycleBranch;
    }

    public void setMajorCycleStartAge(Integer majorCycleStartAge) {
        this.majorCycleStartAge = majorCycleStartAge;
    }
}
