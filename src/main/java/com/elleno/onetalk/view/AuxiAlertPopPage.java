/*
 * Pop-up form of the alert page that tints the base layout's shadow, reports the answer event, and
 * shows a title, content and a divided list of buttons. It also plays the ringtone chosen by the
 * payload. initView parses the extras and starts the sound, while onItemClick opens a link or
 * closes the activity. onItemClick and destroy both call stopAlert, and destroy also clears the
 * shadow tint set in onLoad.
 */
package com.elleno.onetalk.view;

import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.List;

public class AuxiAlertPopPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;

    @Override
    public View onLoad(Object adapter, int width, int height, JsonModal extras) {
        this.modal = new CoreModal(adapter);
        this.main = modal.getMain();
        // Set on load and reset to 0 in destroy, so the two calls must stay paired.
        this.main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        View view = modal.getScaledLayout(R.layout.auxi_alert_pop_page);
        AuxiLayout linear = (AuxiLayout)view;
        linear.setAgency(this);

        initView(view,extras);
        return view;
    }

    private void initView(View view, JsonModal extras) {
        //上报状态信息
        JsonModal countData = new JsonModal(false);
        countData.put("s_event", "nc-answer");
        countData.put("ts_answer_time",System.currentTimeMillis());
        countData.put("s_msg_id",extras.opt("s_msg_id"));
        // Reported before anything is shown, with the current time and the incoming message id.
        StateReport.count(countData);

        //提醒标题，提醒内容，提醒链接
        String title = extras.optString("title");
        String content = extras.optString("content");
        String extraUrl = extras.optString("url");

        //响铃方式,0:响铃一次，1：循环响铃
        int notify = 0;
        List<AuxiAlertPage.ButtonInfo> btns = null;
        // Same walk through extras, alert, view and btns as AuxiAlertPage, reusing its ButtonInfo;
        // each successful asModal is paired with a pop.
        if(extras.asModal("extras") != null){
            if(extras.asModal("alert") != null){
                notify = extras.optInt("notify");
                if(extras.asModal("view") != null){
                    if(extras.asModal("btns") != null){
                        btns = extras.toList(AuxiAlertPage.ButtonInfo.class);
                        extras.pop();
                    }
                    extras.pop();
                }
                extras.pop();
            }
            extras.pop();
        }

        if(btns != null){
            //如果按钮类型为 open,并没有设置打开地址，那么使用最外层的链接
            for(AuxiAlertPage.ButtonInfo info : btns){
                // An "open" button with no url of its own falls back to the top-level url.
                if(TextUtils.equals(info.getType(), "open") && info.getUrl() == null) {
                    info.setUrl(extraUrl);
                }
            }
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        RecyclerView recyclerView = view.findViewById(R.id.rv_btn);
        tvTitle.setText(title);
        tvContent.setText(content);
        recyclerView.addItemDecoration(new ItemDividerDecoration(main,LinearLayoutManager.VERTICAL));
        ButtonAdapter recipientAdapter = new ButtonAdapter(btns);
        recipientAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(recipientAdapter);
        // notify 1 loops the ringtone and starts vibration; any other value rings once.
        if(notify == 1){
            mMediaPlayer = AssistUtil.startCallRingtone(main);
        }else{
            mMediaPlayer = AssistUtil.startOnceRingtone(main);
        }
        if(notify == 1){
            mVibrator = AssistUtil.startCallVibrator(main);
        }
    }

    @Override
    public void onMessage(View from, String data, String tag) {

    }

    @Override
    public void destroy() {
        stopAlert();
        this.main.baseLayout.setTintShadow(0);
    }

    private void stopAlert(){
        // Nulling each resource after release makes repeat calls from a tap and then destroy
        // harmless, and errors are only logged.
        try{
            if(mMediaPlayer != null){
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if(mVibrator != null){
                mVibrator.cancel();
                mVibrator = null;
            }
        }catch (Exception e){
            main.log.d("stop alert error",e);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuxiAlertPage.ButtonInfo info = (AuxiAlertPage.ButtonInfo) adapter.getItem(position);
        if(info != null){
            // Opens the url when it and the web port exist, and closes the activity for every
            // button type.
            if(TextUtils.equals(info.getType(),"open")){//点击打开url
                if(info.getUrl() != null){
                    AjwxPort ajwxPort = modal.getWeb();
                    if(ajwxPort != null){
                        AssistUtil.openExtUrl(ajwxPort,main,info.getUrl());
                    }
                }
                main.finish();
            }else{//其他点击是关闭页面
                main.finish();
            }
            stopAlert();
        }
    }

    /**
     * Only sets each button's title, without the per-type styling of AuxiAlertPage's adapter.
     */
    private static class ButtonAdapter extends BaseQuickAdapter<AuxiAlertPage.ButtonInfo,BaseViewHolder> {

        public ButtonAdapter(@Nullable List<AuxiAlertPage.ButtonInfo> data) {
            super(R.layout.item_alert_pop_button, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuxiAlertPage.ButtonInfo item) {
            helper.setText(R.id.btn,item.getTitle());
        }
    }
}
