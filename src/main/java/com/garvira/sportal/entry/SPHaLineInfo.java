/*
 * Parses the broker's load-balancing line list into host, load and port records, defaulting the
 * port to 443.
 */
package com.garvira.sportal.entry;

import com.garvira.PLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SPHaLineInfo implements Serializable {
    public String ip				=	"";
    public int  load				=	0;
    public int port                 =   443;

    private void initialize() {
        ip				=	"";
        load			=	0;
        port            =   443;
    }

    public static List<SPHaLineInfo> fromBrokerJSON(JSONArray load_banances){
        List<SPHaLineInfo> LineInfoList = new ArrayList<SPHaLineInfo>();
        try{
            // Any exception stops the loop and is logged, and the entries parsed so far are
            // returned. This includes a null array from an absent key, so a null input yields an
            // empty list.
            for(int i=0 ; i < load_banances.length() ; i++){
                SPHaLineInfo lineinfo = new SPHaLineInfo();
                lineinfo.initialize();
                lineinfo.ip = load_banances.getJSONObject(i).optString("host", "");
                lineinfo.load = load_banances.getJSONObject(i).optInt("load", 0);
                lineinfo.port = load_banances.getJSONObject(i).optInt("port",443);
                LineInfoList.add(lineinfo);
            }
        }catch (Exception e){
            PLog.e("  SPHaLineInfo fromBrokerJSON failed: "+e.toString());
        }
        return LineInfoList;

    }
};
