/*
 * Forwards XGToOppo registration results to XGEvent, passing a null context, which the handler
 * never reads.
 */
package com.elleno.onetalk.util;

import com.elleno.push.XGToOppo;

public class XGToOpPush extends XGToOppo {

    @Override
    public void toRegisterResult(int status, Object info) {
        XGEvent.handleRegisterResult(null, status, info);
    }

}
