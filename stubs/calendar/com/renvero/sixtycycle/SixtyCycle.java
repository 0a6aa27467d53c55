package com.renvero.sixtycycle;

/**
 * 六十甲子
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Index 0 is 甲子; the stem is index mod 10 and the branch index mod 12.
 */
public class SixtyCycle {
    private final int index;

    private SixtyCycle(int index) {
        this.index = Math.floorMod(index, 60);
    }

    public static SixtyCycle fromIndex(int index) {
        return new SixtyCycle(index);
    }

    public int getIndex() {
        return index;
    }

    public HeavenStem getHeavenStem() {
        return HeavenStem.fromIndex(index % 10);
    }

    public EarthBranch getEarthBranch() {
        return EarthBranch.fromIndex(index % 12);
    }

    public String getName() {
        return getHeavenStem().getName() + getEarthBranch().getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
