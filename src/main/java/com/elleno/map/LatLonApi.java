/*
 * A plain latitude and longitude pair; the fields are public and mutable, and the getters only
 * read them.
 */
package com.elleno.map;

/**
 * A point given by latitude and longitude, in the coordinate system of the back end that made it.
 */
public class LatLonApi {
    public double latitude;
    public double longitude;

    public LatLonApi(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
