/*
 * Builds a ChartRequest from a saved customer whose hour and minute are -1 and checks what the
 * factory carries over. That means name, customer id and birthplace, both unknown flags, the hour
 * replaced by 12, details turned off, and a chart tree fetched through TestBackend.
 * TestBackend.start() must run first for that fetch.
 */
package com.welrinor.desktop.ui;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.model.Customer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChartRequestFactoryTest {

    @Test
    void storedCustomerReopensWithNameIdAndUnknownHour() {
        TestBackend.start();
        Customer c = new Customer();
        c.setId("c-42");
        c.setName("王五");
        c.setGender("女");
        c.setBirthYear(1990);
        c.setBirthMonth(3);
        c.setBirthDay(7);
        // -1 in both hour and minute marks them unknown; the request then computes at 12:00 and
        // flags both.
        c.setBirthHour(-1);
        c.setBirthMinute(-1);
        c.setBirthPlace("北京 北京市 东城区");

        ChartRequest req = ChartRequestFactory.create(c);

        // Read back through the names MainApp, ChartResultView and NotesTab use.
        assertEquals("王五", req.getName());
        assertEquals("c-42", req.getCustomerId());
        assertEquals("北京 北京市 东城区", req.getBirthPlace());
        assertTrue(req.isHourUnknown());
        assertTrue(req.isMinuteUnknown());
        assertEquals(12, req.getHour());
        assertFalse(req.isIncludeDetails());
        // The chart came from the stand-in and carries the unknown-hour mark.
        assertTrue(req.getTree().path("clientHourUnknown").asBoolean());
    }
}
