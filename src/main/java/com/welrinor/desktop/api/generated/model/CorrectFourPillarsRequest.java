/*
 * Carries four pillar strings together with a birth moment, place and chart type for a correction
 * request. It does not extend BirthRequest, so its birth keys go out as birthYear through
 * birthMinute rather than year through minute.
 */
package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/eightchar/correctFourPillars. Gson writes the field names as they stand and leaves unset ones out. */
public class CorrectFourPillarsRequest {
    /**
     * Pillar strings are stored as given, with no check on their content.
     */
    private String yearPillar;
    private String monthPillar;
    private String dayPillar;
    private String hourPillar;
    /**
     * Boxed, so a birth part never set stays null instead of 0.
     */
    private Integer birthYear;
    private Integer birthMonth;
    private Integer birthDay;
    private Integer birthHour;
    private Integer birthMinute;
    private String gender;
    /**
     * Double rather than double, so unset coordinates stay null and are never sent as 0.0.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Shares this key name with EightCharCalculateRequest.
     */
    private String paiPanType;

    public void setYearPillar(String yearPillar) {
        this.yearPillar = yearPillar;
    }

    public void setMonthPillar(String monthPillar) {
        this.monthPillar = monthPillar;
    }

    public void setDayPillar(String dayPillar) {
        this.dayPillar = dayPillar;
    }

    public void setHourPillar(String hourPillar) {
        this.hourPillar = hourPillar;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }

    public void setBirthMonth(Integer birthMonth) {
        this.birthMonth = birthMonth;
    }

    public void setBirthDay(Integer birthDay) {
        this.birthDay = birthDay;
    }

    public void setBirthHour(Integer birthHour) {
        this.birthHour = birthHour;
    }

    public void setBirthMinute(Integer birthMinute) {
        this.birthMinute = birthMinute;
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
}
