/*
 * Holds three display price strings that start as fixed defaults and are overwritten by a
 * background thread from fetched subscription plans. refresh maps each plan's level and duration
 * onto one field as formatted text, while the getters read the volatile fields without waiting and
 * return defaults until the loader writes. stripPriceText separately removes price fragments from
 * descriptive text.
 */
package com.welrinor.desktop.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户套餐定价缓存。
 *
 * <p>启动后台异步拉取 API 的套餐数据，刷新价格文本。失败回退到默认值。</p>
 *
 * <p>UI 线程从 {@link #getMonthlyPrice()} / {@link #getYearlyPrice()} / {@link #getThreeYearPrice()}
 * 读取定价，永远不阻塞。</p>
 */
public final class MembershipPrices {

    private static final Logger logger = LoggerFactory.getLogger(MembershipPrices.class);

    /** 默认回退值（API 不可用时使用） */
    private static volatile String monthlyPrice = "¥9.9/1月";
    private static volatile String yearlyPrice = "¥99.9/年";
    private static volatile String threeYearPrice = "¥199.9/3年";

    /**
     * Set only after every plan is processed without an exception; a failure partway keeps earlier
     * field updates but leaves this false.
     */
    private static volatile boolean loaded = false;

    private MembershipPrices() {}

    /**
     * 异步刷新定价（后台线程，不阻塞 UI）。
     *
     * @param gateway DesktopApiGateway 实例（可为 null；为 null 时跳过拉取）
     */
    public static void refresh(com.welrinor.desktop.api.DesktopApiGateway gateway) {
        if (gateway == null) return;

        // Each call starts a new thread; the daemon flag set below keeps it from holding the JVM
        // open.
        Thread loader = new Thread(() -> {
            try {
                com.welrinor.desktop.api2.SubscriptionApi subApi =
                        new com.welrinor.desktop.api2.SubscriptionApi(gateway);
                java.util.List<java.util.Map<String, Object>> plans =
                        com.welrinor.desktop.api2.SubscriptionApi.toMapList(subApi.fetchPlans());

                for (java.util.Map<String, Object> plan : plans) {
                    // A non-String level throws ClassCastException, which ends the loop and is
                    // logged below.
                    String level = (String) plan.getOrDefault("level", "");
                    // 依次尝试 price / priceFen / amount 字段，单位为分
                    int priceFen = firstNumber(plan, "price", "priceFen", "amount");
                    int days = firstNumber(plan, "duration", "durationDays");
                    String durationUnit = (String) plan.getOrDefault("durationUnit", "month");
                    // For example priceFen 9990, days 12 and unit month give ¥99.9/年.
                    String priceText = "¥" + formatFen(priceFen) + "/" + formatDuration(days, durationUnit);

                    // DIAMOND fills the three-year text. GOLD goes to monthly when days is 0 or 1,
                    // which includes a missing duration, and to yearly otherwise. Other levels are
                    // ignored, and a later matching plan overwrites an earlier one.
                    if ("DIAMOND".equals(level)) {
                        threeYearPrice = priceText;
                    } else if ("GOLD".equals(level)) {
                        if (days <= 1) {
                            monthlyPrice = priceText;
                        } else {
                            yearlyPrice = priceText;
                        }
                    }
                }

                loaded = true;
                logger.info("[MembershipPrices] 套餐价格缓存已刷新：体验={} 黄金={} 钻石={}",
                        monthlyPrice, yearlyPrice, threeYearPrice);
            } catch (Exception e) {
                logger.warn("[MembershipPrices] 拉取套餐失败，保留默认值：{}", e.getMessage());
            }
        }, "membership-prices-loader");
        loader.setDaemon(true);
        loader.start();
    }

    public static String getMonthlyPrice() { return monthlyPrice; }
    public static String getYearlyPrice() { return yearlyPrice; }
    public static String getThreeYearPrice() { return threeYearPrice; }
    public static boolean isLoaded() { return loaded; }

    /**
     * 从套餐/服务描述里剥离价格文本（如 "¥599" / "9.9元"），保留纯描述。
     * 供 UI 在需要单独显示价格时使用。
     */
    public static String stripPriceText(String text) {
        // For example "黄金 ¥99.9，，年卡" loses " ¥99.9" and the double comma collapses, giving
        // "黄金，年卡"; "9.9元，月卡" becomes "月卡" once the leading comma is stripped.
        if (text == null || text.isEmpty()) return "";
        return text
                .replaceAll("\\s*\\d+(?:\\.\\d+)?\\s*元", "")
                .replaceAll("\\s*[￥¥]\\s*\\d+(?:\\.\\d+)?", "")
                .replaceAll("，\\s*，", "，")
                .replaceFirst("^[，,\\s]+", "")
                .trim();
    }

    /**
     * Takes the first key whose value is a Number, truncating via intValue, so 99.5 becomes 99;
     * non-numeric values are skipped and no match gives 0.
     */
    private static int firstNumber(java.util.Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object v = map.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
        }
        return 0;
    }

    /** 分 → 元（除 100）。4000 → 40，9990 → 99.9。 */
    private static String formatFen(int fen) {
        // Zero or negative amounts print as 0; 100 becomes 1.00, then 1., then 1.
        if (fen <= 0) return "0";
        double yuan = fen / 100.0;
        // %.2f 会输出 40.00 / 99.90，去掉尾部 0 和 .
        return String.format(java.util.Locale.ROOT, "%.2f", yuan).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Unit matching ignores case; month counts 1, 12 and 36 get special text, while other counts
     * and units are appended raw, so 7 with unit day gives 7day.
     */
    private static String formatDuration(int days, String unit) {
        if ("month".equalsIgnoreCase(unit)) {
            if (days == 1) return "1月";
            if (days == 12) return "年";
            if (days == 36) return "3年";
            return days + "月";
        }
        if ("year".equalsIgnoreCase(unit)) {
            if (days == 1) return "年";
            return days + "年";
        }
        return days + unit;
    }
}
