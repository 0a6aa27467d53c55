package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/ziwei/calculateMajorCycle. Gson writes the field names as they stand and leaves unset ones out. */
public class MajorCycleRequest extends BirthRequest {
    private String majorCycleStem;
    private String majorCycleBranch;
    private Integer majorCycleStartAge;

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
