package com.welrinor.desktop.util;

/**
 * 拼音首字母（客户列表 A-Z 分组与 Customer.firstLetter）。
 */
public final class PinyinHelper {

    private PinyinHelper() {
    }

    /**
     * Upper-case initial of a character: a Latin letter itself, a Chinese character the first letter
     * of its first reading (张 → Z); null for anything else.
     */
    public static Character firstLetterOf(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return Character.toUpperCase(c);
        }
        // Same simple name as this class, hence the full name.
        String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
        if (readings == null || readings.length == 0 || readings[0].isEmpty()) return null;
        char first = Character.toUpperCase(readings[0].charAt(0));
        return first >= 'A' && first <= 'Z' ? first : null;
    }
}
