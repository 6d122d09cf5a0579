package com.tm.saveme999.polis;

/**
 * One row of a list screen: a name, a line of details and an icon resource.
 */
public class ListItem {
    private String name;
    private String details;
    private int imgRes;

    public ListItem(String name, String details, int imgRes) {
        this.name = name;
        this.details = details;
        this.imgRes = imgRes;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public int getImgRes() {
        return imgRes;
    }
}
