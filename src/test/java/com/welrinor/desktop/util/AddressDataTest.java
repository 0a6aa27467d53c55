/*
 * Checks AddressRegistry lookups. A province, city and district resolve at level 3 to coordinates
 * within 0.05 degrees, and an international city given by name and country code yields its
 * latitude and time zone. Each of the 34 provinces needs a full name that differs from its short
 * one, more than one city, and a second city with more than one district.
 */
package com.welrinor.desktop.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AddressDataTest {

    private final AddressRegistry registry = AddressRegistry.getInstance();

    @Test
    void birthplaceResolvesToItsCoordinates() {
        // The default birthplace of Preferences: "北京 北京市 东城区".
        AddressRegistry.AddressResult r = registry.resolveDistrict("北京", "北京市", "东城区");
        assertEquals(3, r.level);
        assertEquals(116.42, r.longitude, 0.05);
        assertEquals(39.92, r.latitude, 0.05);

        AddressRegistry.AddressResult tokyo = registry.resolveInternationalCity("东京", "JP");
        assertEquals(35.69, tokyo.latitude, 0.05);
        assertEquals("Asia/Tokyo", tokyo.timezone);
    }

    @Test
    void everyProvinceIsKnownByItsShortNameAndHasACityWithADistrict() {
        List<String> provinces = registry.getProvinceNames();
        assertEquals(34, provinces.size());
        for (String p : provinces) {
            // A full name missing from AddressRegistry's table would come back unshortened.
            assertNotEquals(p, registry.toFullName(p), p);
            List<String> cities = registry.listCitiesByProvince(p);
            assertTrue(cities.size() > 1, p);
            // cities.get(1) is used, so this also needs each province to list at least two cities.
            assertTrue(registry.listDistricts(p, cities.get(1)).size() > 1, p);
        }
    }
}
