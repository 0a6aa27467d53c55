package com.renvero.culture;

/**
 * 十神
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class TenStar {
    public static final String[] NAMES = {"比肩", "劫财", "食神", "伤官", "偏财", "正财", "七杀", "正官", "偏印", "正印"};

    private final int index;

    public TenStar(int index) {
        this.index = Math.floorMod(index, NAMES.length);
    }

    public String getName() {
        return NAMES[index];
    }

    @Override
    public String toString() {
        return getName();
    }
}
