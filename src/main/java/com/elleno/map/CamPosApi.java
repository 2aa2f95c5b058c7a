/*
 * Holds a map camera as a LatLonApi centre plus a public, mutable zoom level.
 */
package com.elleno.map;

/**
 * Camera position of a map: the centre point and the zoom level.
 */
public class CamPosApi extends LatLonApi {
    public float zoom;

    public CamPosApi(double latitude, double longitude, float zoom) {
        super(latitude, longitude);
        this.zoom = zoom;
    }
}
