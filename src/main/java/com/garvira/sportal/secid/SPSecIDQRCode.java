/*
 * Checks a scanned QR text against the SecID server the caller names. When it matches, it keeps
 * the host, the port and the code query parameter.
 */
package com.garvira.sportal.secid;

import android.net.Uri;

/**
 * A SecID login QR code: a URL of the SecID server ("https://host[:port]/...?code=...") whose
 * code names the app login to confirm.
 */
public class SPSecIDQRCode {
    public String host = "";
    public int port = 443;
    public String code = "";

    /** The code's parts when it belongs to host:port, else null. */
    public static SPSecIDQRCode recognize(String qrcode, String host, int port) {
        try {
            Uri uri = Uri.parse(qrcode);
            SPSecIDQRCode sqr = new SPSecIDQRCode();
            sqr.host = uri.getHost();
            // Uri.getPort gives -1 when the text has no port, which is read as 443. So a code
            // without a port matches only a server on 443.
            sqr.port = uri.getPort() > 0 ? uri.getPort() : 443;
            sqr.code = uri.getQueryParameter("code");
            if (sqr.host == null || !sqr.host.equalsIgnoreCase(host) || sqr.port != port
                    || sqr.code == null || sqr.code.length() == 0) {
                return null;
            }
            return sqr;
        } catch (Exception e) {
            // Text that Uri cannot handle, or that throws while being read, counts as not
            // recognized.
            return null;
        }
    }
}
