/*
 * Holds one chart calculation's inputs and its result in a mutable bean with plain getters and
 * setters. No setter checks ranges or the listed string values, and no field is derived from
 * another. Numbers and flags are primitives, so unset ones read as 0, 0.0 or false. Strings and
 * the result tree stay null until they are set.
 */
package com.welrinor.desktop.api.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 排盘请求与结果：计算器（BaziChartPanel）或 ChartRequestFactory 填写，MainApp 与结果页读取。
 */
public class ChartRequest {

    /** Unwrapped chart JSON from the calculate endpoints. */
    private JsonNode tree;
    // Solar birth time actually calculated (an unknown hour is sent as 12:00).
    private int year;
    /**
     * Primitive int, so a month that was never set reads as 0, not null.
     */
    private int month;
    private int day;
    /**
     * When hourUnknown is true, this field still holds the placeholder hour that was calculated.
     */
    private int hour;
    private int minute;
    private String gender;
    /**
     * Primitive double, so an unset longitude or latitude reads as 0.0 and cannot be told apart
     * from a real 0.0.
     */
    private double longitude;
    private double latitude;
    /**
     * Defaults to false, so true solar time applies only when it is set explicitly.
     */
    private boolean trueSolar;
    /** Save the result as customer + record after calculating. */
    private boolean includeDetails;
    private String name;
    private String customerId;
    /**
     * These flags are separate from hour and minute, which keep whatever numbers were set.
     */
    private boolean hourUnknown;
    private boolean minuteUnknown;
    /**
     * Free display text, kept separate from the longitude and latitude numbers.
     */
    private String birthPlace;
    /** Group (category) name. */
    private String category;
    /** "公历" / "农历" / "四柱". */
    private String birthType;
    /** "PRIVATE" / "PUBLIC". */
    private String scope;

    /**
     * Null until a result is stored, so readers must handle a missing tree.
     */
    public JsonNode getTree() { return tree; }
    public void setTree(JsonNode tree) { this.tree = tree; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }
    public int getMinute() { return minute; }
    public void setMinute(int minute) { this.minute = minute; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public double getLongitude() { return longitude; }
    /**
     * Stores the value unchanged, with no range check on degrees.
     */
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public boolean isTrueSolar() { return trueSolar; }
    /**
     * Only a flag here; this class applies no time correction itself.
     */
    public void setTrueSolar(boolean trueSolar) { this.trueSolar = trueSolar; }
    public boolean isIncludeDetails() { return includeDetails; }
    public void setIncludeDetails(boolean includeDetails) { this.includeDetails = includeDetails; }

    /** Person name. */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** Id of the saved customer. */
    public String getCustomerId() { return customerId; }
    /**
     * Null until a customer has been saved.
     */
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    /** Hour unknown. */
    public boolean isHourUnknown() { return hourUnknown; }
    public void setHourUnknown(boolean hourUnknown) { this.hourUnknown = hourUnknown; }

    /** Minute unknown. */
    public boolean isMinuteUnknown() { return minuteUnknown; }
    public void setMinuteUnknown(boolean minuteUnknown) { this.minuteUnknown = minuteUnknown; }

    /** Birthplace display text. */
    public String getBirthPlace() { return birthPlace; }
    public void setBirthPlace(String birthPlace) { this.birthPlace = birthPlace; }

    public String getCategory() { return category; }
    /**
     * Free text; no list of allowed group names is checked.
     */
    public void setCategory(String category) { this.category = category; }

    public String getBirthType() { return birthType; }
    /**
     * Stored as given, so a value outside the three documented ones is kept as it is.
     */
    public void setBirthType(String birthType) { this.birthType = birthType; }

    public String getScope() { return scope; }
    /**
     * Stored as given, so any string is kept, not only the two documented values.
     */
    public void setScope(String scope) { this.scope = scope; }
}
