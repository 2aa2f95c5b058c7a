/*
 * Picks SearchApiTD when LocateClient.TYPE is 1, otherwise SearchApiGD by class name, and forwards
 * every search call to it. All settings live in the chosen backend, not here.
 */
package com.elleno.map;

import android.content.Context;

public class SearchClient implements SearchApi {
    public SearchClient() {
        if (LocateClient.TYPE == 1) {
            api = (SearchApi) LocateClient.newApi(SearchApiTD.class.getName());
        } else {
            api = (SearchApi) LocateClient.newApi("com.elleno.map.SearchApiGD");
        }
    }
    private SearchApi api;
    
    @Override
    public void setQuery(Context cxt, SearchListener l,
                         String keyword, String type, String city) {
        api.setQuery(cxt, l, keyword, type, city);
    }
    
    @Override
    public void setBound(double lat, double lng, int distance) {
        api.setBound(lat, lng, distance);
    }
    @Override
    public LatLonApi getBound() {
        return api.getBound();
    }
    @Override
    public void setPageSize(int size) {
        api.setPageSize(size);
    }
    @Override
    public int getPageSize() {
        return api.getPageSize();
    }
    @Override
    public void setPageNum(int index) {
        api.setPageNum(index);
    }
    @Override
    public int getPageNum() {
        return api.getPageNum();
    }
    @Override
    public void searchPOIAsyn() {
        api.searchPOIAsyn();
    }
    public SearchApi getApi() {
        return this.api;
    }
    //编码
    public String getCoordinate() {
        // Returns gcj02 whichever backend was chosen.
        return "gcj02";
    }
}
