/*
 * Runs a gesture-password lock that asks for the pattern again after the app has stayed in the
 * background longer than a timeout. startVerify stores uid, timeout and callback in static fields.
 * With a timeout above 0 it registers the GestureTrigger singleton with the lifecycle handler;
 * otherwise it clears the stored time and password and unregisters. When the app goes to the
 * background, the time is saved in SPGestureData. When it returns, a verification popup is built
 * if the elapsed time exceeds expireMills, or the saved time is reset to 0. The static fields and
 * SPGestureData's last time are the state shared by all these paths.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.sdk.app.SPGestureActivity;

/**
 * 手势密码配置--具体实现
 *
 */

public class SPGestureControl {

    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

    /**
     * Timeout in milliseconds, clamped to at least 0 by startVerify; 0 turns verification off, and
     * isEnabled also needs uid above 0.
     */
    private static long expireMills;
    private static int uid;
	/**
	 * Stored by startVerify and passed to onAppActive on every foreground event, so a later
	 * startVerify replaces it for future popups.
	 */
	private static SPGestureHolder.OnSPGestureCallback callback;

    /**
     * 显示手势配置界面
     * @param context Context
     */
	public static void configGesture(Context context){
        try {
            context.startActivity(new Intent(context, SPGestureActivity.class));
        }catch(Exception e){
            // Other exceptions are swallowed with no message; only a missing manifest entry shows
            // the message box.
            if( e instanceof ActivityNotFoundException ){
                SPPopupMsgBox.popup(context, "错误", "无法显示手势设置界面:\n请在 AndroidManifest.xml 中注册\n com.garvira.sportal.sdk.app.SPGestureActivity");
            }
        }
	}

    /**
     * 启动手势验证
     * @param activity Activity
     * @param uid 用户UID
     * @param timeoutMills 超时设置,为时间的毫秒数
     * @param popupverify 是否立即显示验证密码界面
     * @param cb 验证结果回调
     */
    public static void startVerify( Activity activity, int uid, long timeoutMills, boolean popupverify, SPGestureHolder.OnSPGestureCallback cb){

        SPGestureControl.uid = uid;
        // Negative timeouts clamp to 0, so for example -5000 behaves like 0 and takes the
        // disabling branch below.
        expireMills = Math.max(0, timeoutMills);
        callback = cb;

        if( expireMills > 0 ){

            // The same singleton listener is removed in the disabling branch, so enabling and
            // disabling always act on one instance.
            SPAppLifecycleHandler.addActivateListener( GestureTrigger.instance() );

            // With no valid uid, or when no immediate popup is wanted, the callback gets
            // OnGestureClose(1) at once, and any exception it throws is ignored.
            if(uid<=0 || !popupverify ){

                if(cb!=null){
                    try {
                        cb.OnGestureClose(1);
                    }catch(Exception ex){}
                }

            }else{

                // Backdating the time by exactly expireMills makes it look already due, for
                // example now 100000 with timeout 30000 stores 70000.
                SPGestureData.setLastTime(System.currentTimeMillis() - expireMills);
                SPGestureHolder.build(activity, true, cb).popup(activity);

            }
        }else{

            // Timeout 0 disables the lock: the saved time is reset, the listener is removed and
            // the saved password is cleared.
            SPGestureData.setLastTime(0);
            SPAppLifecycleHandler.removeActivateListener( GestureTrigger.instance() );
            SPGestureData.setPassword(activity, null);
        }

    }


    public static void replaceVerify(Activity activity, boolean forcePopup, SPGestureHolder.OnSPGestureCallback cb){

            // Runs on the main thread after 100 ms, with the activity held by the SPRunnable as
            // mUserObject.
            SPIntentUtil.runOnMainThread( new SPRunnable<Activity>( activity ) {
                @Override
                public void run() {

                    // forcePopup alone gives true; otherwise all four conditions must hold, since
                    // && binds tighter than ||. Example: uid 5, expire 60000, last 1000, now 70000
                    // gives 69000 > 60000, so timeout is true.
                    boolean timeout = forcePopup
                            || (uid > 0)
                            && (expireMills > 0)
                            && (SPGestureData.getLastTime() > 0)
                            && (System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills);

                    SPGestureHolder.replacePopup(mUserObject, timeout, cb);
                }
            }, 100);

    }

