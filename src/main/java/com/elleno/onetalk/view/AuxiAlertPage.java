/*
 * Full-page alert that reports the notification as answered, shows its content with a list of
 * action buttons, and plays a ringtone, looping with vibration when the payload asks for it.
 * onLoad inflates the page and passes the extras to initView, which reads them and starts the
 * sound. A button tap either opens a link or just closes the activity. Both that path and destroy
 * end in stopAlert, which releases the player and the vibrator.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.SpacesItemDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.List;

@SuppressWarnings("unused")
public class AuxiAlertPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal;
    private CoreActivity main;
    /**
     * Held so stopAlert can stop and release whichever ringtone initView started; null once
     * released.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set only for looping alerts and stays null otherwise.
     */
    private Vibrator mVibrator;

    @Override
    public View onLoad(Object adapter, int width, int height, JsonModal extras) {
        this.modal = new CoreModal(adapter);
        this.main = modal.getMain();
        View view = modal.getScaledLayout(R.layout.auxi_alert_page);
        AuxiLinear linear = (AuxiLinear)view;
        linear.setAgency(this);

        initView(view,extras);
        return view;
    }

    private void initView(View view, JsonModal extras) {
        //上报状态信息
        JsonModal countData = new JsonModal(false);
        // The answer event carries the current time and the incoming message id, and it is
        // reported before anything is shown.
        countData.put("s_event", "nc-answer");
        countData.put("ts_answer_time",System.currentTimeMillis());
        countData.put("s_msg_id",extras.opt("s_msg_id"));
        StateReport.count(countData);

        //提醒内容，提醒链接
        String content = extras.optString("content");
        String extraUrl = extras.optString("url");

        //震铃方式,0:振铃一次，1：循环振铃
        int notify = 0;
        List<ButtonInfo> btns = null;
        // Walks extras, alert, view, btns, pairing each successful asModal with a pop so the
        // cursor climbs back level by level; a missing level ends the walk and leaves notify at 0
        // or btns null.
        if(extras.asModal("extras") != null){
            if(extras.asModal("alert") != null){
                notify = extras.optInt("notify");
                if(extras.asModal("view") != null){
                    if(extras.asModal("btns") != null){
                        btns = extras.toList(ButtonInfo.class);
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
            for(ButtonInfo info : btns){
                // An "open" button with no url of its own falls back to the top-level url, while
                // other button types are left unchanged.
                if(TextUtils.equals(info.getType(), "open") && info.getUrl() == null) {
                    info.setUrl(extraUrl);
                }
            }
        }

        TextView tvContent = view.findViewById(R.id.tv_content);
        RecyclerView recyclerView = view.findViewById(R.id.rv_btn);
        tvContent.setText(content);
        recyclerView.addItemDecoration(new SpacesItemDecoration(main.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical)));
        ButtonAdapter recipientAdapter = new ButtonAdapter(btns);
        recipientAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(recipientAdapter);
        // notify 1 gives a looping ringtone plus vibration; any other value rings once and leaves
        // mVibrator null.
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
    public void destroy() {
        stopAlert();
    }

    private void stopAlert(){
        // Each resource is nulled after release, so a second call, such as a tap followed by
        // destroy, does nothing; a failure is logged, not thrown.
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
    public void onMessage(View from, String data, String tag) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ButtonInfo info = (ButtonInfo) adapter.getItem(position);
        if(info != null){
            // "open" opens the button's url through the web port when both exist and closes the
            // page either way, and every other type just closes it. The sound stops right away
            // instead of waiting for destroy.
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
     * Button entry from the btns list; type "open" changes both its styling and what a tap does.
     */
    public static class ButtonInfo extends JsonClass {
        private String type;
        private String title;
        private String url;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

    private static class ButtonAdapter extends BaseQuickAdapter<ButtonInfo,BaseViewHolder> {

        public ButtonAdapter(@Nullable List<ButtonInfo> data) {
            super(R.layout.item_alert_button, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ButtonInfo item) {
            // "open" buttons get the highlighted round background with white text, and other types
            // get a white background with the title_wrap colour.
            if(TextUtils.equals(item.getType(),"open")){//按钮是高亮显示
                helper.setText(R.id.btn,item.getTitle()).setBackgroundRes(R.id.btn,R.drawable.round_button_bg)
                        .setTextColor(R.id.btn,Color.WHITE)
                ;
            }else{//普通按钮
                helper.setText(R.id.btn,item.getTitle())
                        .setBackgroundColor(R.id.btn,Color.WHITE)
                        .setTextColor(R.id.btn,ContextCompat.getColor(helper.itemView.getContext(),R.color.title_wrap))
                ;
            }

        }
    }
}
