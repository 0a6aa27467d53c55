/*
 * Supplies fixed option lists for the feedback form's drop-downs as public static constants;
 * nothing is computed, and callers only read the values. Most lists are Arrays.asList views, so
 * add and remove throw but set works and writes through to the backing array. The
 * favourable-element and unfavourable-element lists are the very same object as the five-element
 * list, so a change through any one shows in all three. Event templates form a two-column array,
 * each row pairing a short title with a longer prompt text that begins with that title.
 */
package com.welrinor.desktop.model;

import java.util.Arrays;
import java.util.List;

/**
 * 反馈表单下拉选项。
 */
public class FeedbackOptions {

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing an option at runtime throws
     * UnsupportedOperationException; new options have to be added here in the source.
     */
    public static final List<String> OCCUPATIONS = Arrays.asList(
            "未知", "老板/企业主", "高管", "中层管理", "普通职员",
            "工程师/技术", "程序员", "设计师", "教师", "医生", "护士",
            "公务员/事业编", "金融从业者", "销售", "服务业", "个体经营",
            "自由职业", "工人", "农民", "军警", "全职主妇/夫",
            "学生", "待业", "退休", "其他");

    /**
     * As in the occupation, education, wealth and marriage lists, index 0 holds the same unknown
     * entry.
     */
    public static final List<String> INDUSTRIES = Arrays.asList(
            "未知", "互联网/IT", "金融/保险", "政府/事业单位", "教育/培训",
            "医疗/医药", "制造/工业", "建筑/房地产", "商贸/零售", "餐饮/酒店",
            "物流/运输", "能源/矿产", "农林牧渔", "文娱/传媒", "法律/咨询",
            "综合服务业", "其他");

    public static final List<String> EDUCATIONS = Arrays.asList(
            "未知", "小学", "初中", "高中", "中专", "大专", "本科", "硕士", "博士", "其他");

    public static final List<String> WEALTH_LEVELS = Arrays.asList(
            "未知", "负债", "贫困", "温饱", "小康", "中产", "富裕", "富有", "富豪");

    public static final List<String> MARRIAGE_STATUSES = Arrays.asList(
            "未知", "未婚", "已婚", "二婚", "三婚", "离异", "丧偶", "同性");

    /** 吉凶选项 */
    public static final List<String> JIXIONG_OPTIONS = Arrays.asList("平", "吉", "凶");

    /**
     * 事件类型模板选项（标题 + 占位符）。
     * 每项 [标题, 详情模板占位符]
     */
    public static final String[][] EVENT_TEMPLATES = {
            {"职业变动", "职业变动（入职/跳槽/转行/升职/创业/失业）：时间、行业职务、结果"},
            {"财运", "财运（发财/破财/负债/投资）：时间、金额量级、事由"},
            {"婚姻感情", "婚姻感情（恋爱/结婚/离异/外遇/丧偶）：时间、对方情况、结果"},
            {"学业考试", "学业考试（升学/考试/落榜）：时间、学校或考试、结果"},
            {"疾病灾祸", "疾病灾祸（疾病/手术/意外/官司）：时间、部位或事由、结果"},
            {"置业搬迁", "置业搬迁（买房/卖房/搬家/移民）：时间、地点、结果"},
    };

    /** 日主旺衰选项 */
    public static final List<String> WANGSHUI_OPTIONS = Arrays.asList(
            "未知", "身旺", "偏旺", "平和", "偏弱", "身弱", "从强", "从弱", "假从强", "假从弱");

    /** 格局选项 */
    public static final List<String> GEJU_OPTIONS = Arrays.asList(
            "正财格", "偏财格", "正官格", "七杀格", "正印格", "偏印格",
            "食神格", "伤官格", "比肩格", "劫财格", "建禄格", "月刃格",
            "从财格", "从官格", "从杀格", "从儿格", "从强格", "从弱格",
            "化气格", "专旺格", "杂气格", "外格", "其他");

    /** 五行重点选项（金/木/水/火/土） */
    public static final List<String> WUXING_OPTIONS = Arrays.asList(
            "金", "木", "水", "火", "土");

    /** 喜用神选项（金/木/水/火/土） */
    public static final List<String> XIYONGSHEN_OPTIONS = WUXING_OPTIONS;

    /** 天干选项（附加五行属性） */
    public static final List<String> TIANGAN_OPTIONS = Arrays.asList(
            "甲（木）", "乙（木）",
            "丙（火）", "丁（火）",
            "戊（土）", "己（土）",
            "庚（金）", "辛（金）",
            "壬（水）", "癸（水）");

    /** 地支选项（附加五行属性） */
    public static final List<String> DIZHI_OPTIONS = Arrays.asList(
            "子（水）", "丑（土）",
            "寅（木）", "卯（木）",
            "辰（土）", "巳（火）",
            "午（火）", "未（土）",
            "申（金）", "酉（金）",
            "戌（土）", "亥（水）");

    /** 忌神选项（金/木/水/火/土） */
    public static final List<String> JISHEN_OPTIONS = WUXING_OPTIONS;
}
