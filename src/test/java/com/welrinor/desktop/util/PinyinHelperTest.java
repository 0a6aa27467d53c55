/*
 * Checks PinyinHelper.firstLetterOf: Chinese characters give their upper-case initial, Latin
 * letters come back upper-cased, and digits or punctuation give null.
 */
package com.welrinor.desktop.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PinyinHelperTest {

    @Test
    void initialsOfNames() {
        assertEquals('Z', PinyinHelper.firstLetterOf('张'));
        assertEquals('L', PinyinHelper.firstLetterOf('李'));
        assertEquals('O', PinyinHelper.firstLetterOf('欧'));
        assertEquals('T', PinyinHelper.firstLetterOf('t'));
        assertNull(PinyinHelper.firstLetterOf('3'));
        assertNull(PinyinHelper.firstLetterOf('·'));
    }
}
