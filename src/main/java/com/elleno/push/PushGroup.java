/*
 * Several services registered under one key, bundled so they act as a single PushService: start,
 * send and close reach every member, receive reaches only the newest, and the key comes from the
 * first.
 */
package com.elleno.push;

import java.util.ArrayList;

/**
 * 服务组
 */
public class PushGroup extends ArrayList<PushService> implements PushService {

    private static final long serialVersionUID = -2346869218926247131L;

    /**
     * Null, so PushManager.getAll(parentKey) looks inside groups instead of matching the group
     * itself.
     */
    public String getParentKey() {
        return null;
    }

    public String getKey() {
        return size() > 0 ? get(0).getKey() : null;
    }

    /**
     * Needs a non-empty group; the last member is the one PushManager appended most recently.
     */
    public void receive(PushAttaches attaches) {
        get(size() - 1).receive(attaches);
    }

    public void start() {
        for (PushService p : this) {
            p.start();
        }
    }

    /**
     * Every member is tried even after one succeeds; the result is true if at least one accepted.
     */
    public boolean send(byte[] data) {
        int c = 0;
        for (PushService p : this) {
            if (p.send(data)) {
                c++;
            }
        }
        return c > 0;
    }

    public void close() {
        // Closes members from a copied array, so changes to the list during close cannot disturb
        // the loop.
        PushService[] pa = toArray(new PushService[size()]);
        for (PushService p : pa) {
            p.close();
        }
    }

}
