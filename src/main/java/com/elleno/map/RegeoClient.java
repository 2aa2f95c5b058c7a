/*
 * Picks RegeoApiTD when LocateClient.TYPE is 1, otherwise RegeoApiGD by class name, and forwards
 * both calls to it.
 */
package com.elleno.map;

import android.content.Context;

public class RegeoClient implements RegeoApi {
    public RegeoClient() {
        if (LocateClient.TYPE == 1) {
            api = (RegeoApi) LocateClient.newApi(RegeoApiTD.class.getName());
        } else {
            api = (RegeoApi) LocateClient.newApi("com.elleno.map.RegeoApiGD");
        }
    }
    private RegeoApi api;
    
    @Override
    public void setQuery(Context cxt, RegeoListener l, double lat, double lon) {
        api.setQuery(cxt, l, lat, lon);
    }
    @Override
    public void getFromLocationAsyn() {
        api.getFromLocationAsyn();
    }
    
    public RegeoApi getApi() {
        return this.api;
    }
    //编码
    public String getCoordinate() {
        // Returns wgs84 for RegeoApiTD and gcj02 for any other backend.
        if (this.api instanceof RegeoApiTD) {
            return "wgs84";
        } else {
            return "gcj02";
        }
    }
}
