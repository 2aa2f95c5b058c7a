/*
 * Reconnects the MQTT client after it drops. When there is a network and the app is in front,
 * connectionLost calls retry, which takes the bLocked flag, counts the attempt and runs this
 * object on a dispatcher thread. run calls MqttUtil.start and clears the flag. If still
 * disconnected and still the active event, it waits and calls retry again, up to
 * MqttUtil.MAX_RETRY attempts.
 */
package com.elleno.mqtt;

import android.content.Context;

import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public abstract class MqttRetry extends MqttEvent implements Runnable {
    protected Context context;

    public MqttRetry(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        super.connectionLost(cause);
        this.retry();
    }

    private boolean bLocked;
    /**
     * -1 means stopped by MqttUtil.stop; otherwise it counts attempts since the last good
     * connection, from 0 to MqttUtil.MAX_RETRY.
     */
    private int retry;
    
    @Override
    public void run(){
        
        MqttUtil.start();
        
        this.bLocked = false;
        if(this.retry == -1){
            return; // 主动停止;
        }
        if(MqttUtil.isConnected()){
            this.retry = 0; // 网络良好, 重试次数清零;
        }else if(this.isAvailable()){
            // With MAX_RETRY 4 and WAIT_INTERVAL 5000 ms, a steady failure gives attempts 1 to 4,
            // each followed by a five-second wait after its connect try. Once the count reaches 4
            // the sleep is skipped and retry only logs the give-up.
            if(this.retry < MqttUtil.MAX_RETRY){
                try {
                    Thread.sleep(MqttUtil.WAIT_INTERVAL);
                }catch (Exception err){
                    Logger.t("MqttUtil", "retry sleep error",err);
                }
                if(!this.isAvailable() || MqttUtil.isConnected()){
                    return;
                }
            }
            this.retry();
        }
    }

    private boolean isAvailable(){
        // False once the client is released or another event has replaced this one, which ends
        // this object's retry chain.
        return MqttUtil.isCreated() && MqttUtil.MQTT_EVENT == this;
    }
    
    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getRetry() {
        return this.retry;
    }
    public void setRetry(int retry) {
        this.retry = retry;
    }
    
    public void retry() {
        if(this.bLocked){
            return;
        }
        if(this.retry < 0){
            return; // 已经主动关闭连接:
        }
        if(!AppUtil.hasActiveNetwork(context)){
            return;
        }
        if(AppState.isFront()){
            if(this.retry < MqttUtil.MAX_RETRY){
                // bLocked stays set until run finishes its start call, so lost-connection and
                // broadcast triggers in the meantime add no second task.
                this.bLocked = true;
                this.retry ++; //tried times;
                Logger.t("MqttUtil", "connection retry again: " + this.retry,Logger.LEVEL_WARN);
                TaskDispatcher.start(this, "Mqtt-retry");
            }else{
                Logger.t("MqttUtil", "connection fail to retry",Logger.LEVEL_WARN);
            }
        }
    }
    
    //强制重连: 不计重试次数;
    public void retryForcibly() {
        // Unlike retry, this checks neither the counter nor its -1 stop value.
        if(this.bLocked){
            return;
        }
        if(!AppUtil.hasActiveNetwork(context)){
            return;
        }
        if(AppState.isFront()){
            this.bLocked = true;
            Logger.t("MqttUtil", "connection retry forcibly",Logger.LEVEL_WARN);
            TaskDispatcher.start(this, "Mqtt-retry");
        }
    }

}
