/*
 * Base callback for the MQTT client that MqttUtil drives: it logs lost connections and failed
 * deliveries and forwards non-empty payloads to receive. Its abstract getters supply the server,
 * client id, topics, user name and authorization that MqttUtil reads when creating and connecting.
 */
package com.elleno.mqtt;

import com.elleno.util.Logger;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class MqttEvent implements MqttCallback {
    public abstract void receive(byte[] message);
    
    public void connectionLost(Throwable cause) {
        Logger.t("MqttUtil", "client connect lost: " + cause,Logger.LEVEL_WARN);
    }
    
    public void deliveryComplete(IMqttDeliveryToken token) {
        Exception err = token.getException();
        if(err != null){
            Logger.t("MqttUtil", "delivery error",err);
        }
    }
    
    public void messageArrived(String topic, MqttMessage mqtt) throws Exception {
        byte[] message = mqtt.getPayload();
        // Empty payloads are dropped, so receive never sees a zero-length array.
        if (message.length > 0) {
            this.receive(message);
        }
    }

    /**连接成功的事件, 这个事件有可能连续触发; */
    public void connectionOkay(){
    }
    
    
    public abstract String getServerUri();
    public abstract String getClientId();
    public abstract String authorize();
    
    public abstract String getTopic(String topic);
    public abstract String getTopic();
    public abstract String getUserName();
    
    /**
     * Null means no password; MqttUtil only sets one on the options when this is non-null.
     */
    public char[] getPassword() {
        return null;
    }
    public SocketFactory getSocketFactory(){
        return null;
    }
}
