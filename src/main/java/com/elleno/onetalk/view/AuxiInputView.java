/*
 * Builds and drives a chat input bar. The bar holds a text field whose trailing slot switches
 * between a send button and an extension button, a hold-to-record voice button, and one panel
 * below it that shows either the emoji grid or the extension grid. onLoad must run first: it
 * inflates and places the layout, wires every listener to this object and loads both panel views.
 * The host then registers an OnInputListener, which receives sends, recordings, selection actions
 * and keyboard events. The emoji and extension buttons set isNeedExtShow and hide the keyboard,
 * and the keyboard callback update() opens the panel at the keyboard's height once the keyboard is
 * gone. Optional bars (service menu, two multi-select toolbars, quoted-message preview) are
 * inflated from ViewStubs on demand and swap visibility with the input row.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.app.ydyj.TransparentActivity;
import com.elleno.onetalk.fix.FixAdjustResize;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.fix.MentionEditText;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.onetalk.fix.chat.ChatExtensionAdapter;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.onetalk.fix.chat.ServiceMenuAdapter;
import com.elleno.onetalk.fix.chat.ServiceMenuInfo;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One instance owns one bar and is its own listener for clicks, touches, long presses, panel item
 * callbacks, recorder level updates and keyboard visibility, so all of these events act on the
 * fields below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiInputView implements
        View.OnClickListener,
        ChatExtensionAdapter.Callbacks,
        ChatEmojiAdapter.Callbacks,
        View.OnTouchListener,
        View.OnLongClickListener,
        MediaRecorderHelper.onUpdateMicStatusListener,
        FixAdjustResize.KeyBoardStatusListener {
    private ImageButton mBtnAudio;
    private Button mBtnAudioHold;
    private MentionEditText mEtInput;
    private ImageButton mBtnExt;
    private Button mBtnSend;
    private FixAdjustResize mFixAdjustResize;
    private FrameLayout mExtensionPanel;
    private OnInputListener mOnInputListener;
    private MediaRecorderHelper mRecorderHelper;
    private AuxiChatExtensionView mAuxiChatExt;
    private AuxiChatEmojiView mAuxiChatEmoji;
    private CoreActivity main;
    private FixCoreView core;
    /**
     * Passed to the extension view as its "flags" config each time loadPanel runs; setPanel
     * changes it and reloads.
     */
    private int flags;
    /**
     * True only after the recorder reported a successful start in onLongClick; touch MOVE and UP
     * are ignored while false, and finishRecording resets it.
     */
    private boolean isStartRecording;
    /**
     * Each ACTION_MOVE rewrites it from the current finger distance; finishRecording reads it to
     * discard rather than send.
     */
    private boolean isCancelRecord;
    /**
     * A pending request to show the panel once the keyboard reports hidden; the emoji and ext
     * buttons set it, and update() and hideExtOrKeyboard clear it.
     */
    private boolean isNeedExtShow;
    /**
     * Touch-down point on the hold button; each MOVE is measured against it to decide whether the
     * recording is cancelled.
     */
    private float startX;
    private float startY;
    private View mChatExtContent;
    private View mChatEmojiContent;

    private View rootView;
    /**
     * When true, sending attaches the mention extra built from the text field.
     */
    private boolean isEnableMention;
    /**
     * Compiled on the first insertion and reused afterwards.
     */
    private Pattern mUrlPattern;
    private View mMultiSelectPanel;
    /**
     * Java's default false means recording, emoji input and extension items do nothing until
     * setAllow(true).
     */
    private boolean isAllow;
    /**
     * Once listenAction sets it, the first typed text, a recording or an extension item also
     * reports onActionChanged.
     */
    private boolean isCheckAction;
    private View mMultiSelectPanel2;
    private View mRefView;
    /**
     * Quoted message sent along with the next text; cleared after that send or through the
     * preview's clear button.
     */
    private JsonModal mRefData;
    /**
     * Assigned only in initService; disableInput and exitMultiSelectMode treat a null value as
     * meaning that no service bar exists.
     */
    private View mLlService;
    private View mLlInput;

    /**
     * Callbacks through which the bar reports user actions to its host, set with
     * setOnInputListener.
     */
    public interface OnInputListener {
        void onRecordingAudio();

        void onHideKeyboard();

        void onExpandingExtPanel();

        void onActionChanged();

        /**
         * convertMentionExtra is null unless mentions are enabled, and mRefData is null when no
         * message is quoted.
         */
        void onSendText(String text, JsonModal convertMentionExtra, JsonModal mRefData);

        void onSendUrl(String url);

        /**
         * The duration is the recorder's value and is at least ChatConfig.MIN_AUDIO_DURATION.
         */
        void onSendAudio(long duration, String currentFilePath);

        void deleteSelected();

        void onSelectOk();

        void onSelectClear();

        void requestScrollToEnd();

        void onMentionCharInput();

        String requestPartnerUID();

        void setMultiSelecting(boolean isSelecting);

        void selectToForward(boolean merged);

        void onOperatingInput();

        void onDrawPad();
    }

    /**
     * The order matters. initView needs the inflated rootView, setupLayout places it, loadPanel
     * fills the panel that initView looked up, and the keyboard helper is created last, once every
     * view that update() touches exists.
     */
    public View onLoad(FixCoreView core) {
        this.core = core;
        main = core.main;
        rootView = core.getScaledLayout(R.layout.auxi_input_view);
        initView();
        setupLayout();
        loadPanel();
        mFixAdjustResize = new FixAdjustResize(core.main, this);
        return rootView;
    }

    /**
     * Looks up the input row's views, makes this object their listener, installs the text watcher
     * and the focus listener, and creates the recorder, which writes under the app's record file
     * path.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mExtensionPanel = rootView.findViewById(R.id.fl_extension);
        mEtInput = rootView.findViewById(R.id.et_input);
        mBtnSend = rootView.findViewById(R.id.btn_send);
        mBtnAudio = rootView.findViewById(R.id.btn_audio);
        ImageButton mBtnEmoji = rootView.findViewById(R.id.btn_emoji);
        mBtnExt = rootView.findViewById(R.id.btn_ext);
        mBtnAudioHold = rootView.findViewById(R.id.btn_audio_hold);

        mBtnAudio.setOnClickListener(this);
        mBtnEmoji.setOnClickListener(this);
        mBtnExt.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mBtnAudioHold.setOnTouchListener(this);
        mBtnAudioHold.setOnLongClickListener(this);

        mEtInput.setMentionTextColor(this.main.getResColor(R.color.page_cell_title));
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted; count == 0 is a pure deletion and is
                // reported only as onOperatingInput.
                if (count > 0) {
                    if(mUrlPattern == null) {
                        mUrlPattern = Pattern.compile("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]+[a-zA-Z0-9/]$");
                    }
                    if (count > 12 && mUrlPattern.matcher(s).matches()) {
                        mOnInputListener.onSendUrl(s.toString());
                    }
                }
                else {
                    mOnInputListener.onOperatingInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself for the body and re-adds itself at the end, so it
                // gets no callbacks for anything changed in between.
                mEtInput.removeTextChangedListener(this);
                if (s.length() > 0) {
                    // The switch to the send button happens only while that button is hidden, so
                    // onActionChanged fires once per empty-to-typed transition, not on every
                    // keystroke.
                    if (mBtnSend.getVisibility() != View.VISIBLE) {
                        if(isCheckAction) {
                            mOnInputListener.onActionChanged();
                        }
                        showSendButton();
                    }
                } else {
                    // Emptying the field brings the extension button back in place of the send
                    // button.
                    if (mBtnExt.getVisibility() != View.VISIBLE)
                        showExtButton();
                }
                mEtInput.addTextChangedListener(this);
            }
        });
        mEtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Regaining focus with text still present restores the send button, because the
                // audio toggle and the ext button can show the extension button while text
                // remains.
                if (hasFocus && mEtInput.length() > 0) {
                    if (mBtnSend.getVisibility() != View.VISIBLE)
                        showSendButton();
                }
            }
        });
        // The recorder is created once and reused for every recording; destroy() cancels it.
        mRecorderHelper = new MediaRecorderHelper(AppUtil.getFilePath(this.main, this.main.getString(R.string.file_record)));
        mRecorderHelper.setOnUpdateMicStatusListener(this);
    }

    /**
     * Adds the bar to the activity's base layout and makes core fill the space above
     * R.id.chat_footer, below a top margin of one title height.
     */
    private void setupLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(12);
        core.main.getBaseLayout().putView(rootView, layoutParams);

        RelativeLayout.LayoutParams core_pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        core_pm.addRule(RelativeLayout.ABOVE, R.id.chat_footer);
        core_pm.topMargin = core.getResources().getDimensionPixelOffset(R.dimen.title_height);
        core.setLayoutParams(core_pm);
    }

    /**
     * Rebuilds the panel from scratch, so a later call from setPanel replaces both earlier content
     * views.
     */
    private void loadPanel() {
        mExtensionPanel.removeAllViews();
        int rdpMinExt = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        // The saved keyboard height defaults to the minimum dimension and is applied only when it
        // differs; with nothing saved, the panel keeps the height from its layout.
        int keyboardHeight = main.getMainPref().getInt("keyboard_height", rdpMinExt);
        if (keyboardHeight != rdpMinExt) {
            mExtensionPanel.getLayoutParams().height = keyboardHeight;
        }

        mAuxiChatExt = new AuxiChatExtensionView();
        JsonModal cfg = new JsonModal(false);
        cfg.put("flags", this.flags);
        mChatExtContent = mAuxiChatExt.onLoad(core, 0, 0, cfg);
        mAuxiChatExt.setOnChatExtItemClickListener(this);

        mAuxiChatEmoji = new AuxiChatEmojiView();
        mChatEmojiContent = mAuxiChatEmoji.onLoad(core, 0, 0, null);
        mAuxiChatEmoji.setOnChatEmojiItemClickListener(this);

        FrameLayout.LayoutParams mm_pm1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Both views fill the same FrameLayout, and the ext view is added last, so it is drawn on
        // top while both are visible; the emoji and ext buttons choose one by toggling visibility.
        mExtensionPanel.addView(mChatEmojiContent, mm_pm1);
        mExtensionPanel.addView(mChatExtContent, mm_pm1);
    }

    /**
     * Turns on onActionChanged reporting; nothing in this class turns it off again.
     */
    public void listenAction() {
        isCheckAction = true;
    }

    /**
     * Returns null, not an empty string, when the field is empty.
     */
    public String getDraft() {
        if(mEtInput.length() > 0) {
            return mEtInput.getText().toString();
        }
        return null;
    }

    public void setDraft(CharSequence draft) {
        mEtInput.setText(draft);
    }

    /**
     * Call at most once with a non-empty list, because each ViewStub can inflate only once.
     * Inflates the service icon and the menu bar, lays the menu out in one row and hides the input
     * row, so the service bar takes its place.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initService(List<ServiceMenuInfo> data, ServiceMenuAdapter.Callbacks callbacks) {
        ViewStub vbox = rootView.findViewById(R.id.vs_service_icon);
        ViewStub tbar = rootView.findViewById(R.id.vs_service_panel);
        vbox.inflate();
        tbar.inflate();

        RecyclerView rv = rootView.findViewById(R.id.rv_menu);
        ImageButton hide = rootView.findViewById(R.id.iv_service_off);
        ImageButton show = rootView.findViewById(R.id.iv_service_on);
        mLlInput = rootView.findViewById(R.id.ll_input);
        mLlService = rootView.findViewById(R.id.ll_service);
        AppUtil.setBackgroundDrawable(hide, new ButtonColor());
        AppUtil.setBackgroundDrawable(show, new ButtonColor());

        hide.setOnClickListener(this);
        show.setOnClickListener(this);

        // The span count equals the item count, so all items share one row; an empty list gives a
        // span of 0, which GridLayoutManager rejects.
        rv.setLayoutManager(new GridLayoutManager(this.main, data.size()));
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new ItemDividerDecoration(this.main, 0));
        rv.setNestedScrollingEnabled(false);


        rv.setAdapter(new ServiceMenuAdapter(data, callbacks));

        // Closes the panel before the input row disappears.
        if (isExtOrKeyboardShow()) {
            mExtensionPanel.setVisibility(View.GONE);
        }
        mLlInput.setVisibility(View.GONE);
    }

    public void setMentionMember(String uid, String name) {
        mEtInput.mentionUser(uid, name);
    }

    /**
     * Without a service bar, the whole input row is hidden. With one, every child of the service
     * bar except the last is removed; for example, 4 children gives removeViews(0, 3), which
     * leaves only the old index 3.
     */
    public void disableInput() {
        if(mLlService == null) {
            View ll_input = rootView.findViewById(R.id.ll_input);
            ll_input.setVisibility(View.GONE);
        }
        else {
            ViewGroup mMenuBar = (ViewGroup) mLlService;
            int childCount = mMenuBar.getChildCount();
            if(childCount > 1) {
                mMenuBar.removeViews(0, childCount - 1);
            }
        }
    }

    /**
     * Starts recording on a long press of the hold button, but only after three checks pass:
     * actions are allowed, no call is active, and audio permission is granted. Returning true
     * consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        if(!isAllow) {
            return false;
        }
        if(RtcUtil.isTalking()) {
            core.showTextToast("您正在通话中");
            return false;
        }
        boolean check = GrantPermission.checkAudio(this.main, false);
        if (!check){
            return false;
        }
        if(isCheckAction) {
            mOnInputListener.onActionChanged();
        }

        AuxiAudioRecording.layout(core);
        // The recording overlay is laid out before the recorder starts. If the start fails, the
        // recorder is released and the overlay is closed with closeTop, and onRecordingAudio is
        // reported in either case.
        isStartRecording = mRecorderHelper.startRecord();
        if (!isStartRecording) {
            core.showTextToast("无法开启录音");
            mRecorderHelper.stopAndRelease();
            FixUtil.closeTop(core);
        }
        mOnInputListener.onRecordingAudio();
        return true;
    }

    /**
     * Cancels the recorder created in initView.
     */
    public void destroy() {
        mRecorderHelper.cancel();
    }

    /**
     * Tracks the hold-button gesture. Returning false lets the button's own touch handling run,
     * and the long-press detection that starts recording depends on it; returning true while not
     * allowed consumes every event, so no long press can fire.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if(!isAllow) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                mBtnAudioHold.setText(R.string.chat_audio_held);
                break;
            // Releasing finishes the recording only if it actually started; otherwise only the
            // label changes.
            case MotionEvent.ACTION_UP:
                mBtnAudioHold.setText(R.string.chat_audio_released);
                if (!isStartRecording) {
                    return false;
                }
                finishRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isStartRecording) {
                    return false;
                }
                float moveX = event.getX();
                float moveY = event.getY();

                // The cancel zone is more than a third of the screen width sideways or a quarter
                // of core's height vertically from touch-down. For example, on a 1080 px wide
                // screen a 400 px sideways slide exceeds 360 and marks the recording cancelled,
                // and sliding back within range clears the mark.
                if (Math.abs(startX - moveX) > (CoreActivity.SCREEN_WIDTH / 3) ||
                        Math.abs(startY - moveY) > (core.getHeight() / 4)) {
                    // Each move posts "cancel" or "start" to the base layout, with the same
                    // "$t:-1" argument that the mic-level updates use, and sets the button label
                    // to match.
                    this.main.baseLayout.post("cancel","$t:-1");
                    mBtnAudioHold.setText(R.string.chat_audio_cancel);
                    isCancelRecord = true;
                } else {
                    this.main.baseLayout.post("start","$t:-1");
                    mBtnAudioHold.setText(R.string.chat_audio_held);
                    isCancelRecord = false;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Every click is first reported as onOperatingInput and then dispatched by view id. The
     * multi-select, quote-clear and service ids belong to bars that are inflated later and
     * register this listener when they are created.
     */
    @Override
    public void onClick(View v) {
        mOnInputListener.onOperatingInput();
        switch (v.getId()) {
            case R.id.btn_clear:
                this.setRef(null, null, false);
                break;
            case R.id.btn_send:
                // Empty text sends nothing. After a send, the field is cleared and any quoted
                // message is detached, so a quote applies to one message only.
                String content = mEtInput.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                if (mOnInputListener != null) {
                    JsonModal extra = null;
                    if (isEnableMention) {
                        extra = mEtInput.convertMentionExtra();
                    }
                    mOnInputListener.onSendText(content, extra, mRefData);
                    mEtInput.clear();
                    if (mRefData != null) {
                        this.setRef(null, null, false);
                    }
                }
                break;
            case R.id.tv_delete:
                mOnInputListener.deleteSelected();
                exitMultiSelectMode();
                break;
            case R.id.btn_audio:
                if(!isAllow) {
                    return;
                }
                // isShow is true when entering voice mode: the hold button replaces the text
                // field, the keyboard and panel close, and the extension button returns. Leaving
                // voice mode restores the send button if text is still present.
                boolean isShow = mBtnAudioHold.getVisibility() == View.GONE;
                mBtnAudio.setImageResource(isShow ? R.drawable.chat_keyboard : R.drawable.chat_audio);
                mBtnAudioHold.setVisibility(isShow ? View.VISIBLE : View.GONE);
                mEtInput.setVisibility(isShow ? View.GONE : View.VISIBLE);

                if (isShow) {
                    hideExtOrKeyboard();
                    showExtButton();
                }
                else if(mEtInput.length() > 0) {
                    showSendButton();
                }
                break;
            case R.id.btn_emoji:
                if(!isAllow) {
                    return;
                }
                // The emoji view is selected when it is hidden or the whole panel is closed;
                // pressing again while it is already showing only hides the keyboard or keeps the
                // panel visible.
                if (mChatEmojiContent.getVisibility() == View.GONE || mExtensionPanel.getVisibility() == View.GONE) {
                    isNeedExtShow = true;
                    mChatExtContent.setVisibility(View.GONE);
                    mChatEmojiContent.setVisibility(View.VISIBLE);
                    if (mOnInputListener != null) {
                        mOnInputListener.requestScrollToEnd();
                    }
                }
                // While the keyboard is up, the panel is not shown here. The keyboard is hidden
                // instead, and update() opens the panel when it reports the keyboard gone, driven
                // by isNeedExtShow. Otherwise the panel appears at once.
                if (mFixAdjustResize.isKeyBoardVisible()) {
                    hideSoftKeyboard();
                } else {
                    mExtensionPanel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_ext:
                // Follows the same flow as the emoji button, but for the extension view and
                // without the isAllow check; it also forces the extension button over the send
                // button and reports onExpandingExtPanel.
                if (mChatExtContent.getVisibility() == View.GONE || mExtensionPanel.getVisibility() == View.GONE) {
                    isNeedExtShow = true;
                    mChatExtContent.setVisibility(View.VISIBLE);
                    mChatEmojiContent.setVisibility(View.GONE);
                    showExtButton();
                    if (mOnInputListener != null) {
                        mOnInputListener.requestScrollToEnd();
                        mOnInputListener.onExpandingExtPanel();
                    }
                }

                if (mFixAdjustResize.isKeyBoardVisible()) {
                    hideSoftKeyboard();
                } else {
                    mExtensionPanel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_merge_forward:
                mOnInputListener.selectToForward(true);
                exitMultiSelectMode();
                break;
            case R.id.tv_direct_forward:
                mOnInputListener.selectToForward(false);
                exitMultiSelectMode();
                break;
            case R.id.tv_select_clear:
                mOnInputListener.onSelectClear();
                break;
            case R.id.tv_select_ok:
                mOnInputListener.onSelectOk();
                break;
            // The two service toggles swap the input row and the service bar, and first close the
            // panel when it or the keyboard is showing.
            case R.id.iv_service_off:
                if(isExtOrKeyboardShow()) {
                    mExtensionPanel.setVisibility(View.GONE);
                }
                mLlInput.setVisibility(View.GONE);
                mLlService.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_service_on:
                if(isExtOrKeyboardShow()) {
                    mExtensionPanel.setVisibility(View.GONE);
                }
                mLlInput.setVisibility(View.VISIBLE);
                mLlService.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A cancelled recording is discarded. Otherwise the recorder is stopped, and the clip is sent
     * only if its duration reaches ChatConfig.MIN_AUDIO_DURATION; a shorter one gets a toast.
     * Either way the overlay closes and isStartRecording resets, so a later UP or mic update does
     * nothing more.
     */
    private void finishRecording() {
        if (isCancelRecord) {
            mRecorderHelper.cancel();
        } else {
            mRecorderHelper.stopAndRelease();
            int duration = mRecorderHelper.getDuration();
            if (duration < ChatConfig.MIN_AUDIO_DURATION) {
                core.showTextToast("录音时间过短");
            } else {
                mOnInputListener.onSendAudio(duration, mRecorderHelper.getCurrentFilePath());
            }
        }
        FixUtil.closeTop(core);
        isStartRecording = false;
    }

    /**
     * Hides the keyboard through the field's window token, then moves focus to core so the field
     * does not keep it.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
        }
        core.requestFocus();
    }

    /**
     * The extension and send buttons share one slot, and each of these two helpers leaves exactly
     * one of them visible.
     */
    private void showExtButton() {
        mBtnExt.setVisibility(View.VISIBLE);
        mBtnSend.setVisibility(View.GONE);
    }

    private void showSendButton() {
        mBtnSend.setVisibility(View.VISIBLE);
        mBtnExt.setVisibility(View.GONE);
    }

    /**
     * True when the panel or the keyboard is up; callers use it to decide whether to close the
     * panel.
     */
    public boolean isExtOrKeyboardShow() {
        return mExtensionPanel.getVisibility() == View.VISIBLE || mFixAdjustResize.isKeyBoardVisible();
    }

    /**
     * Clearing isNeedExtShow keeps the next keyboard-hidden update() from reopening the panel that
     * was just closed.
     */
    public void hideExtOrKeyboard() {
        hideSoftKeyboard();
        mEtInput.clearFocus();
        mExtensionPanel.setVisibility(View.GONE);
        isNeedExtShow = false;
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        mOnInputListener = onInputListener;
    }

    public void setAllow(boolean isAllow) {
        this.isAllow = isAllow;
    }

    /**
     * Shows the hold button with custom text and leaves the text field's visibility unchanged.
     */
    public void setButtonHint(String hint) {
        mBtnAudioHold.setVisibility(View.VISIBLE);
        mBtnAudioHold.setText(hint);
    }

    /**
     * Flags take effect only through loadPanel, so changing them rebuilds both panel views.
     */
    public void setPanel(int flags) {
        this.flags = flags;
        loadPanel();
    }

    /**
     * The field receives the listener held at this moment, so setOnInputListener must run first; a
     * later listener change does not reach the field.
     */
    public void enableMention() {
        this.isEnableMention = true;
        mEtInput.setOnInputListener(this.mOnInputListener);
    }

    /**
     * The first call inflates the operation bar from its stub and wires its three actions, and
     * later calls find the inflated bar and only show it. The input row, the service bar, the
     * panel and the keyboard are all hidden.
     */
    public void enterMultiSelectMode() {
        mMultiSelectPanel = rootView.findViewById(R.id.ll_multi_select_op);
        if(mMultiSelectPanel == null) {
            ViewStub vbox = rootView.findViewById(R.id.vs_multi_select_op);
            vbox.inflate();
            mMultiSelectPanel = rootView.findViewById(R.id.ll_multi_select_op);
            TextView tvMergeForward = mMultiSelectPanel.findViewById(R.id.tv_merge_forward);
            TextView tvDirectForward = mMultiSelectPanel.findViewById(R.id.tv_direct_forward);
            TextView tvDelete = mMultiSelectPanel.findViewById(R.id.tv_delete);
            tvMergeForward.setOnClickListener(this);
            tvDirectForward.setOnClickListener(this);
            tvDelete.setOnClickListener(this);

            AppUtil.setBackgroundDrawable(tvMergeForward, new ButtonColor(Color.WHITE));
            AppUtil.setBackgroundDrawable(tvDirectForward, new ButtonColor(Color.WHITE));
            AppUtil.setBackgroundDrawable(tvDelete, new ButtonColor(Color.WHITE));
        }
        else {
            mMultiSelectPanel.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.ll_input).setVisibility(View.GONE);
        if(mLlService != null) {
            mLlService.setVisibility(View.GONE);
        }
        hideExtOrKeyboard();
    }

    /**
     * Restores the service bar if one exists, otherwise the input row, and tells the host that
     * selection has ended. mMultiSelectPanel is set only by enterMultiSelectMode, so that method
     * must have run first.
     */
    public void exitMultiSelectMode() {
        if(mLlService != null) {
            mLlService.setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.ll_input).setVisibility(View.VISIBLE);
        }
        mOnInputListener.setMultiSelecting(false);
        mMultiSelectPanel.setVisibility(View.GONE);
    }

    /**
     * A second selection bar with clear and ok actions. Its count label is set only when the bar
     * is first inflated, so a later entry keeps the previous label until updateMultiSelectCount
     * runs.
     */
    public void enterMultiSelectMode2(int selectedCount) {
        mMultiSelectPanel2 = rootView.findViewById(R.id.ll_multi_select_op2);
        if(mMultiSelectPanel2 == null) {
            ViewStub vbox = rootView.findViewById(R.id.vs_multi_select_op2);
            vbox.inflate();
            mMultiSelectPanel2 = rootView.findViewById(R.id.ll_multi_select_op2);
            TextView tvSelectClear = mMultiSelectPanel2.findViewById(R.id.tv_select_clear);
            TextView tvSelectOk = mMultiSelectPanel2.findViewById(R.id.tv_select_ok);
            tvSelectClear.setOnClickListener(this);
            tvSelectOk.setOnClickListener(this);

            AppUtil.setBackgroundDrawable(tvSelectClear, new ButtonColor(Color.WHITE));
            AppUtil.setBackgroundDrawable(tvSelectOk, new ButtonColor(Color.WHITE));

            this.updateMultiSelectCount(selectedCount);
        }
        else {
            mMultiSelectPanel2.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.ll_input).setVisibility(View.GONE);
        if(mLlService != null) {
            mLlService.setVisibility(View.GONE);
        }
        hideExtOrKeyboard();
    }

    /**
     * Needs the second bar to exist already. Zero shows the fixed "none" text; any other count is
     * appended after the prefix, so 3 yields the prefix followed by "3".
     */
    public void updateMultiSelectCount(int selectedCount) {
        TextView tvSelectedHint = mMultiSelectPanel2.findViewById(R.id.tv_selected_hint);
        tvSelectedHint.setText(selectedCount == 0 ? "未选择" : "已选择: " + selectedCount);
    }

    public void clearInput() {
        mEtInput.clear();
    }

    /**
     * Focus is requested before asking for the keyboard because the input method opens for the
     * focused field; SHOW_IMPLICIT makes the request non-forced.
     */
    private void showSoftKeyboard() {
        mEtInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEtInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does nothing in voice mode, when the text field is hidden.
     */
    public void setInput(CharSequence content) {
        if(mEtInput.getVisibility() == View.VISIBLE) {
            mEtInput.setText(content);
            this.showSoftKeyboard();
        }
    }

    public void forceShowKeyboard() {
        if(mEtInput.getVisibility() == View.VISIBLE) {
            this.showSoftKeyboard();
        }
    }

    /**
     * Drops focus only when the field is focused and no keyboard is showing, and hands focus to
     * core; while the keyboard is visible, focus stays.
     */
    public void clearFocus() {
        if(mEtInput.getVisibility() == View.VISIBLE) {
            if(mEtInput.isFocused() && !mFixAdjustResize.isKeyBoardVisible()) {
                mEtInput.clearFocus();
                core.requestFocus();
            }
        }
    }

    /**
     * A null ref_data hides and clears the preview, which must already exist from an earlier
     * non-null call. A non-null ref_data inflates the preview once, renders the quoted message,
     * optionally mentions its sender from the "from" field, and requests the keyboard 100 ms
     * later.
     */
    public void setRef(JsonModal ref_data, String ref_name, boolean mention) {
        if(ref_data == null) {
            mRefView.setVisibility(View.GONE);
            mRefData = null;
            TextView tv_name = mRefView.findViewById(R.id.tv_name);
            TextView tv_content = mRefView.findViewById(R.id.tv_content);
            ImageView iv_icon = mRefView.findViewById(R.id.iv_icon);
            ImageView iv_image = mRefView.findViewById(R.id.iv_img);
            MessageRef.clear(tv_name, tv_content, iv_icon, iv_image);
        }
        else {
            mRefView = rootView.findViewById(R.id.ll_msg_ref);
            if(mRefView == null) {
                ViewStub vbox = rootView.findViewById(R.id.vs_msg_ref);
                vbox.inflate();
                mRefView = rootView.findViewById(R.id.ll_msg_ref);
                ImageButton btnClear = mRefView.findViewById(R.id.btn_clear);
                btnClear.setOnClickListener(this);
            }
            else {
                mRefView.setVisibility(View.VISIBLE);
            }
            TextView tv_name = mRefView.findViewById(R.id.tv_name);
            TextView tv_content = mRefView.findViewById(R.id.tv_content);
            ImageView iv_icon = mRefView.findViewById(R.id.iv_icon);
            ImageView iv_image = mRefView.findViewById(R.id.iv_img);

            MessageRef.render(0, ref_data, ref_name, tv_name, tv_content, iv_icon, iv_image);
            mRefData = ref_data;
            if(mention) {
                this.setMentionMember(ref_data.optString("from"), ref_name);
            }
            // The keyboard request is posted through TaskDispatcher with a 100 ms delay instead of
            // running at once.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    AuxiInputView.this.showSoftKeyboard();
                }
            }, 100);
        }
    }

    public JsonModal getRef() {
        return mRefData;
    }

    /**
     * Replaces the selection, or inserts at the cursor, with the code point's UTF-16 chars; a
     * supplementary code point becomes two chars. Negative selection indexes are clamped to 0, and
     * min/max handle a backward selection, so a selection from 8 to 3 is replaced as 3..8.
     */
    @Override
    public void onEmojiItemClick(int codePoint) {
        if(mEtInput.getVisibility() == View.VISIBLE) {
            int start = Math.max(mEtInput.getSelectionStart(), 0);
            int end = Math.max(mEtInput.getSelectionEnd(), 0);
            String emoji = new String(Character.toChars(codePoint));
            mEtInput.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
            mEtInput.requestFocus();
        }
    }

    /**
     * Works like backspace: it deletes the selection if there is one, otherwise the character
     * before the cursor. When that character is a low surrogate, two chars are deleted so an emoji
     * above U+FFFF goes as a whole; for example, a cursor at 4 after a pair at 2..3 deletes 2..4.
     */
    @Override
    public void requestDelete() {
        Editable editable = mEtInput.getText();
        int start = Math.max(mEtInput.getSelectionStart(), 0);
        int end = Math.max(mEtInput.getSelectionEnd(), 0);
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            char charBeforeCursor = editable.charAt(start - 1);
            if (Character.isLowSurrogate(charBeforeCursor))
                editable.delete(start - 2, start);
            else
                editable.delete(start - 1, start);
        }
    }

    /**
     * Each case that needs a permission passes this object, this method's name, its int parameter
     * type and the resource id to the permission helper, and runs its action only when check()
     * returns true.
     */
    @Override
    public void onExtItemClick(int resourceId) {
        if(!isAllow) {
            return;
        }
        if(isCheckAction) {
            mOnInputListener.onActionChanged();
        }
        switch (resourceId) {
            case R.drawable.chat_ext_location:
                if(FixGrantPort.forLocation().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    JsonModal locate = new JsonModal(false);
                    locate.put("entry", "location");
                    locate.put("shot", true);
                    FixUtil.openAmap(this.core, "发送位置", locate);
                }
                break;
            case R.drawable.chat_ext_calendar:
                if(FixGrantPort.forStorage().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    JsonModal calend = new JsonModal(false);
                    calend.put("entry", "create_calendar");
                    calend.put("partnerId", mOnInputListener.requestPartnerUID());
                    FixUtil.openPage(this.core, AuxiCalendarPage.class, TaskActivity.class, "新建日程", calend);
                }
                break;
            // Choosing a contact card needs no permission; the arguments are stored as shared
            // "select_user" data before the web page opens.
            case R.drawable.chat_ext_cv:
                JsonModal args = new JsonModal(false);
                args.put("mode", 2);
                args.put("entry", "select_user");
                this.main.setShared("select_user", args);
                FixUtil.openWebPage(this.core, "select-user-d.html", "选择好友", null);
                break;
            case R.drawable.chat_ext_draw: {
                mOnInputListener.onDrawPad();
                break;
            }
            case R.drawable.chat_ext_picture:
                if(FixGrantPort.forStorage().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).delay(100).check(this.main)) {
                    ChatGallery.matisse(this.main, 10);
                }
                break;
            case R.drawable.chat_ext_capture:
                if(FixGrantPort.forCamera(true).to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    // The camera mode is 3 while a call is active and 2 otherwise.
                    int mode = RtcUtil.isTalking() ? 3 : 2;
                    ChatCamera.record(this.main, mode);
                }
                break;
            case R.drawable.chat_ext_file:
                if(FixGrantPort.forStorage().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    ChatFileChooser.launch(this.main);
                }
                break;
            case R.drawable.chat_ext_cloud:
                if(FixGrantPort.forStorage().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    JsonModal param = new JsonModal(false);
                    param.put("entry", "select_cloud");
                    String[] pageNames = {"我的文件", "部门文件"};
                    FixUtil.openTabsPage(this.core, AuxiChatSelectCloudPage.class, pageNames, param);
                }
                break;
            // Starting a call is refused with a toast while one is already active.
            case R.drawable.chat_ext_talk:
                if(RtcUtil.isTalking()) {
                    core.showTextToast("您正在通话中");
                }
                else {
                    AuxiTalkChooser.layout(this.core);
                }
                break;
            case R.drawable.chat_ext_voice: {
                if(FixGrantPort.forAudio().to(this, "onExtItemClick",
                        new Class[]{int.class}, new Object[]{resourceId}).check(this.main)) {
                    JsonModal recognize = new JsonModal(false);
                    recognize.put("entry", "audio_recognize");
                    FixUtil.openFadePage(this.core, AuxiAudioInputPage.class, TransparentActivity.class, null, recognize);
                }
                break;
            }
        }
    }

    /**
     * Each level update forwards the decibel value as text to the base layout. When recorded time
     * reaches ChatConfig.MAX_AUDIO_DURATION, the label shows the length limit and an active
     * recording is finished as if released: it is sent, or discarded if isCancelRecord is set.
     */
    @Override
    public void onUpdateMicStatus(int recordedMillis, double db) {
        this.main.baseLayout.post(String.valueOf(db),"$t:-1");
        if(recordedMillis >= ChatConfig.MAX_AUDIO_DURATION) {
            mBtnAudioHold.setText(String.format(Locale.US, "语音消息长度最多%d秒", 60));
            if(isStartRecording) {
                finishRecording();
                isStartRecording = false;
            }
        }
    }

    /**
     * The keyboard-status callback. A visible keyboard always closes the panel and drops any
     * pending request. When the keyboard hides, a pending request opens the panel at the reported
     * height; for example, a 600 px panel and an 820 px keyboard set the height to 820, run a
     * relayout and refresh both content views. The host gets onHideKeyboard in either case.
     */
    @Override
    public void update(boolean isVisible, int height) {
        if (isVisible) {
            isNeedExtShow = false;
            mExtensionPanel.setVisibility(View.GONE);
            if (mOnInputListener != null) {
                mOnInputListener.requestScrollToEnd();
            }
        } else {
            if (isNeedExtShow) {
                if (mExtensionPanel.getLayoutParams().height != height) {
                    mExtensionPanel.getLayoutParams().height = height;
                    mExtensionPanel.requestLayout();
                    mAuxiChatExt.invalidatePager();
                    mAuxiChatEmoji.invalidateEmojiPanel();
                }
                mExtensionPanel.setVisibility(View.VISIBLE);
            }
            isNeedExtShow = false;
            if (mOnInputListener != null) {
                mOnInputListener.onHideKeyboard();
            }
        }
    }
}
