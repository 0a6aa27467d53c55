package com.welrinor.desktop.util;

import com.renvero.eightchar.EightChar;
import com.renvero.lunar.LunarDay;
import com.renvero.solar.SolarDay;
import com.renvero.solar.SolarTerm;
import com.renvero.solar.SolarTime;

/**
 * 二十四节气 / 干支纪年 日历工具类。
 *
 * <p>基于 {@code com.renvero:tyme} 库实现。</p>
 *
 * <h3>干支纪年</h3>
 * <p>干支年以立春为界。</p>
 *
 * <h3>线程安全</h3>
 * <p>所有方法均为静态方法，仅读取常量映射表。</p>
 */
public class SolarTermCalendar {

    /**
     * 月索引映射：termSlot -> 节气索引
     * <p>对应 24 节气中的十二节，用于 {@code SolarTerm.fromIndex()} 取值。</p>
     */
    private static final int[] MONTH_TERM_INDEXES = {
        3,   // termSlot 0: 立春
        5,   // termSlot 1: 惊蛰
        7,   // termSlot 2: 清明
        9,   // termSlot 3: 立夏
        11,  // termSlot 4: 芒种
        13,  // termSlot 5: 小暑
        15,  // termSlot 6: 立秋
        17,  // termSlot 7: 白露
        19,  // termSlot 8: 寒露
        21,  // termSlot 9: 立冬
        23,  // termSlot 10: 大雪
        1    // termSlot 11: 小寒
    };

    private SolarTermCalendar() {
    }

