/*
 * A mutable holder for one saved location's ID, name, address, coordinates and extra text, filled
 * field by field through setters.
 */
package com.tm.saveme999.polis;

/**
 * A preset location the user saved; PresetLocUtil stores a list of them.
 */
public class PresetLocationInfo {
    /**
     * No constructor is declared, so a new instance starts with null strings and zero coordinates
     * until each setter is called.
     */
    private String presetID;
    private String locationName;
    private String address;
    private double lat;
    private double lng;
    private String extraInfo;

    public String getPresetID() {
        return presetID;
    }

    /**
     * Nothing here generates or checks the ID; it holds whatever string is set, including null.
     */
    public void setPresetID(String presetID) {
        this.presetID = presetID;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
