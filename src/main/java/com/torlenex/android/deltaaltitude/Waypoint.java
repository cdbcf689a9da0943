/*
 * title stays null and altitude stays 0.0 until the lookups fill them in; only the coordinates are
 * set at construction.
 */
package com.torlenex.android.deltaaltitude;

/**
 * A point tapped on the map, with its address and altitude once they are found.
 */
class Waypoint {
    String title;
    double latitude;
    double longitude;
    double altitude;

    Waypoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