    /**
     * 关闭手势解锁密码输入界面
     * 如需关闭启动手势验证,请使用 stopVerify()
     */
    public static void closePopup(){

        SPIntentUtil.runOnMainThread( new Runnable() {
            @Override
            public void run() {
                SPGestureHolder.clearPopup();
            }
        }, 0);

    }

    /**
     * 手势解锁密码输入界面是否已显示
     * @return boolean
     */
    public static boolean isPopuping(){
        return SPGestureHolder.isPopuping();
    }


    /**
     * 结束手势验证
     */
	public static void stopVerify(){
		
		// Only uid and expireMills are cleared. The listener and callback stay, but onAppActive
		// skips all work while uid is 0, and onAppDeactive then stores 0.
		uid = 0;
		expireMills = 0;
		
	}
	

	public static boolean isEnabled(){
		
		return (uid>0) && (expireMills>0);
		
	}

	public static long getExpireMills(){
		return expireMills;
	}

	/**
	 * Unlike startVerify with timeout 0, this leaves uid, expireMills and the lifecycle listener
	 * untouched.
	 */
	public static void clearData(Context context){

        SPGestureData.setLastTime(0);
        SPGestureData.setPassword(context, null);
    }
	
	private static void onAppActive(final Activity activity, final SPGestureHolder.OnSPGestureCallback cb){

        // An activity started with sp_gesture_disable true skips one check; the flag is reset on
        // the intent so the next foreground event checks normally.
        Intent intent = activity.getIntent();
		if( intent!=null && intent.getBooleanExtra("sp_gesture_disable", false)){
            intent.putExtra("sp_gesture_disable", false);
            return;
        }

		if(uid>0){

            // On this manufacturer's devices any existing popup is cleared first, so the
            // isPopuping test below sees it gone and may build a fresh one.
            if(Build.MANUFACTURER.equalsIgnoreCase("vivo")){
                SPGestureHolder.clearPopup();
            }

            // If a popup is already shown, only the fingerprint prompt is reopened after 200 ms
            // instead of building a second popup.
            if(isPopuping()){

				SPIntentUtil.runOnMainThread( new SPRunnable<Activity>( activity ) {
                    @Override
                    public void run(){
                        SPGestureHolder.openFingerPrint(mUserObject);
                    }
                }, 200);

			}else {

                // A popup needs a recorded background time (above 0) and an elapsed time beyond
                // expireMills; otherwise the time resets to 0, so the next background event
                // records a fresh one.
                if( (expireMills > 0) && (SPGestureData.getLastTime() > 0) && ( (System.currentTimeMillis() - SPGestureData.getLastTime()) > expireMills )){

                    SPIntentUtil.runOnMainThread( new SPRunnable<Activity>( activity ) {
                        @Override
                        public void run(){
                            SPGestureHolder.build(mUserObject, true, cb).popup(mUserObject);
                        }
                    }, 1);

                }else{
                    SPGestureData.setLastTime(0);
                }
            }
		}
	}

    private static void onAppDeactive(Context context){

        // Only the first background event after a reset records a time, so elapsed time counts
        // from the first departure; 0 is stored while verification is off.
        if(SPGestureData.getLastTime()==0){
            SPGestureData.setLastTime(	(uid>0 && expireMills>0) ? System.currentTimeMillis() : 0 );
        }
    }

    /**
     * 手势密码监听
     */
    public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {

        /**
         * Lazily created under a synchronized static method, so every register and remove call
         * gets the same object.
         */
        private static GestureTrigger _instance=null;
        private static synchronized GestureTrigger instance(){
            if(_instance==null){
                _instance = new GestureTrigger();
            }
            return _instance;
        }
        private GestureTrigger(){}


        @Override
        public void onAppEnterForeround(Activity activity) {
            onAppActive(activity, callback);
        }

        @Override
        public void onAppEnterBackground(Context context) {
            // The fingerprint prompt is cancelled before the background time is recorded.
            SPGestureHolder.fpCancel();
            onAppDeactive(context);
        }
    }

	
}
