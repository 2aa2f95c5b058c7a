/*
 * Renders an incoming voice message inside the shared receive frame. The constructor finds the
 * audio panel, its label and status icon, and gives the panel a pressable bubble background. Bind
 * first runs the base binding for avatar, nickname and check box. It then shows the label, resets
 * the status icon, and shows an optional prediction area inflated from a stub. The panel is wired
 * to play through onAudioClick and to the shared long-press handler. play() dims the status icon,
 * and the next bind restores it.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

@TargetApi(11)
public class AudioReceiveViewHolder extends BaseReceiveViewHolder {
    public static AudioReceiveViewHolder newInstance(ViewGroup viewGroup, boolean showNickname,
                                                     ChatContentAdapter.Callbacks callbacks) {
        View child = BaseReceiveViewHolder.getBaseView(viewGroup, R.layout.content_chat_audio_receive);
        return new AudioReceiveViewHolder(child, showNickname, callbacks);
    }

    private final View content;
    private final TextView name;
    private final ImageView audioStatus;
    /**
     * These three stay null until the prediction stub is inflated, and predictLoadingView being
     * null is the test for that.
     */
    private View predictLoadingView;
    private View predictResultView;
    private TextView predictWord;

    private AudioReceiveViewHolder(View itemView, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, showNickname, callbacks);
        this.content = itemView.findViewById(R.id.ll_audio_panel);
        this.name = itemView.findViewById(R.id.tv_name);
        this.audioStatus = itemView.findViewById(R.id.iv_status);
        //保存原始 padding 值，并在改变 background 后重新设定
        int paddingLeft = content.getPaddingLeft();
        int paddingRight = content.getPaddingRight();
        int paddingTop = content.getPaddingTop();
        int paddingBottom = content.getPaddingBottom();
        // ButtonDrawable wraps the read bubble drawable. Setting a background can replace the
        // view's padding with the drawable's own, so the saved values are applied afterwards.
        AppUtil.setBackgroundDrawable(content,
                new ButtonDrawable(AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read)));
        content.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        // Resetting to full opacity undoes a dim left by play() on a recycled row.
        audioStatus.setAlpha(1f);
        name.setText(info.getContent());
        final JsonModal extra = info.getExtras();
        // The prediction area is shown only when extras carry a predicting flag or a predict
        // value; otherwise the stub stays uninflated, or its views are hidden if already inflated.
        if (extra != null && (extra.optString("isPredicting") != null || extra.opt("predict") != null)) {
            if (predictLoadingView == null) {
                ViewStub vsPredict = itemView.findViewById(R.id.vs_predict);
                vsPredict.inflate();
                predictLoadingView = itemView.findViewById(R.id.predict_loading);
                predictResultView = itemView.findViewById(R.id.predict_result);
                predictWord = (TextView) itemView.findViewById(R.id.tv_word);
            }
            predictLoadingView.setVisibility(extra.optBoolean("isPredicting") ? View.VISIBLE : View.GONE);
            String word = extra.optString("predict");
            // An empty or missing predict value hides the result view while the loading view can
            // still show.
            if (!TextUtils.isEmpty(word)) {
                predictResultView.setVisibility(View.VISIBLE);
                predictWord.setText(word);
            } else {
                predictResultView.setVisibility(View.GONE);
            }
        } else if (predictLoadingView != null) {
            predictLoadingView.setVisibility(View.GONE);
            predictResultView.setVisibility(View.GONE);
        }
        // The click passes the message cid and the extras url to onAudioClick, and does nothing
        // when the url is empty or extras are null.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extra != null) {
                    String url = extra.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        callbacks.onAudioClick(info.getCid(), url);
                    }
                }
            }
        });
        // The long press is attached to the bubble, not the whole row, so it matches the area the
        // click covers.
        registerLongClickEvent(content, info, isSelecting);
    }

    /**
     * The status icon is dimmed to half opacity and stays that way until the next bind resets it
     * to 1.
     */
    public void play() {
        audioStatus.setAlpha(0.5f);
    }
}
