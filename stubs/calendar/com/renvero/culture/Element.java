package com.renvero.culture;

/**
 * 五行
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * The names run in the generating order, so one step ahead is the element this one generates and
 * two steps ahead the one it restrains.
 */
public class Element {
    public static final String[] NAMES = {"木", "火", "土", "金", "水"};

    private final String[] names;
    private final int index;

    protected Element(String[] names, int index) {
        this.names = names;
        this.index = Math.floorMod(index, names.length);
    }

    protected Element(String[] names, String name) {
        this(names, indexOf(names, name));
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("illegal name: " + name);
    }

    public static Element fromIndex(int index) {
        return new Element(NAMES, index);
    }

    public String getName() {
        return names[index];
    }

    /** The index n steps on, wrapping both ways. */
    protected int nextIndex(int n) {
        return Math.floorMod(index + n, names.length);
    }

    public Element next(int n) {
        return new Element(names, nextIndex(n));
    }

    /** 我生 */
    public Element getReinforce() {
        return next(1);
    }

    /** 我克 */
    public Element getRestrain() {
        return next(2);
    }

    /** 生我 */
    public Element getReinforced() {
        return next(-1);
    }

    /** 克我 */
    public Element getRestrained() {
        return next(-2);
    }

    @Override
    public String toString() {
        return getName();
    }
}
