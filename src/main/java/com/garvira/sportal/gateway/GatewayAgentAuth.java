/*
 * Sends the gateway requests that come before login. getPortal builds a portal request carrying
 * the host name and hands it to GatewayBroker.request, which sends it to the given host, port and
 * SNI name and returns the reply.
 */
package com.garvira.sportal.gateway;

import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

/** Gateway requests that need no login. */
public class GatewayAgentAuth {

    /**
     * Asks the gateway for its portal (auth servers, sign random, ...); blocks, so not on the main
     * thread. The reply's data is in json.
     */
    public static GatewayRsp getPortal(String vpn_host, int vpn_port, String vpn_sni) {
        GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_GET_PORTAL);
        // The host name also goes into the request data, besides serving as the connection
        // address.
        req.data.put("hostname", vpn_host);
        return GatewayBroker.request(req, vpn_host, vpn_port, vpn_sni);
    }
}
