/*
 * Shows a recording indicator driven by text messages: a message starting with cancel shows the
 * back panel, one starting with start shows the level panel, and any other is read as a decibel
 * value and mapped to a level image unless cancel mode is on. layout asks the host to lay out this
 * class by its simple name, using fix.layout for a FixCoreView host.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

public class AuxiAudioRecording implements AuxiPort, AuxiPost, CoreFree {
    private View mFlBack;
    private ImageView mIvStatus;
    private View mLlStatus;
    private TextView mTvHint;
    private boolean isCancel;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal ajw) {
        CoreModal provider = new CoreModal(host);
        AuxiLayout view = (AuxiLayout) provider.getScaledLayout(R.layout.auxi_audio_recording);
        view.setAgency(this);

        mTvHint = (TextView) view.findViewById(R.id.tv_hint);
        mLlStatus = view.findViewById(R.id.ll_status);
        mFlBack = view.findViewById(R.id.fl_back);
        mIvStatus = (ImageView) view.findViewById(R.id.iv_status);

        return view;
    }

    @Override
    public void onMessage(View target, String data, String entry) {
        // Only the prefix is checked, so a message just has to begin with cancel or start.
        if (data.startsWith("cancel")){
            isCancel = true;
            mFlBack.setVisibility(View.VISIBLE);
            mLlStatus.setVisibility(View.GONE);
            mTvHint.setBackgroundResource(R.drawable.audio_dialog_hint_bg);
        }else if (data.startsWith("start")){
            isCancel = false;
            mFlBack.setVisibility(View.GONE);
            mLlStatus.setVisibility(View.VISIBLE);
            mTvHint.setBackgroundColor(Color.TRANSPARENT);
        } else if (!isCancel) {
            // Any other text that is not a number makes parseDouble throw NumberFormatException.
            double value = Double.parseDouble(data);
            this.updateDB(value);
        }
    }

    public static void layout(AjwxPort host){
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("key", AuxiAudioRecording.class.getSimpleName());
        if (host instanceof FixCoreView) {
            AjwxUtil.runAjwxTask(host, "fix.layout", data, null);
        } else {
            AjwxUtil.runAjwxTask(host, "layout", data, null);
        }
    }

    @Override
    public void destroy() {

    }

    private void updateDB(double db){
        // Whole tens of dB pick the image, e.g. 57.3 gives level 5 and status1, and 80 to 149.9
        // give status4. Values of 150 or more, or -10 or less, match no case and leave the image
        // unchanged.
        int level = (int)(db / 10);
        switch (level){
            case 0:case 1:case 2:case 3:mIvStatus.setImageDrawable(null);
            case 4:mIvStatus.setImageResource(R.drawable.audio_recording_status0);
                break;

            case 5:mIvStatus.setImageResource(R.drawable.audio_recording_status1);
                break;

            case 6:mIvStatus.setImageResource(R.drawable.audio_recording_status2);
                break;

            case 7:mIvStatus.setImageResource(R.drawable.audio_recording_status3);
                break;

            case 8:case 9:case 10:case 11:case 12:case 13:case 14:
                mIvStatus.setImageResource(R.drawable.audio_recording_status4);
                break;
        }
    }
}
