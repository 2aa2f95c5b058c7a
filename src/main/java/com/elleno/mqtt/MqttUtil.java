/*
 * Holds a single process-wide Paho MQTT client in static fields and drives its life cycle. Callers
 * set MQTT_EVENT first; start or startAsyn then creates the client from that event's server URI
 * and client id. checkConn connects with cached options, subscribes to the event's topic and
 * reports connectionOkay, and publish, subscribe and unsubscribe reconnect through it before
 * acting. stop marks any MqttRetry as stopped and disconnects, close also closes the client and
 * drops the options, and release additionally forgets the event.
 */
package com.elleno.mqtt;

import android.os.Looper;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttUtil
{
    private static final boolean CLEAN_SESSION = true;
    private static final int CONNECTION_TIMEOUT = 10;
    /**
     * Paho reads both the connection timeout and the keep-alive in seconds; the two millisecond
     * values below are for waits and disconnects.
     */
    private static final int KEEP_ALIVE = 30;

    public static final int MAX_RETRY = 4; // times;
    public static final int WAIT_INTERVAL  = 5 * 1000; // ms;
    private static final int WAIT_MILLIS   = 15 * 1000; // ms;

    private static MqttClient MQTT_CLIENT = null;
    private static MqttConnectOptions MQTT_OPTS = null;
    public static MqttEvent MQTT_EVENT = null;
    /**
     * Set while start runs; a start arriving meanwhile returns at once instead of connecting
     * twice.
     */
    private static boolean MQTT_LOCK = false;
    
    /**
     * Returns null when the event has no user name, which checkConn reports as not connected.
     * Options are built once and cached, and later calls only refresh the user name with the same
     * suffix. Password, timeouts and socket factory therefore stay as first read until close
     * clears the cache.
     */
    private static MqttConnectOptions getOpts(){
        String username = MQTT_EVENT.getUserName();
        MqttConnectOptions opt = null;
        if(username == null){
            return null;
        }else if(MQTT_OPTS != null){
            MQTT_OPTS.setUserName(username+"?features=ack");
            opt = MQTT_OPTS;
        }else{
            opt = new MqttConnectOptions();
            opt.setUserName(username+"?features=ack");
            // Paho 1.2 copies the password, so a null one is left unset
            if(MQTT_EVENT.getPassword() != null) opt.setPassword(MQTT_EVENT.getPassword());
            opt.setCleanSession(CLEAN_SESSION);
            opt.setConnectionTimeout(CONNECTION_TIMEOUT);
            opt.setKeepAliveInterval(KEEP_ALIVE);
            opt.setSocketFactory(MQTT_EVENT.getSocketFactory());
            MQTT_OPTS = opt;
        }
        return opt;
    }
    
    private static class RetryTask implements Runnable {
        private String result;
        public void run(){
            result = MQTT_EVENT.authorize();
        }
    }
    
    /**
     * On the main thread authorize is handed to TaskDispatcher.join and its result read from the
     * task afterwards; on other threads it is called directly. The returned string becomes the new
     * user name.
     */
    private static String retryIfFailed(){
        String result;
        if(Looper.myLooper() == Looper.getMainLooper()){
            RetryTask task = new RetryTask();
            TaskDispatcher.join(task, 0);
            result = task.result;
        }else{
            result = MQTT_EVENT.authorize();
        }
        return result;
    }

    /**
     * Returns true when the client is already connected or a connect succeeds, and false when
     * getOpts has no user name. Every other failure is thrown to the caller after the per-reason
     * handling below.
     */
    private static boolean checkConn() throws Exception {
        boolean bConnected = true;
        if(!MQTT_CLIENT.isConnected()) {
            MqttConnectOptions opt = getOpts();
            if(opt != null) {
                try {
                    MQTT_CLIENT.connect(opt);
                } catch (MqttException err) {
                    switch (err.getReasonCode()){
                        case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION:
                        case MqttException.REASON_CODE_INVALID_CLIENT_ID:
                            Logger.t("MqttUtil", "client connect refused", Logger.LEVEL_WARN);
                            // Release also clears MQTT_EVENT, so MqttRetry.isAvailable turns false
                            // and the retry chain ends.
                            MqttUtil.release();
                            throw err; // 强制中断:
                        case MqttException.REASON_CODE_NOT_AUTHORIZED:
                            Logger.t("MqttUtil", "client retry to authorize", Logger.LEVEL_WARN);
                            String username = retryIfFailed();
                            if(username != null) {
                                // opt is the cached MQTT_OPTS object, so this new name, set
                                // without the suffix, is what the second connect sends; a failure
                                // there propagates.
                                MQTT_OPTS.setUserName(username);
                                MQTT_CLIENT.connect(opt);
                            }else{
                                throw err; // 强制中断:
                            }
                            break;
                        case MqttException.REASON_CODE_CLIENT_CONNECTED:
                            // 已经连接:
                            return bConnected;
                        case MqttException.REASON_CODE_CLIENT_DISCONNECTING:
                            throw err;
                        case MqttException.REASON_CODE_CLIENT_CLOSED:
                            // 协议断开, 要重新创建连接;
                            MQTT_CLIENT = null;
                            throw err;
                        case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
                            // 连接中: 强制断开后中断;
                            MQTT_CLIENT.disconnectForcibly(WAIT_MILLIS, WAIT_MILLIS);
                            throw err;
                        default:
                            throw err;
                    }
                }
                // Subscribing and connectionOkay follow every successful connect, reconnects
                // included.
                String topic = MQTT_EVENT.getTopic();
                if(topic != null) { // 订阅主题:
                    MQTT_CLIENT.subscribe(topic);
                }
                MQTT_EVENT.connectionOkay();
            }else{
                bConnected = false;
            }
        }
        return bConnected;
    }
    
    /**创建连接*/
    public static boolean create() {
        boolean okay;
        try {
            // MemoryPersistence keeps in-flight QoS state only in memory; setTimeToWait bounds
            // each blocking client action at WAIT_INTERVAL, 5 seconds.
            MQTT_CLIENT = new MqttClient(
                    MQTT_EVENT.getServerUri(),
                    MQTT_EVENT.getClientId(),
                    new MemoryPersistence());
            MQTT_CLIENT.setTimeToWait(WAIT_INTERVAL);
            MQTT_CLIENT.setCallback(MQTT_EVENT);
            okay = true;
        } catch (Exception err) {
            // A failed create drops the event as well, so start does nothing until a caller sets
            // MQTT_EVENT again.
            MQTT_CLIENT = null;
            MQTT_EVENT = null;
            Logger.t("MqttUtil", "client create error: " + err,Logger.LEVEL_WARN);
            okay = false;
        }
        return okay;
    }

    /**开始连接: 创建客户端, 再连接*/
    public static void start() {
        // Errors from checkConn are logged and swallowed; callers learn the outcome from
        // isConnected.
        if (MQTT_EVENT != null){
            if(MQTT_LOCK){
                return;
            }
            MQTT_LOCK = true;
            if (MQTT_CLIENT != null) {
                try {
                    checkConn();
                } catch (Exception err) {
                    Logger.t("MqttUtil", "client reconnect error: " + err,Logger.LEVEL_WARN);
                }
            }else if(MqttUtil.create()){
                try {
                    checkConn();
                } catch (Exception err) {
                    Logger.t("MqttUtil", "client start error: " + err,Logger.LEVEL_WARN);
                }
            }
            MQTT_LOCK = false;
        }
    }
    public static void startAsyn() {
        TaskDispatcher.start(new Runnable(){
            public void run(){
                MqttUtil.start();
                if(MqttUtil.isConnected()){
                    Logger.t("MqttUtil", "client connect okay", Logger.LEVEL_WARN);
                }
            }
        },"Mqtt-Conn");
    }
    /**暂停连接: 停止重试, 再断开连接*/
    public static void stop() {
        // Marking the retry as -1 first makes later retry calls and runs return without
        // reconnecting.
        if (MQTT_EVENT instanceof  MqttRetry) {
            ((MqttRetry) MQTT_EVENT).setRetry(-1); //retry=-1: 代表主动断开;
        }
        if (MQTT_CLIENT != null) {
            try {
                if (MQTT_CLIENT.isConnected()) {
                    MQTT_CLIENT.disconnect();
                }
            } catch (Exception e) {
                Logger.t("MqttUtil", "client stop error: " + e,Logger.LEVEL_WARN);
            }
        }
    }
    
    /**销毁连接: 断开连接, 再销毁客户端;*/
    public static void close() {
        // The client object and options survive stop, but close discards both, so the next start
        // goes through create and getOpts afresh.
        if(MQTT_CLIENT != null) {
            MqttUtil.stop();
            try {
                MQTT_CLIENT.close();
            } catch (Exception e) {
                Logger.t("MqttUtil", "client close error: " + e,Logger.LEVEL_WARN);
            }
            MQTT_CLIENT = null;
            MQTT_OPTS = null;
        }
    }

    /**对外方法: 检查连接当前状态;*/
    public static void check(){
        // Only an existing but disconnected client triggers a forced reconnect, which bypasses the
        // retry count.
        if(MQTT_CLIENT != null && !MQTT_CLIENT.isConnected()) {
            if (MQTT_EVENT instanceof MqttRetry) {
                ((MqttRetry) MQTT_EVENT).retryForcibly(); //直接重新连接;
            }
        }
    }
    
    /**对外方法: 检查连接是否创建;*/
    public static boolean isCreated(){
        return MQTT_CLIENT != null;
    }
    /**对外方法: 检查当前连接状态;*/
    public static boolean isConnected(){
        return MQTT_CLIENT != null && MQTT_CLIENT.isConnected();
    }
    /**对外方法: 释放当前客户端;*/
    public static void release(){
        MqttUtil.close();
        MQTT_EVENT = null;
    }

    /**对外方法: 发送消息*/
    public static void publish(String topic,Object data){
        MqttClient client = MQTT_CLIENT;
        if (client != null) try {
            if(checkConn()) {
                byte[] bytes;
                // Data that is not a byte array is sent as its toString text in UTF-8; messages go
                // out at QoS 1 and are not retained.
                if(data instanceof byte[]){
                    bytes = (byte[]) data;
                }else{
                    bytes = data.toString().getBytes("UTF-8");
                }
                MQTT_CLIENT.publish(topic, bytes, 1, false);
            }
        }catch (Exception err){
            Logger.t("MqttUtil", "client publish error: " + err,Logger.LEVEL_WARN);
        }
    }
    /**对外方法: 发送消息, 主题取自事件;*/
    public static void publish(Object data){
        if(MQTT_EVENT != null){
            // The event-based overloads take their topic from getTopic(null), not from the
            // subscription topic getTopic().
            publish(MQTT_EVENT.getTopic(null), data);
        }
    }
    
    /**对外方法: 添加订阅*/
    public static void subscribe(String topic){
        if(MQTT_CLIENT != null){
            try {
                if(checkConn()) {
                    MQTT_CLIENT.subscribe(topic);
                }
            } catch (Exception err) {
                Logger.t("MqttUtil", "client subscribe error: " + err,Logger.LEVEL_WARN);
            }
        }
    }
    /**对外方法: 添加订阅, 主题取自事件;*/
    public static void subscribe(){
        if(MQTT_EVENT != null){
            subscribe(MQTT_EVENT.getTopic(null));
        }
    }
    /**对外方法: 解除订阅*/
    public static void unsubscribe(String topic){
        if(MQTT_CLIENT != null){
            try {
                if(checkConn()) {
                    MQTT_CLIENT.unsubscribe(topic);
                }
            } catch (Exception err) {
                Logger.t("MqttUtil", "client unsubscribe error: " + err,Logger.LEVEL_WARN);
            }
        }
    }
    /**对外方法: 解除订阅, 主题取自事件;*/
    public static void unsubscribe(){
        if(MQTT_EVENT != null){
            unsubscribe(MQTT_EVENT.getTopic(null));
        }
    }
}
