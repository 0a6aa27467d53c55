package com.renvero.sixtycycle;

import com.renvero.culture.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * 地支
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class EarthBranch {
    public static final String[] NAMES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    /** Element index (木0 火1 土2 金3 水4) per branch. */
    private static final int[] ELEMENTS = {4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4};

    /** Hidden stems per branch, 本气 first (the table the pillar cards use too). */
    private static final String[] HIDDEN = {
        "癸", "己辛癸", "甲丙戊", "乙", "戊乙癸", "丙戊庚", "丁己", "己丁乙", "庚壬戊", "辛", "戊辛丁", "壬甲"
    };

    private final int index;

    private EarthBranch(int index) {
        this.index = Math.floorMod(index, NAMES.length);
    }

    public static EarthBranch fromIndex(int index) {
        return new EarthBranch(index);
    }

    /** Throws on anything but the twelve branch names. */
    public static EarthBranch fromName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return new EarthBranch(i);
            }
        }
        throw new IllegalArgumentException("illegal earth branch name: " + name);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return NAMES[index];
    }

    public Element getElement() {
        return Element.fromIndex(ELEMENTS[index]);
    }

    /** 藏干, 本气 first. */
    public List<HideHeavenStem> getHideHeavenStems() {
        List<HideHeavenStem> list = new ArrayList<>();
        String names = HIDDEN[index];
        for (int i = 0; i < names.length(); i++) {
            list.add(new HideHeavenStem(HeavenStem.fromName(names.substring(i, i + 1))));
        }
        return list;
    }

    /** 本气 */
    public HeavenStem getHideHeavenStemMain() {
        return HeavenStem.fromName(HIDDEN[index].substring(0, 1));
    }

    @Override
    public String toString() {
        return getName();
    }
}
