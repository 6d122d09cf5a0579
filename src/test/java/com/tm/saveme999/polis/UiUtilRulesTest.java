/*
 * Checks UiUtil's rules for phone numbers, geocoder addresses and lookup responses with the plain
 * Robolectric runner, without the app setup the other tests share.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the profile, report and location screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UiUtilRulesTest {

    /**
     * Accepted: '+' with four digits, and twenty digits. Rejected: four digits without '+',
     * twenty-one digits, a hyphen, two plus signs and null.
     */
    @Test
    public void phoneNumbers() {
        assertTrue(UiUtil.isValidPhoneNumber("+1234"));
        assertTrue(UiUtil.isValidPhoneNumber("01234567890123456789"));
        assertFalse(UiUtil.isValidPhoneNumber("1234"));
        assertFalse(UiUtil.isValidPhoneNumber("012345678901234567890"));
        assertFalse(UiUtil.isValidPhoneNumber("012-3456789"));
        assertFalse(UiUtil.isValidPhoneNumber("++123456"));
        assertFalse(UiUtil.isValidPhoneNumber(null));
    }

    /**
     * The feature name equals the thoroughfare, so the street must appear once, with the parts
     * joined by ", ". An Address with nothing set, or a plain String, gives null.
     */
    @Test
    public void geocodedAddressJoinsEachPartOnce() throws Exception {
        Address address = new Address(Locale.ENGLISH);
        address.setFeatureName("Jalan Ampang");
        address.setThoroughfare("Jalan Ampang");
        address.setLocality("Kuala Lumpur");
        address.setAdminArea("Wilayah Persekutuan");
        address.setPostalCode("50450");
        address.setCountryName("Malaysia");
        JSONObject full = UiUtil.getFullAddressObj(address);
        assertEquals("Jalan Ampang, Kuala Lumpur, Wilayah Persekutuan, 50450, Malaysia", full.getString("addressText"));
        assertEquals("Wilayah Persekutuan", full.getString("state"));
        assertEquals("50450", full.getString("postalCode"));

        assertNull(UiUtil.getFullAddressObj(new Address(Locale.ENGLISH)));
        assertNull(UiUtil.getFullAddressObj("Jalan Ampang"));
    }

    /**
     * Empty and null units and the empty section are skipped, and Malaysia is added after the
     * state. A response whose Code is Failed gives null.
     */
    @Test
    public void addressLookupResponseSkipsEmptyAndNullParts() throws Exception {
        JSONObject response = new JSONObject("{\"Code\":\"Success\",\"Addresses\":[{\"Unit1\":\"\",\"Unit2\":null,"
                + "\"Street\":\"Jalan Tun Razak\",\"Section\":\"\",\"City\":\"Kuala Lumpur\",\"Postcode\":\"50400\","
                + "\"State\":\"WP\"}]}");
        assertEquals("Jalan Tun Razak, Kuala Lumpur, 50400, WP, Malaysia",
                UiUtil.getFullAddressObj(response).getString("addressText"));
        assertNull(UiUtil.getFullAddressObj(new JSONObject("{\"Code\":\"Failed\"}")));
    }
}
