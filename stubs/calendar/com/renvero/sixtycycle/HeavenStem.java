package com.renvero.sixtycycle;

import com.renvero.culture.Element;
import com.renvero.culture.TenStar;

/**
 * 天干
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class HeavenStem {
    public static final String[] NAMES = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};

    private final int index;

    private HeavenStem(int index) {
        this.index = Math.floorMod(index, NAMES.length);
    }

    public static HeavenStem fromIndex(int index) {
        return new HeavenStem(index);
    }

    /** Throws on anything but the ten stem names. */
    public static HeavenStem fromName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return new HeavenStem(i);
            }
        }
        throw new IllegalArgumentException("illegal heaven stem name: " + name);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return NAMES[index];
    }

    /** 甲乙木 丙丁火 戊己土 庚辛金 壬癸水 */
    public Element getElement() {
        return Element.fromIndex(index / 2);
    }

    /**
     * The 十神 of target seen from this stem as day master: the element step from this one
     * (same, generated, restrained, restraining, generating) picks the pair, and equal yin/yang
     * picks the first of it.
     */
    public TenStar getTenStar(HeavenStem target) {
        int step = Math.floorMod(target.index / 2 - index / 2, 5);
        return new TenStar(step * 2 + (target.index % 2 == index % 2 ? 0 : 1));
    }

    @Override
    public String toString() {
        return getName();
    }
}