    /**
     * 获取指定年份的立春~下一立春前一日标题文本。
     *
     * @param year 年份
     * @return 时间文本（如 "Y年M月D日-Y年M月D日"）；转换失败返回空字符串
     */
    public static String termRangeText(int year) {
        try {
            // The range runs from 立春 of year to the day before 立春 of year + 1, with both ends
            // inclusive and whole days rather than exact moments.
            SolarDay start = SolarTerm.fromIndex(year, 3).getJulianDay().getSolarDay();
            SolarDay end = SolarTerm.fromIndex(year + 1, 3).getJulianDay().getSolarDay().next(-1);
            return start.getYear() + "年" + start.getMonth() + "月" + start.getDay() + "日-"
                + end.getYear() + "年" + end.getMonth() + "月" + end.getDay() + "日";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取指定年份的立春~立春起止日期对（"YYYY/M/D"格式）。
     *
     * @return @String[] 长度2：[0]起始（YYYY/M/D），[1]结束（YYYY/M/D）；失败返回 ["",""]
     */
    public static String[] termRangeParts(int year) {
        try {
            SolarDay start = SolarTerm.fromIndex(year, 3).getJulianDay().getSolarDay();
            SolarDay end = SolarTerm.fromIndex(year + 1, 3).getJulianDay().getSolarDay().next(-1);
            String startStr = start.getYear() + "/" + start.getMonth() + "/" + start.getDay();
            String endStr = end.getYear() + "/" + end.getMonth() + "/" + end.getDay();
            return new String[]{startStr, endStr};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    /**
     * 获取指定节气月的起始~结束时间文本。
     *
     * @param year          所属年份（立春起算）
     * @param monthTermSlot 节气月索引（0=立春, 1=惊蛰, ..., 11=小寒）
     * @return 时间文本（如 "M月D日-M月D日"）
     */
    public static String monthRangeText(int year, int monthTermSlot) {
        try {
            int targetYear = year;
            // Slot 11 (小寒) is looked up in year + 1 so it stays after the other slots of the
            // same 立春 year. A slot outside 0-11 throws on the array index, and an empty string is
            // returned.
            if (monthTermSlot == 11) {
                targetYear = year + 1;
            }
            SolarDay start = SolarTerm.fromIndex(
                targetYear, MONTH_TERM_INDEXES[monthTermSlot]).getJulianDay().getSolarDay();
            int endYear, endTermIndex;
            // Each month ends the day before the next 节. Slot 11 ends before 立春 of the following
            // year, slot 10 before 小寒 (index 1) of year + 1, and the rest before the next table
            // entry in year. For example, slot 0 ends the day before 惊蛰 (index 5).
            if (monthTermSlot == 11) {
                endYear = targetYear;
                endTermIndex = 3;
            } else if (monthTermSlot == 10) {
                endYear = year + 1;
                endTermIndex = 1;
            } else {
                endYear = year;
                endTermIndex = MONTH_TERM_INDEXES[monthTermSlot + 1];
            }
            SolarDay end = SolarTerm.fromIndex(endYear, endTermIndex)
                .getJulianDay().getSolarDay().next(-1);
            return start.getMonth() + "月" + start.getDay() + "日-"
                + end.getMonth() + "月" + end.getDay() + "日";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取指定节气月的起始~结束日期对（"YYYY/M/D"格式）。
     *
     * @return @String[] 长度2：[0]起始（YYYY/M/D），[1]结束（YYYY/M/D）；失败返回 ["",""]
     */
    public static String[] monthRangeParts(int year, int monthTermSlot) {
        // The start and end rules match monthRangeText and monthDayRangeParts, so a change must go
        // to all three.
        try {
            int targetYear = year;
            if (monthTermSlot == 11) {
                targetYear = year + 1;
            }
            SolarDay start = SolarTerm.fromIndex(
                targetYear, MONTH_TERM_INDEXES[monthTermSlot]).getJulianDay().getSolarDay();
            int endYear, endTermIndex;
            if (monthTermSlot == 11) {
                endYear = targetYear;
                endTermIndex = 3;
            } else if (monthTermSlot == 10) {
                endYear = year + 1;
                endTermIndex = 1;
            } else {
                endYear = year;
                endTermIndex = MONTH_TERM_INDEXES[monthTermSlot + 1];
            }
            SolarDay end = SolarTerm.fromIndex(endYear, endTermIndex)
                .getJulianDay().getSolarDay().next(-1);
            String startStr = start.getYear() + "/" + start.getMonth() + "/" + start.getDay();
            String endStr = end.getYear() + "/" + end.getMonth() + "/" + end.getDay();
            return new String[]{startStr, endStr};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    /**
     * 查询公历日期是否为节气日。
     *
     * @return 节气名称（如"冬至"），非节气日返回空字符串
     */
    public static String solarTermName(int year, int month, int day) {
        try {
            SolarDay sd = SolarDay.fromYmd(year, month, day);
            // Day index 0 is the day a term begins. Other days inside the term return an empty
            // string.
            if (sd.getTermDay().getDayIndex() != 0) {
                return "";
            }
            return sd.getTerm().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 查询公历日期的节气分类。
     *
     * @return "节"（12节）/ "气"（12气）/ "" （非节气日）
     */
    public static String jieQiKind(int year, int month, int day) {
        try {
            SolarDay sd = SolarDay.fromYmd(year, month, day);
            if (sd.getTermDay().getDayIndex() != 0) {
                return "";
            }
            // Odd indexes are the 节 listed in MONTH_TERM_INDEXES (立春 3, 惊蛰 5, and so on), and even
            // indexes are the 气.
            return (sd.getTerm().getIndex() % 2 == 1) ? "节" : "气";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取节气日的详细信息（节气时间、名称、种类）。
     *
     * @return [节气时间文本, 节气名称, 节气种类]；非节气日或查询失败返回 null
     */
    public static String[] termDetails(int year, int month, int day) {
        try {
            SolarDay sd = SolarDay.fromYmd(year, month, day);
            if (sd.getTermDay().getDayIndex() != 0) {
                return null;
            }
            SolarTerm term = sd.getTerm();
            // SolarTerm → Julian → 交节时刻的时分秒
            SolarTime termTime = term.getJulianDay().getSolarTime();
            // The hour is not zero-padded, so the output looks like 4:05:09, not 04:05:09.
            String timeStr = termTime.getHour() + ":"
                + twoDigit(termTime.getMinute()) + ":"
                + twoDigit(termTime.getSecond());
            // This uses isJie/isQi rather than the index parity used in jieQiKind, so the two must
            // agree.
            String kind = term.isJie() ? "节" : (term.isQi() ? "气" : "");
            return new String[]{timeStr, term.getName(), kind};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判定某个小时是否属于指定时辰。
     *
     * @param hour  小时（0-23）
     * @param index 时辰索引（0-11，0=子时）
     * @return true 若该小时属于指定时辰（包含起始小时，不含结束小时）
     */
    public static boolean isInShichenHour(int hour, int index) {
        if (index < 0 || index > 11) {
            return false;
        }
        if (index == 0) {
            // 子时：23:00-00:59 跨日
            return hour >= 23 || hour < 1;
        }
        // Index i from 1 covers hours 2i-1 and 2i: index 1 is hours 1-2, index 6 is 11-12, and
        // index 11 is 21-22. Hours outside 0-23 are not checked.
        int startHour = index * 2 - 1;
        return hour >= startHour && hour < startHour + 2;
    }

    /**
     * 获取指定公历日期的周几。
     *
     * @return "周一" ~ "周日"；查询失败返回空字符串
     */
    public static String weekdayName(int year, int month, int day) {
        try {
            SolarDay sd = SolarDay.fromYmd(year, month, day);
            return "周" + sd.getWeek().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取指定公历日期的中文农历名。
     *
     * @return 农历月名 + 农历日名（如"十月廿八"）；查询失败返回空字符串
     */
    public static String lunarDayName(int year, int month, int day) {
        try {
            SolarDay sd = SolarDay.fromYmd(year, month, day);
            LunarDay ld = sd.getLunarDay();
            // Only the month name is rewritten, and a leap prefix stays, so 闰十一月 becomes 闰冬月.
            return ld.getLunarMonth().getName().replace("十一月", "冬月").replace("十二月", "腊月")
                + ld.getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取公历日期的日干支、月干支、年干支（按当日 12:00 计算）。
     *
     * @param year  公历年
     * @param month 公历月
     * @param day   公历日
     * @return 日/月/年三段干支数组，长度 3；查询失败各段为空字符串
     */
    public static String[] baziParts(int year, int month, int day) {
        try {
            // Fixed noon keeps the day pillar away from the 23:00 子时 boundary. Month and year
            // pillars still change at the exact term moment, so on a 节 day whose moment is after
            // 12:00 the previous month's pillar is returned.
            SolarTime st = SolarTime.fromYmdHms(year, month, day, 12, 0, 0);
            EightChar ec = st.getLunarHour().getEightChar();
            String dayN = ec.getDay().getName();
            String monthN = ec.getMonth().getName();
            String yearN = ec.getYear().getName();
            return new String[]{dayN, monthN, yearN};
        } catch (Exception e) {
            return new String[]{"", "", ""};
        }
    }

    /** 格式化两位数（不足补零）。 */
    private static String twoDigit(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * 获取指定节气月的起始~结束日期组成对（"M/D"格式，用于气泡展示）。
     *
     * @return @String[] 长度2：[0]起始（M/D），[1]结束（M/D）；失败返回 ["",""]
     */
    public static String[] monthDayRangeParts(int year, int monthTermSlot) {
        try {
            int targetYear = year;
            if (monthTermSlot == 11) {
                targetYear = year + 1;
            }
            SolarDay start = SolarTerm.fromIndex(
                targetYear, MONTH_TERM_INDEXES[monthTermSlot]).getJulianDay().getSolarDay();
            int endYear, endTermIndex;
            if (monthTermSlot == 11) {
                endYear = targetYear;
                endTermIndex = 3;
            } else if (monthTermSlot == 10) {
                endYear = year + 1;
                endTermIndex = 1;
            } else {
                endYear = year;
                endTermIndex = MONTH_TERM_INDEXES[monthTermSlot + 1];
            }
            SolarDay end = SolarTerm.fromIndex(endYear, endTermIndex)
                .getJulianDay().getSolarDay().next(-1);
            String startStr = start.getMonth() + "/" + start.getDay();
            String endStr = end.getMonth() + "/" + end.getDay();
            return new String[]{startStr, endStr};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    /**
     * 获取指定节气月的月首节气及其后一个节气的名称对（用于气泡展示）。
     *
     * @return @String[] 长度2：[0]月首节气名，[1]其后一个节气名；失败返回 ["",""]
     */
    public static String[] termNamePair(int year, int monthTermSlot) {
        try {
            int targetYear = year;
            if (monthTermSlot == 11) {
                targetYear = year + 1;
            }
            int idx = MONTH_TERM_INDEXES[monthTermSlot];
            SolarTerm starter = SolarTerm.fromIndex(targetYear, idx);
            int nextIdx = idx + 1;
            // Only slot 10 (大雪, index 23) wraps here, and it gives index 0 looked up in the same
            // targetYear.
            if (nextIdx > 23) {
                nextIdx = 0;
            }
            SolarTerm ender = SolarTerm.fromIndex(targetYear, nextIdx);
            return new String[]{starter.getName(), ender.getName()};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    /**
     * 查询指定节气月的公历开始日期文本（第 11 号月即小寒取下一年）。
     *
     * @param year 年份（从立春起算）
     * @param monthTermSlot 月索引（0=立春, 1=惊蛰, ..., 11=小寒）
     * @return "M/D"；失败返回空字符串
     */
    public static String monthDayText(int year, int monthTermSlot) {
        try {
            int targetYear = year;
            if (monthTermSlot == 11) targetYear = year + 1;
            SolarDay start = SolarTerm.fromIndex(
                targetYear, MONTH_TERM_INDEXES[monthTermSlot]).getJulianDay().getSolarDay();
            return start.getMonth() + "/" + start.getDay();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 查询指定节气月开始日期偏移若干天后的日期文本。
     *
     * @param year 年份（从立春起算）
     * @param monthTermSlot 月索引（0=立春, 1=惊蛰, ..., 11=小寒）
     * @param days 天数偏移
     * @return "M月D日"；失败返回空字符串
     */
    public static String shiftedDate(int year, int monthTermSlot, int days) {
        try {
            int targetYear = year;
            if (monthTermSlot == 11) targetYear = year + 1;
            SolarDay start = SolarTerm.fromIndex(
                targetYear, MONTH_TERM_INDEXES[monthTermSlot]).getJulianDay().getSolarDay();
            // Negative days move backwards, counted from the start day of the 节.
            SolarDay shifted = start.next(days);
            return shifted.getMonth() + "月" + shifted.getDay() + "日";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 查询指定公历年的干支纪年（取该年立春次日 12:00 的年柱）。
     *
     * @param year 公历年
     * @return 干支纪年；查询失败返回空字符串
     */
    public static String yearGanZhi(int year) {
        try {
            // The day after 立春 is used at noon, so the year pillar is already the new one whatever
            // time 立春 falls on its own day.
            SolarDay startDay = SolarTerm.fromIndex(year, 3).getJulianDay().getSolarDay().next(1);
            SolarTime startTime = SolarTime.fromYmdHms(
                startDay.getYear(), startDay.getMonth(), startDay.getDay(), 12, 0, 0);
            return startTime.getLunarHour().getEightChar().getYear().getName();
        } catch (Exception e) {
            return "";
        }
    }
}
