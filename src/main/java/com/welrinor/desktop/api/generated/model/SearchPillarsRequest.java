/*
 * Carries four pillar strings and a year range for a pillar search. All fields are set only
 * through setters and stored as given.
 */
package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/eightchar/searchByFourPillars. Gson writes the field names as they stand and leaves unset ones out. */
public class SearchPillarsRequest {
    private String yearPillar;
    private String monthPillar;
    private String dayPillar;
    private String hourPillar;
    /**
     * Both bounds are boxed Integers, so an unset bound stays null rather than becoming 0.
     */
    private Integer startYear;
    private Integer endYear;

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

    public void setStartYear(Integer startYear) {
        this.startYear = startYear;
    }

    public void setEndYear(Integer endYear) {
        this.endYear = endYear;
    }
}
