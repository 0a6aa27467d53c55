package com.renvero.culture;

/**
 * 星期
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class Week {
    public static final String[] NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private final int index;

    /** @param index 0 = Sunday ... 6 = Saturday */
    public Week(int index) {
        this.index = Math.floorMod(index, 7);
    }

    public String getName() {
        return NAMES[index];
    }
}
