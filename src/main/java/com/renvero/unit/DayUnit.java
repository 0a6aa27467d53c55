/*
 * Adds a day of month to the month-level unit and folds it into the ordering index.
 */
package com.renvero.unit;

/**
 * 日
 * 世界非静止一物，无往而不在运动之中。
 */
public abstract class DayUnit extends MonthUnit {
    /**
     * 天数(1-31)
     */
    protected int day;

    /**
     * 获取天数
     *
     * @return int
     */
    public int getDay() {
        return day;
    }

    @Override
    protected long getCompareIndex() {
        // Adds the day as the lowest part of the index, so a later day in the same month compares
        // higher.
        return super.getCompareIndex() + day;
    }
}
