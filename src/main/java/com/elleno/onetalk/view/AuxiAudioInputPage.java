/*
 * Runs a press-and-hold dictation page: holding the recognizer button starts speech recognition
 * through TextSpeech, and each recognized fragment is inserted into the edit field at the cursor.
 * A text watcher switches the side switchers and the hint depending on whether the field is empty.
 * Send hands the text to the activity, either as a shared value or as a free post under the entry
 * key, and then finishes. When the beginCall or resultCall flags from the load data are set,
 * script calls are posted to the parent activity's front layout. The recognizer is created in
 * onLoad and closed in destroy.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.AudioRecognizerView;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.voice.TextSpeech;

public class AuxiAudioInputPage implements AuxiPort, CoreFree, View.OnClickListener,
        View.OnTouchListener, TextWatcher, TextSpeech.SpeechCallback {
    private CoreActivity main;
    private CoreModal modal;
    private String entry;
    private boolean shared;
    private boolean beginCall; // _ot_dictate_voice_begin()
    private boolean resultCall;  // _ot_dictate_voice_result()

    private EditText mEtInput;
    private TextView mTvHint;
    private ViewSwitcher mVsLeft;
    private ViewSwitcher mVsRight;
    private AudioRecognizerView mAudioRecognizerView;
    /**
     * True from touch down until up or cancel; onEnd reads it so the toast appears only when
     * recognition ends while the button is still held.
     */
    private boolean isPressed;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        main = modal.getMain();

        entry = data.optString("entry");
        shared = data.optBoolean("shared");
        beginCall = data.optBoolean("beginCall");
        resultCall = data.optBoolean("resultCall");
        // Must run before any touch, because onTouch calls startRecognize on the engine created
        // here.
        TextSpeech.createAsr(main);

        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_audio_input_page);
        view.setAgency(this);
        initView(view);

        //----设置主题色
        MainRootRender.setTitleColor(main);

        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View view) {
        mEtInput = view.findViewById(R.id.et_input);
        mTvHint = view.findViewById(R.id.tv_hint);
        mVsLeft = view.findViewById(R.id.vs_left);
        mVsRight = view.findViewById(R.id.vs_right);

        mEtInput.addTextChangedListener(this);
        view.findViewById(R.id.iv_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        mAudioRecognizerView = view.findViewById(R.id.btn_recognize);
        mAudioRecognizerView.setOnTouchListener(this);

        //----输入区
        View recognizeView = view.findViewById(R.id.recognize);
        // Sets the recognize area's height to the stored keyboard height, or the minimum keyboard
        // dimension if none is stored, plus the input bar height. For example, a stored 600 plus
        // an input height of 120 gives 720 px.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recognizeView.getLayoutParams();
        int defaultValue = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        layoutParams.height = main.getMainPref().getInt("keyboard_height", defaultValue)
                + main.getResources().getDimensionPixelOffset(R.dimen.chat_input_height);
        ((ViewGroup) view).updateViewLayout(recognizeView, layoutParams);
    }

    @Override
    public void destroy() {
        TextSpeech.closeAsr();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                main.finish();
                break;
            case R.id.btn_clear:
                // Emptying the field fires afterTextChanged, which disables the field and shows
                // the hint again; with resultCall set, _ot_dictate_voice_result('') is then
                // posted.
                mEtInput.setText("");
                mEtInput.clearFocus();
                if( resultCall ) postResult();
                break;
            case R.id.btn_send:
                // Shared mode stores the text under the entry key; otherwise it goes out as a free
                // post tagged with the entry.
                if(shared) {
                    main.setShared(entry, mEtInput.getText().toString());
                } else {
                    main.setFreePost(true, mEtInput.getText().toString(), entry);
                }
                main.finish();
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN is what keeps the later UP and CANCEL events coming to
        // this listener; any other action is reported as not handled.
        boolean x = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Controls are hidden while recording; on release only the switchers come back,
                // and the hint is left to afterTextChanged.
                mVsLeft.setVisibility(View.INVISIBLE);
                mVsRight.setVisibility(View.INVISIBLE);
                mTvHint.setVisibility(View.INVISIBLE);
                TextSpeech.startRecognize(this);
                mAudioRecognizerView.startRippling();
                isPressed = true;
                if( beginCall ) postCall("_ot_dictate_voice_begin()");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVsLeft.setVisibility(View.VISIBLE);
                mVsRight.setVisibility(View.VISIBLE);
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

    //----TextWatcher----

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The field is enabled only while it holds text, so it becomes editable only after
        // something has been dictated.
        if (s.length() > 0) {
            mVsLeft.setDisplayedChild(1);
            mVsRight.setDisplayedChild(1);
            mTvHint.setVisibility(View.INVISIBLE);
            mEtInput.setEnabled(true);
        } else {
            mVsLeft.setDisplayedChild(0);
            mVsRight.setDisplayedChild(0);
            mTvHint.setVisibility(View.VISIBLE);
            mEtInput.setEnabled(false);
        }
    }

    //----SpeechCallback----
    @Override
    public void onEnd() {
        if (isPressed) {
            CommonUtil.toast("录音已结束");
        }
    }

    @Override
    public void onError() {
        // Restores the side switchers that touch down hid.
        mVsLeft.setVisibility(View.VISIBLE);
        mVsRight.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(String text) {
        if (text != null) {
            // A cursor that is out of range or at the end appends; otherwise the fragment is
            // inserted. For "ab" with the cursor at 1, "X" gives "aXb".
            int index = mEtInput.getSelectionStart();
            Editable editable = mEtInput.getEditableText();
            if (index < 0 || index >= editable.length()) {
                editable.append(text);
            } else {
                editable.insert(index, text);
            }
        }
        // Posts the whole field content, not just the new fragment, and does so even when text is
        // null.
        if( resultCall ) postResult();
    }

    @Override
    public void onVolumeChanged(int volume) {
        mAudioRecognizerView.setVolume(volume);
    }

    private void postCall(String data) {
        // The call is dropped silently when there is no parent or no base layout.
        if( main.parent != null && main.parent.baseLayout != null ) {
            main.parent.baseLayout.postToFront(data, null);
        }
    }

    private void postResult() {
        String data = mEtInput.getText().toString();
        // For example, it's is posted as _ot_dictate_voice_result('it\'s').
        data = String.format("_ot_dictate_voice_result('%s')", escapeJs(data));
        postCall(data);
    }

    // Escapes text for use inside a single-quoted script string literal
    private static String escapeJs(String text) {
        // Backslashes are doubled first; if they were doubled later, the backslashes added for
        // quotes and newlines would be doubled again.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

}
