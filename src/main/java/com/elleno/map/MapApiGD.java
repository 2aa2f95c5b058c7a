package com.elleno.map;

/**
 * The map page of MapApiTD while LocateClient.TYPE is 0: its own location then comes from
 * LocateApiGD, so the camera, the marker and the picked places are all in gcj02.
 */
public class MapApiGD extends MapApiTD {
}
