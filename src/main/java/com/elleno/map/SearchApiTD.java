/*
 * Holds search settings in fields. On searchPOIAsyn it packs them into a JsonModal for the
 * setting.poi AJWX task, whose reply comes to onSearch. Settings persist between searches, so
 * paging needs only setPageNum and another searchPOIAsyn.
 */
package com.elleno.map;

import android.content.Context;

import java.util.Locale;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

public class SearchApiTD implements SearchApi {
    
    // 查询
    private SearchListener   listener;
    private String query;
    private String ctgr;
    private String city;
    /**
     * By default a page holds 10 results and paging starts at page 1.
     */
    private int size = 10;
    private int num  = 1;
    @Override
    public void setQuery(Context cxt, SearchListener l,
                         String keyword, String type, String city) {
        this.listener = l;
        this.query = keyword;
        this.ctgr = type;
        this.city = city;
    }
    private double latitude;
    private double longitude;
    private int    range;
    @Override
    public void setBound(double lat, double lon, int distance){
        this.latitude = lat;
        this.longitude = lon;
        this.range = distance;
    }
    @Override
    public LatLonApi getBound() {
        // Returns a new object on each call; before setBound it holds 0,0.
        return new LatLonApi(latitude, longitude);
    }
    @Override
    public void setPageSize(int size) {
        this.size = size;
    }
    @Override
    public int  getPageSize() {
        return this.size;
    }
    @Override
    public void setPageNum(int index) {
        this.num = index;
    }
    @Override
    public int  getPageNum() {
        return this.num;
    }
    @Override
    public void searchPOIAsyn(){
        JsonModal data = new JsonModal(false);
        // A null or empty keyword, type or city is left out of the request; page number and size
        // are always sent.
        if (LangUtil.hasLength(this.query)) {
            data.put("keywords", this.query);
        }
        if (LangUtil.hasLength(this.ctgr)) {
            data.put("types", this.ctgr);
        }
        if (LangUtil.hasLength(this.city)) {
            data.put("city", this.city);
        }
        data.put("page_num", this.num);
        data.put("page_size", this.size);
        // A range of 0 or less sends no bound. setBound(31.2, 121.5, 500) gives location
        // 121.500000,31.200000 and radius 500.
        if (this.range > 0) {
            String loc = String.format(Locale.US, "%.6f,%.6f",
                    this.longitude, this.latitude);
            data.put("location", loc);
            data.put("radius", this.range);
        }
        CoreActivity act = CoreActivity.getActivity(-1);
        AjwxUtil.runAjwxTask(act, "onSearch@setting.poi", data, this);
    }
    
    //#AJWX
    public void onSearch(Object json) {
        JsonModal data = (JsonModal) json;
        // The reply is passed on as is: non-null gives 1000 and null gives 1103. The listener must
        // have been set through setQuery.
        this.listener.onPoiSearched(data, (json != null) ? 1000 : 1103);
    }
}
