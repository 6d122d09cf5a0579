/*
 * Holds one event's name, address, coordinates and description, fixed at construction and read
 * back through getters.
 */
package com.tm.saveme999.polis;

/**
 * One nearby emergency event as the web service reports it.
 */
public class EventInfo {
    private String eventName;
    private String address;
    private double lng;
    private double lat;
    private String description;

    /**
     * As in AgencyInfo, longitude comes before latitude here; swapping them still compiles, since
     * both are doubles.
     */
    public EventInfo(String eventName, String address, double lng, double lat, String description) {
        this.eventName = eventName;
        this.address = address;
        this.lng = lng;
        this.lat = lat;
        this.description = description;
    }

    public String getEventName() {
        return eventName;
    }

    public String getAddress() {
        return address;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public String getDescription() {
        return description;
    }
}
