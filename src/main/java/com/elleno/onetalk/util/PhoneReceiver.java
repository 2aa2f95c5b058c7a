/*
 * Shows a calling card as a screen overlay while a phone call is in progress. On an outgoing call,
 * or an incoming call that is ringing, it looks the number up with the "contact.public" request.
 * If a contact is found, it shows the name, title and avatar; the idle phone state removes the
 * card. All state is static: alert switches the feature on or off per user, mNumber holds the
 * number being handled, and mRoot holds the shown card, so only one card is pending or visible at
 * a time. find runs the lookup in the background and calls show on the UI side. Both steps
 * re-check mNumber, so a hide in between cancels the card.
 */
package com.elleno.onetalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;

/**
 * 通话提示器
 */
public class PhoneReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Outgoing calls are recognised by action string; any other action is read as a
        // phone-state broadcast through EXTRA_STATE.
        if("android.intent.action.NEW_OUTGOING_CALL".equals(action)){
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if(LangUtil.hasLength(number)){
                Logger.t(TAG, "outgoing: " + number, Logger.LEVEL_INFO);
                find(context.getApplicationContext(), number);
            }
        }else{
            // The off-hook state neither shows nor hides, so the card stays up through the call
            // until the idle state.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if(LangUtil.hasLength(number)){
                    Logger.t(TAG, "incoming: " + number, Logger.LEVEL_INFO);
                    find(context.getApplicationContext(), number);
                }
            }else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
                hide(context.getApplicationContext());
            }
        }
    }

    /** 提示框是否提示 */
    public static boolean alert;
    /** 正在提示的号码 */
    private static String mNumber;
    /** 提示框的根元素 */
    private static View mRoot;

    public static void find(final Context context, String number){
        boolean can;
        // Gives up when the feature is off, or when a number is already pending or a card is
        // shown; a second call during an active one is ignored.
        if(!alert || mNumber != null || mRoot != null){
            return;
        }else if(CoreActivity.getActivity(0) == null){
            return;
        }
        can = AssistUtil.checkOverlay(CoreActivity.getActivity(0));
        if(!can){
            Logger.t(TAG, "overlay cannot show", Logger.LEVEL_WARN);
            return;
        }else{
            // Setting mNumber before the background work reserves the single slot.
            mNumber = number;
        }
        final String hint = number;
        TaskDispatcher.push(new TaskSafeUi() {
            private Bitmap icon;
            private String name;
            private String desc;
            @Override
            public boolean onBackground() {
                CoreActivity main = CoreActivity.getActivity(0);
                JsonModal item = main.getMainHttp().reqModal("contact.public",
                        null, new String[]{"idt", "2", "id", hint});
                if(item == null)
                {
                    Logger.t(TAG, "calling "+ hint +" not found", Logger.LEVEL_INFO);
                    // Not found clears the slot so the next call can be looked up.
                    mNumber = null;
                    return false;
                }
                Logger.t(TAG, "calling "+ hint +": " + item, Logger.LEVEL_INFO);
                // mNumber differs from hint only after hide or a failed show has cleared it,
                // possibly followed by another call's find; in that case this stale result is
                // discarded.
                if (hint.equals(mNumber))
                {
                    name = item.optString("nickname");
                    // Each empty field falls back: the name becomes "-", and the description uses
                    // jobTitle, then orgTitle, then "-".
                    if(LangUtil.isEmpty(name)) name = "-";
                    desc = item.optString("jobTitle");
                    if(LangUtil.isEmpty(desc)){
                        desc = item.optString("orgTitle");
                        if(LangUtil.isEmpty(desc))
                            desc = "-";
                    }
                    String uid = item.optString("uid");
                    icon = AccountUtil.loadAvatar(main, uid, 1, true);
                    // Checked again after the avatar load, because hide may have run meanwhile.
                    return hint.equals(mNumber);
                }
                return false;
            }

            @Override
            public boolean onForeground() {
                // The mRoot check keeps a second card from being added.
                if(hint.equals(mNumber) && mRoot == null){
                    show(context, name, desc, icon);
                }
                return false;
            }
        });
    }

    public static void show(Context context, String name, String desc, Bitmap icon) {
        if(mNumber == null || CoreActivity.getActivity(0) == null){
            return;
        }
        try{
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // 86dp height and 30dp top offset are converted to pixels: at density 2.0 they become
            // 172 and 60.
            int vh = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 86, dm);
            int ty = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, dm);

            WindowManager.LayoutParams lp = AssistUtil.newOverlay(
                    WindowManager.LayoutParams.MATCH_PARENT, vh, 0, ty);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.view_calling_card, null);
            View exit = root.findViewById(R.id.tv_exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(v.getContext());
                }
            });
            TextView tn = (TextView) root.findViewById(R.id.tv_name);
            TextView th = (TextView) root.findViewById(R.id.tv_hint);
            TextView td = (TextView) root.findViewById(R.id.tv_desc);
            tn.setText(name);
            th.setText(mNumber);
            td.setText(desc);
            if(icon != null) {
                ImageView iv = (ImageView) root.findViewById(R.id.iv_avatar);
                iv.setImageBitmap(icon);
            }
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(root, lp);
            // mRoot is set only after addView succeeds; on any exception mNumber is cleared so
            // later calls can try again.
            mRoot = root;
        }catch(Exception ex){
            Logger.t(TAG, "view show error", ex);
            mNumber = null;
        }
    }

    public static void hide(Context context) {
        // Clearing mNumber first also cancels a lookup still in flight, even when no card has been
        // added yet.
        if(mNumber == null){
            return;
        }
        mNumber = null;
        if(mRoot == null){
            return;
        }
        try{
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            // A failed removal is only logged; mRoot is reset either way.
            wm.removeView(mRoot);
        }catch (Exception ex){
            Logger.t(TAG, "view hide error", ex);
        }
        mRoot = null;
    }

    public static void setAlert(CoreActivity main, boolean alert){
        CoreInfo core = (CoreInfo) main.getSetting();
        // The flag is stored per user under "_phone_alert" as well as in the static field.
        main.getUserEdit(core.getUid()).putBoolean("_phone_alert", alert).commit();
        PhoneReceiver.alert = alert;
    }

    public static void check(CoreActivity main){
        CoreInfo core = (CoreInfo) main.getSetting();
        // Defaults to false, so cards appear only after a saved true is read here or
        // setAlert(main, true) is called.
        PhoneReceiver.alert = main.getUserPref(core.getUid()).getBoolean("_phone_alert", false);
    }
    private static final String TAG = "PhoneReceiver";
}
