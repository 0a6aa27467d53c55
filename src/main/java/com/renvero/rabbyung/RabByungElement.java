/*
 * Represents one of five elements named in NAMES, with index and name handling taken from Element.
 * Each relation getter calls next with a fixed offset and wraps the result back into this
 * subclass, so callers keep the RabByungElement type.
 */
package com.renvero.rabbyung;

import com.renvero.culture.Element;

/**
 * 饶迥五行
 * 弹指一挥间
 */
public class RabByungElement extends Element {
    /**
     * The relation getters work by position in this array, so reordering these names changes every
     * reinforce and restrain result.
     */
    public static final String[] NAMES = {"木", "火", "土", "铁", "水"};

    public RabByungElement(int index) {
        super(NAMES, index);
    }

    public RabByungElement(String name) {
        super(NAMES, name);
    }

    /**
     * 从索引获取饶迥五行
     *
     * @param index 索引
     * @return 饶迥五行
     */
    public static RabByungElement fromIndex(int index) {
        return new RabByungElement(index);
    }

    /**
     * 从名称获取饶迥五行
     *
     * @param name 名称
     * @return 饶迥五行
     */
    public static RabByungElement fromName(String name) {
        return new RabByungElement(name);
    }

    @Override
    public RabByungElement next(int n) {
        // Wraps the index from nextIndex in a new RabByungElement instead of the base Element
        // type, so the covariant getters below can return it directly.
        return RabByungElement.fromIndex(nextIndex(n));
    }

    /**
     * 获取我生的五行(饶迥五行)
     *
     * @return 饶迥五行
     */
    @Override
    public RabByungElement getReinforce() {
        // Asks for the element one position ahead.
        return next(1);
    }

    /**
     * 获取我克的五行(饶迥五行)
     *
     * @return 饶迥五行
     */
    @Override
    public RabByungElement getRestrain() {
        // Asks for the element two positions ahead.
        return next(2);
    }

    /**
     * 获取生我的五行(饶迥五行)
     *
     * @return 饶迥五行
     */
    @Override
    public RabByungElement getReinforced() {
        // The negative offset asks for the element one position behind.
        return next(-1);
    }

    /**
     * 获取克我的五行(饶迥五行)
     *
     * @return 饶迥五行
     */
    @Override
    public RabByungElement getRestrained() {
        // Asks for the element two positions behind.
        return next(-2);
    }
}
