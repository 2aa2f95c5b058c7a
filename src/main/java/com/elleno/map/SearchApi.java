/*
 * setQuery and setBound configure keyword, category, city and an optional circle; searchPOIAsyn
 * starts the paged search, and SearchListener receives the result and a status.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

public interface SearchApi {
    void setQuery(Context cxt, SearchListener l,
                  String keyword, String type, String city);
    void setBound(double lat, double lon, int distance);
    LatLonApi getBound();
    void setPageSize(int size);
    int  getPageSize();
    void setPageNum(int index);
    int  getPageNum();
    void searchPOIAsyn();
    
    interface SearchListener {
        void onPoiSearched(JsonModal result, int what);
    }
}
