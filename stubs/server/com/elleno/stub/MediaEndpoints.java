// Part of the app server stand-in: the endpoints of part media (see README.md).
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * "report.loc" keeps the reported positions (store list "locations"); "regeo", "poi.around" and
 * "poi.keyword" answer from a small gazetteer (store list "places", gcj02, seeded with a few places)
 * in the reply shapes setting.regeo and setting.poi read.
 */
public class MediaEndpoints {
    /** Farthest place, in metres, that still names a point. */
    static final double REGEO_RADIUS = 1000;

    public static void install(AppServer server) throws Exception {
        AppServer.Store store = server.store;
        List<JSONObject> places = store.list("places");
        synchronized (places) {
            if (places.isEmpty()) {
                places.add(place("天安门", "东长安街", 39.908692, 116.397477));
                places.add(place("故宫博物院", "景山前街4号", 39.917839, 116.397029));
                places.add(place("国家博物馆", "东长安街16号", 39.905101, 116.401541));
                places.add(place("人民大会堂", "西长安街", 39.903734, 116.393198));
            }
        }

        // PUT /api/report.loc?lon=..&lat=..
        server.on("report.loc", call -> {
            String uid = call.uid();
            if (uid == null) return;
            double lat = Double.parseDouble(call.param("lat"));
            double lon = Double.parseDouble(call.param("lon"));
            store.list("locations").add(new JSONObject().put("uid", uid).put("lat", lat).put("lon", lon)
                    .put("time", System.currentTimeMillis()));
            call.reply(new JSONObject());
        });

        // GET /api/regeo?lat=..&lon=..: the nearest place within REGEO_RADIUS, else status 1
        server.on("regeo", call -> {
            if (!mapKey(call)) return;
            double lat = Double.parseDouble(call.param("lat"));
            double lon = Double.parseDouble(call.param("lon"));
            JSONObject nearest = null;
            double best = REGEO_RADIUS;
            for (JSONObject p : snapshot(places)) {
                double d = distance(lat, lon, p.optDouble("lat"), p.optDouble("lon"));
                if (d <= best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest == null) {
                call.reply(new JSONObject().put("status", 1).put("info", "no address"));
                return;
            }
            JSONObject component = new JSONObject().put("poi", nearest.optString("name"))
                    .put("road", nearest.optString("address")).put("county", "东城区").put("county_code", "110101")
                    .put("city", "北京市").put("city_code", "010").put("province", "北京市");
            JSONObject result = new JSONObject().put("formatted_address", "北京市东城区" + nearest.optString("address"))
                    .put("addressComponent", component);
            call.reply(new JSONObject().put("status", 0).put("result", result));
        });

        // GET /api/poi.around?location=lon,lat&radius=..&page_num=..&page_size=..[&keywords=..]
        server.on("poi.around", call -> {
            if (!mapKey(call)) return;
            String[] location = call.param("location").split(",");
            double lon = Double.parseDouble(location[0]), lat = Double.parseDouble(location[1]);
            double radius = call.param("radius") != null ? Double.parseDouble(call.param("radius")) : 3000;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : snapshot(places)) {
                if (distance(lat, lon, p.optDouble("lat"), p.optDouble("lon")) <= radius && matches(p, call.param("keywords"))) {
                    found.add(p);
                }
            }
            found.sort((a, b) -> Double.compare(distance(lat, lon, a.optDouble("lat"), a.optDouble("lon")),
                    distance(lat, lon, b.optDouble("lat"), b.optDouble("lon"))));
            call.reply(pois(found, call));
        });

        // GET /api/poi.keyword?keywords=..&city=..&page_num=..&page_size=..
        server.on("poi.keyword", call -> {
            if (!mapKey(call)) return;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : snapshot(places)) {
                if (matches(p, call.param("keywords"))) found.add(p);
            }
            call.reply(pois(found, call));
        });
    }

    /**
     * The map service's endpoints take the key the app sends as x-access-token (setting.regeo and
     * setting.poi send their own, which replaces the user's): any key will do here; none is status 1.
     */
    private static boolean mapKey(AppServer.Call call) throws Exception {
        String key = call.header("x-access-token");
        if (key != null && !key.isEmpty()) return true;
        call.reply(new JSONObject().put("status", 1).put("info", "key required"));
        return false;
    }

    static JSONObject place(String name, String address, double lat, double lon) throws Exception {
        return new JSONObject().put("name", name).put("address", address).put("lat", lat).put("lon", lon);
    }

    private static List<JSONObject> snapshot(List<JSONObject> places) {
        synchronized (places) {
            return new ArrayList<>(places);
        }
    }

    private static boolean matches(JSONObject place, String keywords) {
        if (keywords == null || keywords.isEmpty()) return true;
        for (String word : keywords.split("[|, ]+")) {
            if (!word.isEmpty() && (place.optString("name").contains(word) || place.optString("address").contains(word))) return true;
        }
        return false;
    }

    /** One page (page_num from 1, page_size) of the places, status 1. */
    private static JSONObject pois(List<JSONObject> found, AppServer.Call call) throws Exception {
        int size = call.param("page_size") != null ? Integer.parseInt(call.param("page_size")) : 10;
        int num = call.param("page_num") != null ? Integer.parseInt(call.param("page_num")) : 1;
        JSONArray pois = new JSONArray();
        for (int i = (num - 1) * size; i < found.size() && i < num * size; i++) {
            JSONObject p = found.get(i);
            pois.put(new JSONObject().put("name", p.optString("name")).put("address", p.optString("address"))
                    .put("adname", "东城区").put("adcode", "110101").put("cityname", "北京市").put("citycode", "010")
                    .put("pname", "北京市").put("pcode", "110000")
                    .put("location", String.format(java.util.Locale.US, "%.6f,%.6f", p.optDouble("lon"), p.optDouble("lat"))));
        }
        return new JSONObject().put("status", 1).put("count", found.size()).put("pois", pois);
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
