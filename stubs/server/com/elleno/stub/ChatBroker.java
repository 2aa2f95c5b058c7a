/*
 * Moquette calls onSubscribe, onUnsubscribe and onPublish. A subscription on
 * "user/<uid>/<lastTime>" is recorded in userTopics. A published payload is copied out of its
 * ByteBuf and passed to route, which picks the recipients through the Directory, records each
 * message's chat in messageChats for chatOfMessage, and hands each recipient to deliver. deliver
 * republishes at QoS 1 on every topic the user holds, or queues the payload in waiting when there
 * are none. A later onSubscribe replays that queue 200 ms on, on the single daemon "chat-router"
 * thread.
 */
package com.elleno.stub;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the message routing of the chat server, over the in-process MQTT broker. The app
 * subscribes to "user/&lt;uid&gt;/&lt;lastTime&gt;" and publishes its messages in its own protocol
 * (channel byte, cid, time, [chat_id], JSON): a message on "group" goes to every member of the
 * chat named in its header, the sender included (that copy confirms the send); one on
 * "user/&lt;a&gt;,&lt;b&gt;" (receipts, service chats) goes to b (or the members of chat b) and back to a;
 * one on "user/&lt;a&gt;[,&lt;c&gt;...]" goes to those users. What a user cannot take yet waits until
 * it subscribes, as the server keeps messages for a later sync.
 */
public class ChatBroker extends AbstractInterceptHandler {
    /** Members of a chat, or null when there is no such chat. */
    public interface Directory {
        List<String> members(String chatId);
    }

    private final Server broker;
    private final Directory directory;
    private final Map<String, Set<String>> userTopics = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> waiting = new ConcurrentHashMap<>();
    /** Message cid => chat id, for the receipt member lists. */
    private final Map<String, String> messageChats = new ConcurrentHashMap<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "chat-router");
        thread.setDaemon(true);
        return thread;
    });

    public ChatBroker(Server broker, Directory directory) {
        this.broker = broker;
        this.directory = directory;
    }

    @Override
    public String getID() {
        return "chat-router";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }

    @Override
    public Class<?>[] getInterceptedMessageTypes() {
        return ALL_MESSAGE_TYPES;
    }

    private static String userOf(String topic) {
        // "user/<uid>/<lastTime>" is what a client listens on
        if (!topic.startsWith("user/")) return null;
        String[] parts = topic.split("/");
        return parts.length == 3 ? parts[1] : null;
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) {
        String uid = userOf(msg.getTopicFilter());
        if (uid == null) return;
        userTopics.computeIfAbsent(uid, k -> new CopyOnWriteArraySet<>()).add(msg.getTopicFilter());
        final List<byte[]> backlog = waiting.remove(uid);
        if (backlog != null) {
            // the subscription is in force only once this notice has passed
            later.schedule(() -> {
                for (byte[] payload : backlog) deliver(uid, payload);
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
        String uid = userOf(msg.getTopicFilter());
        if (uid != null && userTopics.containsKey(uid)) userTopics.get(uid).remove(msg.getTopicFilter());
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String topic = msg.getTopicName();
        ByteBuf buf = msg.getPayload();
        byte[] payload = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), payload);
        route(topic, payload);
    }

    /** Routes one payload published on topic, as the server does. */
    public void route(String topic, byte[] payload) {
        if (payload.length < 25) return;
        if ("group".equals(topic)) {
            String chatId = chatIdOf(payload);
            List<String> members = chatId != null ? directory.members(chatId) : null;
            if (members == null) return;
            messageChats.put(cidOf(payload), chatId);
            for (String uid : members) deliver(uid, payload);
        } else if (topic.startsWith("user/") && topic.indexOf('/', 5) == -1) {
            String rest = topic.substring(5);
            int comma = rest.indexOf(',');
            if (comma != -1 && rest.indexOf(',', comma + 1) == -1) {
                String from = rest.substring(0, comma), to = rest.substring(comma + 1);
                List<String> members = directory.members(to);
                if (members != null) {
                    if (payload[0] == 1) messageChats.put(cidOf(payload), to);
                    for (String uid : members) deliver(uid, payload);
                    if (!members.contains(from)) deliver(from, payload);
                } else {
                    deliver(to, payload);
                    deliver(from, payload);
                }
            } else {
                for (String uid : rest.split(",")) {
                    if (!uid.isEmpty()) deliver(uid, payload);
                }
            }
        }
    }

    /** The chat a message was sent to, by its cid (hex), or null. */
    public String chatOfMessage(String cid) {
        return messageChats.get(cid);
    }

    /** Whether a device of the user listens now (a push of the moment goes to none but these). */
    public boolean listening(String uid) {
        Set<String> topics = userTopics.get(uid);
        return topics != null && !topics.isEmpty();
    }

    /** Publishes a payload to a user, as the server's own pushes do (notifications, system). */
    public void deliver(String uid, byte[] payload) {
        Set<String> topics = userTopics.get(uid);
        if (topics == null || topics.isEmpty()) {
            waiting.computeIfAbsent(uid, k -> new ArrayList<>()).add(payload);
            return;
        }
        for (String topic : topics) {
            broker.internalPublish(MqttMessageBuilders.publish()
                    .topicName(topic)
                    .qos(MqttQoS.AT_LEAST_ONCE)
                    .retained(false)
                    .payload(Unpooled.copiedBuffer(payload))
                    .build(), "chat-server");
        }
    }

    static String chatIdOf(byte[] payload) {
        if (payload[0] != 1 || payload.length < 61) return null;
        return new String(payload, 25, 36, StandardCharsets.UTF_8).trim();
    }

    static String cidOf(byte[] payload) {
        StringBuilder hex = new StringBuilder();
        for (int i = 1; i < 17; i++) hex.append(String.format("%02x", payload[i] & 0xff));
        return hex.toString();
    }
}
