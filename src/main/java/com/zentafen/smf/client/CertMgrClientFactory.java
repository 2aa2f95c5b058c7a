/*
 * Keeps one CertMgrClient per name in a static map and creates it on first request, always with
 * the online manager type. Every later caller asking for the same name shares that one client, and
 * synchronized keeps two threads from creating two clients.
 */
package com.zentafen.smf.client;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.CertMgrType;

import java.util.HashMap;
import java.util.Map;

/**
 * One online certificate manager client per name (the "pipe" the GM-TLS contexts sign through),
 * made on first use.
 */
public class CertMgrClientFactory {
    private static final Map<String, CertMgrClient> CLIENTS = new HashMap<>();

    public static synchronized CertMgrClient getInstance(String name) {
        CertMgrClient client = CLIENTS.get(name);
        if (client == null) {
            client = new CertMgrClient(CertMgrType.CERT_MGR_ONLINE);
            CLIENTS.put(name, client);
        }
        return client;
    }
}
