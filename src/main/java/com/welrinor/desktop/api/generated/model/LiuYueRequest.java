package com.welrinor.desktop.api.generated.model;

import java.util.List;

/** Body of POST /api/v1/lifegua/calculateLiuYue. Gson writes the field names as they stand and leaves unset ones out. */
public class LiuYueRequest extends BirthRequest {
    private Integer targetYear;
    private Integer targetMonth;
    private List<String> correctedPillars;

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
