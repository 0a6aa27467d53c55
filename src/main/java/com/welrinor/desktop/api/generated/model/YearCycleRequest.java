package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculateYearCycle. Gson writes the field names as they stand and leaves unset ones out. */
public class YearCycleRequest extends MajorCycleRequest {
    private String yearCycleStem;
    private String yearCycleBranch;

    public void setYearCycleStem(String yearCycleStem) {
        this.yearCycleStem = yearCycleStem;
    }

    public void setYearCycleBranch(String yearCycleBranch) {
        this.yearCycleBranch = yearCycleBranch;
    }
}
