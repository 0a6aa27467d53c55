package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculateYearCycle. Gson writes the field names as they stand and leaves unset ones out. */
public class YearCycleRequest extends BirthRequest {
    private String yearCycleStem;
    private String yearCycleBranch;
    private String majorCycleStem;
    private String majorCycleBranch;
    private Integer majorCycleStartAge;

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
