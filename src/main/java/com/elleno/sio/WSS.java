/*
 * Chosen by IO.socket for "wss" URIs; all behaviour is inherited from WS.
 */
package com.elleno.sio;

import android.net.Uri;

public class WSS extends WS {
    public WSS(Uri uri, IO.Options options) {
        super(uri, options);
    }
}
