/*
 * Provides a compact dictation strip: press-and-hold recognition works as on the page, but each
 * non-null recognized fragment is posted straight to the activity's own base layout as a script
 * call. Touch down always posts _ot_dictate_voice_begin(), and the cancel icon closes the top view
 * and posts _ot_dictate_voice_end(). The static layout method asks the host to place the strip
 * with a height of 100 and a top of -100. The recognizer is created in onLoad and closed in
 * destroy.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.AudioRecognizerView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.voice.TextSpeech;

public class AuxiAudioInputView  implements AuxiPort, CoreFree, View.OnClickListener,
        View.OnTouchListener,TextSpeech.SpeechCallback {

    private CoreModal modal;
    private AudioRecognizerView mAudioRecognizerView;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        TextSpeech.createAsr(modal.getMain());

        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_audio_input_view);
        view.setAgency(this);
        initView(view, data);

        return view;
    }

    private void initView(View view, JsonModal data) {
        view.findViewById(R.id.iv_cancel).setOnClickListener(this);
        mAudioRecognizerView = view.findViewById(R.id.btn_recognize);
        mAudioRecognizerView.setOnTouchListener(this);

        // A color that fails to parse sets colorText to null, so both a missing value and an
        // invalid one fall back to the page_cell_title resource color; "#FF0000" tints the icon
        // red.
        int color = 0;
        String colorText = data.optString("color");
        if( colorText != null ) {
            try {
                color = Color.parseColor(colorText);
            } catch (Exception ignored) {
                colorText = null;
            }
        }
        if( colorText == null ) color = modal.getMain().getResColor(R.color.page_cell_title);
        ImageView v = view.findViewById(R.id.iv_cancel);
        v.setColorFilter(color);
    }

    @Override
    public void destroy() {
        TextSpeech.closeAsr();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                // The top view is closed before the end call is posted.
                FixUtil.closeTop(modal.getMain());
                postCall("_ot_dictate_voice_end()");
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the later UP and CANCEL events coming; other actions
        // return false.
        boolean x = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TextSpeech.startRecognize(this);
                mAudioRecognizerView.startRippling();
                isPressed = true;
                postCall("_ot_dictate_voice_begin()");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TextSpeech.stopRecognize();
                mAudioRecognizerView.stopRippling();
                isPressed = false;
                break;
            default:
                x = false;
                break;
        }
        return x;
    }

    //----SpeechCallback----
    private boolean isPressed;
    @Override
    public void onEnd() {
        // isPressed is set by onTouch, so the toast shows only when recognition stops while the
        // button is still held.
        if (isPressed) {
            CommonUtil.toast("录音已结束");
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void onResult(String text) {
        // Unlike the page, each fragment is posted on its own as it arrives, and nothing is
        // collected locally.
        if (text != null) {
            postResult(text);
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        mAudioRecognizerView.setVolume(volume);
    }

    //----
    private void postCall(String data) {
        CoreActivity main = modal.getMain();
        // Uses the activity's own base layout, not a parent's; if there is none, the call is
        // dropped.
        if( main.baseLayout != null ) {
            main.baseLayout.postToFront(data, null);
        }
    }

    private void postResult(String data) {
        // A fragment such as a'b is posted as _ot_dictate_voice_result('a\'b').
        postCall(String.format("_ot_dictate_voice_result('%s')", escapeJs(data)));
    }

    // Escapes text for use inside a single-quoted script string literal
    private static String escapeJs(String text) {
        // Backslashes are escaped first so that the escapes added afterwards are not doubled.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    //----

    public static void layout(CoreActivity main, JsonModal data) {
        // A null argument is replaced by a new JsonModal so the keys below can be written into it.
        if( data == null ) data = new JsonModal(false);
        int height = 100;
        // Puts the strip at minus its own height with a height of 100; any top, height, type or
        // key the caller set is overwritten, and key becomes "AuxiAudioInputView".
        data.put("top", -height);
        data.put("height", height);
        data.put("type", "$t");
        data.put("key", AuxiAudioInputView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main,"layout", data, null);
    }
}
