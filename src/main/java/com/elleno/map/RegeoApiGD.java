/*
 * Uses RegeoApiTD's lookup unchanged; the override only forwards the reply so that the method is
 * declared on this class itself.
 */
package com.elleno.map;

/**
 * Reverse geocoding in gcj02: the app server's "regeo" (setting.regeo) already takes and answers
 * gcj02, so the lookup is the one of RegeoApiTD.
 */
public class RegeoApiGD extends RegeoApiTD {
    //#AJWX (the reply is looked up by name among this class's own methods)
    @Override
    public void onRegeo(Object json) {
        super.onRegeo(json);
    }
}
