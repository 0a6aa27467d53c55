/*
 * Builds a ChartRequest to recalculate a chart from a stored Customer's birth data. It checks the
 * birth time, replaces unknown hour or minute values with defaults, and calls the app's API
 * gateway, choosing the true-solar call when the customer has a true-solar-time value. The JSON
 * result is parsed, marked for unknown time parts, and stored together with every input used.
 */
package com.welrinor.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.aiprompt.BirthplaceDialog;
import com.welrinor.desktop.bazi.ui.BaziCalc;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;

public final class ChartRequestFactory {
    private ChartRequestFactory() {
    }

    public static ChartRequest create(Customer customer) {
        Integer year = customer.getBirthYear();
        Integer month = customer.getBirthMonth();
        Integer day = customer.getBirthDay();
        Integer hour = customer.getBirthHour();
        Integer minute = customer.getBirthMinute();
        // Any one of the five missing values stops the whole request, so no partial request is
        // built.
        if (year == null || month == null || day == null || hour == null || minute == null) {
            throw new IllegalStateException("该记录缺少出生时间，无法重新排盘");
        }

        // Negative hour/minute values mark an unknown time; defaults are used for the calculation
        boolean hourUnknown = hour < 0;
        boolean minuteUnknown = minute < 0;
        // For example, hour -1 and minute -1 are calculated as 12:00, while the two flags keep the
        // unknown state for the tree and the request.
        int finalHour = hourUnknown ? 12 : hour;
        int finalMinute = minuteUnknown ? 0 : minute;

        double longitude = customer.getBirthPlaceLongitude();
        double latitude = customer.getBirthPlaceLatitude();
        // Always computed, but only the true-solar call receives it.
        Double tzOffset = BirthplaceDialog.timezoneFromLongitude(longitude, latitude);
        String gender = customer.getGender() != null && !customer.getGender().isEmpty() ? customer.getGender() : "男";
        // Any non-empty value selects true solar time; the string's content is not read.
        boolean trueSolar = customer.getTrueSolarTime() != null && !customer.getTrueSolarTime().isEmpty();
        String name = customer.getName();

        DesktopApiGateway api = AppState.getInstance().getApiClient();
        String json = trueSolar
                ? api.calculateEightCharWithTrueSolar(year, month, day, finalHour, finalMinute, gender, longitude, latitude, tzOffset)
                : api.calculateEightChar(year, month, day, finalHour, finalMinute, gender, longitude, latitude);

        ChartRequest req = new ChartRequest();
        JsonNode tree = JsonUtils.parseTree(json);
        if (hourUnknown || minuteUnknown) {
            // The cast needs the parsed result to be a JSON object; any other root type throws
            // ClassCastException.
            BaziCalc.applyUnknownTime((ObjectNode) tree, hourUnknown, minuteUnknown);
        }
        req.setTree(tree);
        req.setYear(year);
        req.setMonth(month);
        req.setDay(day);
        req.setHour(finalHour);
        req.setMinute(finalMinute);
        req.setHourUnknown(hourUnknown);
        req.setMinuteUnknown(minuteUnknown);
        req.setGender(gender);
        req.setLongitude(longitude);
        req.setLatitude(latitude);
        req.setTrueSolar(trueSolar);
        req.setName(name);
        req.setCustomerId(customer.getId());
        req.setBirthPlace(customer.getBirthPlace() != null ? customer.getBirthPlace() : "");
        req.setIncludeDetails(false);
        return req;
    }
}
