package com.welrinor.desktop.api.generated.model;

/** Body of POST /api/v1/lifegua/calculateLiuYue. Gson writes the field names as they stand and leaves unset ones out. */
public class LiuYueRequest extends LiuNianRequest {
    private Integer targetMonth;

    public void setTargetMonth(Integer targetMonth) {
        this.targetMonth = targetMonth;
    }
}
