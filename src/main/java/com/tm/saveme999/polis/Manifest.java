/*
 * Holds the app's custom permission name strings as constants in the nested permission class.
 */
package com.tm.saveme999.polis;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.tm.saveme999.polis.permission.C2D_MESSAGE";
    
    public static final String MAPS_RECEIVE="com.tm.saveme999.polis.permission.MAPS_RECEIVE";
  }
}
