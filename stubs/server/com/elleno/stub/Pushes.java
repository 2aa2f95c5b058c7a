// Part of the app server stand-in: the pushes the server starts itself (see README.md).
package com.elleno.stub;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Builds a push in the app's frame (channel byte, cid, modified, [chat id on channel 1], JSON),
 * as ChatUtil.parsePayload reads it, and hands it to ChatBroker.deliver, which holds it for a
 * user who does not listen yet.
 */
public final class Pushes {
    /** channel 0: a notification; 1: a chat message; 2: a system message */
    public static final int NOTIFY = 0, CHAT = 1, SYSTEM = 2;

    private Pushes() {
    }

    static byte[] frame(int channel, String chatId, JSONObject json) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            UUID cid = UUID.randomUUID();
            os.writeByte(channel);
            os.writeLong(cid.getMostSignificantBits());
            os.writeLong(cid.getLeastSignificantBits());
            os.writeLong(System.currentTimeMillis());
            if (channel == CHAT) os.write(Arrays.copyOf(chatId.getBytes(StandardCharsets.UTF_8), 36));
            os.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return bos.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends json on the channel to each user (chatId: the chat of a channel-1 message). */
    public static void send(int channel, String chatId, JSONObject json, Iterable<String> uids) {
        ChatBroker router = ChatEndpoints.router();
        if (router == null) return;
        byte[] payload = frame(channel, chatId, json);
        for (String uid : uids) {
            if (uid != null && !uid.isEmpty()) router.deliver(uid, payload);
        }
    }

    public static void send(int channel, String chatId, JSONObject json, String... uids) {
        send(channel, chatId, json, Arrays.asList(uids));
    }
}
