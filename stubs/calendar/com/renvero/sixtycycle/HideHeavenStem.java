package com.renvero.sixtycycle;

/**
 * 藏干
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class HideHeavenStem {
    private final HeavenStem heavenStem;

    public HideHeavenStem(HeavenStem heavenStem) {
        this.heavenStem = heavenStem;
    }

    public HeavenStem getHeavenStem() {
        return heavenStem;
    }

    public String getName() {
        return heavenStem.getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
