/*
 * Holds the origin and callback from an X5 geolocation permission prompt, so WebX5View receives
 * them together.
 */
package com.elleno.webview;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

public class EasyGeoPermissions {
	public String origin;
	public GeolocationPermissionsCallback callback;
	
	public EasyGeoPermissions(String origin, GeolocationPermissionsCallback callback) {
		this.origin = origin;
		this.callback = callback;
	}
}
