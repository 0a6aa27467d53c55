package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculateMonthCycle. Gson writes the field names as they stand and leaves unset ones out. */
public class MonthCycleRequest extends YearCycleRequest {
    private Integer monthIndex;

    public void setMonthIndex(Integer monthIndex) {
        this.monthIndex = monthIndex;
    }
}
