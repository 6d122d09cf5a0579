/*
 * Holds one agency's name, address, type code, coordinates and phone number, all set once by the
 * constructor and only read back through getters.
 */
package com.tm.saveme999.polis;

/**
 * One nearby agency as the web service reports it; agencyType is one of UiUtil.AGENCY_TYPE_*.
 */
public class AgencyInfo {
    private String agencyName;
    private String address;
    private int agencyType;
    private double lng;
    private double lat;
    private String phoneNumber;

    /**
     * Longitude comes before latitude in this parameter list, so callers passing coordinates by
     * position must keep that order.
     */
    public AgencyInfo(String agencyName, String address, int agencyType, double lng, double lat, String phoneNumber) {
        this.agencyName = agencyName;
        this.address = address;
        this.agencyType = agencyType;
        this.lng = lng;
        this.lat = lat;
        this.phoneNumber = phoneNumber;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getAddress() {
        return address;
    }

    public int getAgencyType() {
        return agencyType;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
