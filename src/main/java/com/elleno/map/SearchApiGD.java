/*
 * Uses SearchApiTD's search unchanged; the override only forwards the reply so that the method is
 * declared on this class itself.
 */
package com.elleno.map;

/**
 * POI search in gcj02: the app server's "poi.around" and "poi.keyword" (setting.poi) already take
 * and answer gcj02, so the search is the one of SearchApiTD.
 */
public class SearchApiGD extends SearchApiTD {
    //#AJWX (the reply is looked up by name among this class's own methods)
    @Override
    public void onSearch(Object json) {
        super.onSearch(json);
    }
}
