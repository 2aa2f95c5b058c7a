/*
 * Sends the stored point as a JsonModal to the setting.regeo AJWX task. The reply comes to
 * onRegeo, which the task string names as its handler.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

public class RegeoApiTD implements RegeoApi {
    
    @Override
    public void setQuery(Context cxt, RegeoListener l, double lat, double lon) {
        // setQuery must run before getFromLocationAsyn; otherwise location and listener are null.
        this.listener = l;
        this.location = new JsonModal(false);
        this.location.put("latitude" , lat);
        this.location.put("longitude", lon);
    }
    
    private RegeoListener listener;
    private JsonModal    location;
    @Override
    public void getFromLocationAsyn() {
        CoreActivity act = CoreActivity.getActivity(-1);
        AjwxUtil.runAjwxTask(act, "onRegeo@setting.regeo", location, this);
    }
    
    //#AJWX
    public void onRegeo(Object json) {
        JsonModal result = null;
        // Returned fields are merged into the query modal, so the result keeps latitude and
        // longitude. Data gives 1000, and null gives a null result with 1103.
        if (json != null) {
            result = this.location;
            Object data = result.toGeneric();
            LangUtil.join(data, json);
        }
        this.listener.onRegeoSearched(result, (json != null) ? 1000 : 1103);
    }
}
