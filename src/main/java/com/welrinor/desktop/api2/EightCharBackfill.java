/*
 * Walks every customer in the local store and fills in a missing eight-character display by
 * sending the birth data to the API gateway and then saving the customer. backfillAll drives the
 * loop: ymdFromCustomer supplies the date or causes a skip, missing hour or minute values fall
 * back to defaults, and buildEightCharDisplay turns the JSON reply into the four-pillar string. A
 * failure for one customer is counted and the loop moves on. A failure outside that per-customer
 * block ends the scan early, but the tallies are still printed and the number saved so far is
 * returned.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.util.JsonUtils;

import java.util.List;

/**
 * 八字补算工具
 *
 * 扫描本地客户，为缺失八字的已有客户补算八字显示。
 */
public class EightCharBackfill {

    /**
     * 扫描本地所有客户，对缺失八字的记录调用 API 补算并保存。
     *
     * @return 成功补算的数量
     */
    public int backfillAll() {
        // These four counters feed the final summary line, and only savedCount is returned to the
        // caller.
        int savedCount = 0;
        int skippedAlreadyHas = 0;
        int skippedNoBirthDate = 0;
        int failedCount = 0;

        try {
            CustomerStore store = CustomerStore.getInstance();
            List<Customer> customers = store.listCustomers();
            System.out.println("[EightCharBackfill] 开始扫描，本地客户数=" + customers.size());

            // With no customers the method returns before a gateway is created, so the summary
            // line is not printed.
            if (customers.isEmpty()) return 0;

            DesktopApiGateway api = new DesktopApiGateway();

            for (Customer c : customers) {
                // 已有八字 → 跳过
                String eightChar = c.getEightCharDisplay();
                if (eightChar != null && !eightChar.trim().isEmpty()) {
                    skippedAlreadyHas++;
                    continue;
                }

                // 无出生日期 → 跳过
                int[] ymd = ymdFromCustomer(c);
                if (ymd == null) {
                    skippedNoBirthDate++;
                    System.out.println("[EightCharBackfill] 跳过(无出生日期): id=" + c.getId() + " name=" + c.getName()
                            + " birthYear=" + c.getBirthYear() + " birthMonth=" + c.getBirthMonth()
                            + " birthDay=" + c.getBirthDay() + " birthDate=" + c.getBirthDate());
                    continue;
                }

                // 时辰缺失降级为午时(12)，分钟缺失降级为0分
                Integer ch = c.getBirthHour();
                Integer cm = c.getBirthMinute();
                // A negative stored hour marks the hour as unknown, and then the minute is ignored
                // too, so minuteMissing can only be true when the hour is known. Example: hour -1
                // and minute 30 become 12:00 with a "**" hour pillar, while hour 8 and minute -1
                // become 8:00.
                boolean shichenMissing = ch != null && ch < 0;
                boolean minuteMissing = !shichenMissing && cm != null && cm < 0;
                // A null hour or minute is not treated as unknown: it becomes 0, and the hour
                // pillar is still shown.
                int h = shichenMissing ? 12
                        : (ch != null ? ch : 0);
                int min = shichenMissing ? 0
                        : (minuteMissing ? 0
                                : (cm != null ? cm : 0));
                // A null or empty gender is sent as "男".
                String gender = (c.getGender() != null && !c.getGender().isEmpty())
                        ? c.getGender() : "男";

                // The coordinates are passed on exactly as the customer returns them, with no
                // range check.
                double lon = c.getBirthPlaceLongitude();
                double lat = c.getBirthPlaceLatitude();

                // This inner try keeps one customer's API or parsing exception from stopping the
                // rest; such a customer is counted as failed and is not saved.
                try {
                    System.out.println("[EightCharBackfill] 调用API: id=" + c.getId()
                            + " name=" + c.getName()
                            + " ymdh=" + ymd[0] + "-" + ymd[1] + "-" + ymd[2] + " " + h + ":" + min + (shichenMissing ? "(时辰未知)" : minuteMissing ? "(分钟未知)" : "")
                            + " gender=" + gender
                            + " lon=" + lon + " lat=" + lat);
                    String result = api.calculateEightChar(
                            ymd[0], ymd[1], ymd[2], h, min, gender, lon, lat);

                    System.out.println("[EightCharBackfill] API返回: " + (result == null ? "null" : result.length() > 200 ? result.substring(0, 200) + "..." : result));

                    // A reply that is null, empty or has no eightChar object yields an empty
                    // display, which is counted as a failure and leaves the customer unsaved.
                    String display = buildEightCharDisplay(result, shichenMissing);
                    if (display != null && !display.isEmpty()) {
                        c.setEightCharDisplay(display);
                        store.saveCustomer(c);
                        savedCount++;
                        System.out.println("[EightCharBackfill] 已补算: " + c.getName() + " -> " + display);
                    } else {
                        System.err.println("[EightCharBackfill] 补算结果为空，跳过: id=" + c.getId() + " name=" + c.getName());
                        failedCount++;
                    }
                } catch (Exception e) {
                    failedCount++;
                    System.err.println("[EightCharBackfill] 补算失败 id=" + c.getId()
                            + " name=" + c.getName() + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reached when anything outside the per-customer try throws, such as getting the store
            // or listing customers; the counters keep whatever values they had at that point.
            System.err.println("[EightCharBackfill] 扫描异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }

        System.out.println("[EightCharBackfill] 补算完成: 成功=" + savedCount
                + " 跳过(已有八字)=" + skippedAlreadyHas
                + " 跳过(无出生日期)=" + skippedNoBirthDate
                + " 失败=" + failedCount);
        return savedCount;
    }

    /** 从 Customer 中提取 [year, month, day]，字段优先，birthDate 字符串回退 */
    private int[] ymdFromCustomer(Customer c) {
        // The separate fields are used only when all three are positive. If any is null or not
        // positive, the birthDate string is tried instead; for example, year 1990, month null and
        // birthDate "1990-05-12" give [1990, 5, 12].
        int y = c.getBirthYear() != null ? c.getBirthYear() : 0;
        int m = c.getBirthMonth() != null ? c.getBirthMonth() : 0;
        int d = c.getBirthDay() != null ? c.getBirthDay() : 0;
        if (y > 0 && m > 0 && d > 0) return new int[]{y, m, d};

        String bd = c.getBirthDate();
        if (bd == null || bd.isEmpty()) return null;
        try {
            // Only a string with exactly three dash-separated parts is accepted, and a
            // number-format error returns null instead of throwing. Values are checked only for
            // being positive, not against calendar ranges.
            String[] parts = bd.split("-");
            if (parts.length != 3) return null;
            y = Integer.parseInt(parts[0].trim());
            m = Integer.parseInt(parts[1].trim());
            d = Integer.parseInt(parts[2].trim());
            if (y <= 0 || m <= 0 || d <= 0) return null;
            return new int[]{y, m, d};
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 API JSON 返回中提取八字显示，如 "甲子 乙丑 丙寅 丁卯" */
    private String buildEightCharDisplay(String apiResponse, boolean shichenMissing) {
        // Each pillar is a stem and branch pair, and the pillars are joined by spaces. Absent
        // fields become empty strings, and trim removes only leading and trailing spaces. When the
        // hour is unknown, the hour pillar is replaced by "**", for example "甲子 乙丑 丙寅 **".
        if (apiResponse == null || apiResponse.isEmpty()) return "";
        JsonNode root = JsonUtils.parseTree(apiResponse);
        JsonNode ec = root.path("eightChar");
        if (ec.isMissingNode()) return "";
        return (ec.path("yearStem").asText("") + ec.path("yearBranch").asText("") + " "
                + ec.path("monthStem").asText("") + ec.path("monthBranch").asText("") + " "
                + ec.path("dayStem").asText("") + ec.path("dayBranch").asText("") + " "
                + (shichenMissing ? "**"
                : (ec.path("hourStem").asText("") + ec.path("hourBranch").asText(""))))
                .trim();
    }
}
