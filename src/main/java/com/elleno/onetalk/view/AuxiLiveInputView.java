/*
 * Drives the bottom control bar and chat input row of a live room. onLoad inflates one of two bar
 * layouts depending on meeting mode, wires the click handlers, adds a hidden input row with an
 * emoji panel, and after 500 ms creates the LiveAdjustResize keyboard listener. That listener
 * calls update, which lifts the input row above the keyboard or returns it to the bottom. The
 * isNeedExtShow flag lets the emoji panel replace the keyboard without the row jumping. Button
 * clicks go either to the OnInputListener or out as "more_event" messages through postToFront.
 * setMute controls whether tapping the input hint opens the row at all.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.MentionEditText;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.onetalk.util.LiveAdjustResize;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

public class AuxiLiveInputView implements View.OnClickListener, LiveAdjustResize.KeyBoardStatusListener,
		TextView.OnEditorActionListener, ChatEmojiAdapter.Callbacks, View.OnKeyListener {

	/**
	 * main and core come from the FixCoreView given to onLoad, and mLive from its tag, so every
	 * method except isInputting assumes onLoad has run.
	 */
	private CoreActivity main;
	private FixCoreView core;
	private OnInputListener mOnInputListener;

	private MentionEditText etInput;
	private LiveUtil mLive;
	private LiveAdjustResize mAdjustResize;
	/**
	 * Toggled by the switch_chat button; true shows the bullet-off icon and is sent to core as the
	 * string "true".
	 */
	private boolean msgFlag;
	/**
	 * Only setMute changes this; it starts false, so tapping tv_input does nothing until setMute
	 * has run with chat allowed.
	 */
	private boolean chatFlag;
	private PressTextView tvInput; //聊天输入
	private PressImageView switchChat; //弹幕开关

	private FrameLayout mExtensionPanel; //表情面板
	private ProgressBar pbMic; //麦克风音量
	private ImageView mRedDot; //红点提示消息

	private AuxiChatEmojiView mAuxiChatEmoji;
	/**
	 * Set when the emoji button is pressed while the keyboard is up; update consumes it on the
	 * next keyboard-hidden event to show the panel.
	 */
	private boolean isNeedExtShow;

	private View mRootView;
	private View mChatEmojiContent;
	private View mChatView;

    /**
     * Last value passed to setTalk: -1 disabled, 0 white, anything else red.
     */
    private int talkMode;

	public void onLoad(FixCoreView core) {
		this.core = core;
		this.main = core.main;
		this.mLive = (LiveUtil) core.getTag();

		// The meeting layout uses fl_* frames with icon children, the other uses iv_* ids, and
		// onClick handles the ids of both.
		int resId = mLive.isMeeting() ? R.layout.auxi_live_func_view2 : R.layout.auxi_live_func_view;
		mRootView = core.getScaledLayout(resId);
		switchChat = (PressImageView) mRootView.findViewById(R.id.switch_chat);
		tvInput = (PressTextView) mRootView.findViewById(R.id.tv_input);
		if (mLive.isMeeting()) {
			// Session mode 1 is read as audio-only, so the camera shows its disabled icon and the
			// switch-camera icon is greyed.
			boolean isAudio = mLive.getSession().optInt("mode")==1;
			boolean isMute = mLive.getSession().optInt("mute") == 1;
			PressImageView ivEnable = (PressImageView) mRootView.findViewById(R.id.iv_enable_camera);
			PressImageView ivMute = (PressImageView) mRootView.findViewById(R.id.iv_mute);
			ivEnable.setImageResource(isAudio ? R.drawable.live_camera_disable2 : R.drawable.live_camera_enable2);
			ivMute.setImageResource(isMute ? R.drawable.live_mic_mute : R.drawable.live_mic);
			pbMic = (ProgressBar) mRootView.findViewById(R.id.pb_mute);
			// The animation is stored as the tag so updateMicAudioLevel can animate to each new
			// level instead of jumping.
			ProgressAnimation animation = new ProgressAnimation(pbMic);
			animation.setDuration(300);
			pbMic.setTag(animation);
			pbMic.setVisibility(isMute ? View.INVISIBLE : View.VISIBLE);

			if (isAudio) {
				((PressImageView) mRootView.findViewById(R.id.iv_switch_camera)).setColorFilter(Color.GRAY);
			}
			((PressImageView) mRootView.findViewById(R.id.iv_mute)).setColorFilter(isMute ? Color.RED : Color.WHITE);
			((PressImageView) mRootView.findViewById(R.id.iv_speaker)).setColorFilter(Color.WHITE);

			mRootView.findViewById(R.id.fl_enable_camera).setOnClickListener(this);
			mRootView.findViewById(R.id.fl_switch_camera).setOnClickListener(this);
			mRootView.findViewById(R.id.fl_mute).setOnClickListener(this);
			mRootView.findViewById(R.id.fl_speaker).setOnClickListener(this);
			mRootView.findViewById(R.id.fl_audiences).setOnClickListener(this);
			mRootView.findViewById(R.id.fl_more).setOnClickListener(this);

			// mRedDot is only looked up for moderators and admins; for others it stays null and
			// showRedDot does nothing.
			if (mLive.isModerator() || mLive.isAdmin()) {
				mRedDot = (ImageView) mRootView.findViewById(R.id.red_dot);
			}
		} else {
			if(mLive.isModerator()){ //主持人不显示发言按钮
				mRootView.findViewById(R.id.iv_talk).setVisibility(View.GONE);
			}else {
				mRootView.findViewById(R.id.iv_talk).setOnClickListener(this);
			}
			if(mLive.isModerator() || mLive.isAdmin()) {
				mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(this);
				mRedDot = (ImageView) mRootView.findViewById(R.id.red_dot);
			}else {
				mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.GONE);
			}

			mRootView.findViewById(R.id.iv_audiences).setOnClickListener(this);
			mRootView.findViewById(R.id.iv_more).setOnClickListener(this);
		}

		//linkFlag为0时发言按钮不可用
		if(mLive.getSession().optInt("linkFlag") == 0){
			// Runs after iv_talk got its click listener, which makes the view clickable, so
			// setTalk's setClickable(false) is the setting that wins.
			setTalk(-1);
		}
		tvInput.setOnClickListener(this);
		switchChat.setOnClickListener(this);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.getBaseLayout().putView(mRootView,lp1);

		mChatView = core.getScaledLayout(R.layout.auxi_live_input_view);
		etInput = (MentionEditText) mChatView.findViewById(R.id.et_input);
		mExtensionPanel = (FrameLayout) mChatView.findViewById(R.id.fl_extension);
		etInput.setMentionTextColor(etInput.getTextColors().getDefaultColor());
		etInput.setOnKeyListener(this);

		// The emoji panel uses the stored keyboard height when one was saved, so swapping keyboard
		// and panel keeps the input row at the same height.
		int defaultHeight = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
		int keyboardHeight = main.getMainPref().getInt("keyboard_height", defaultHeight);
		if (keyboardHeight != defaultHeight) {
			mExtensionPanel.getLayoutParams().height = keyboardHeight;
		}

		mAuxiChatEmoji = new AuxiChatEmojiView();
		// The emoji grid fills the extension panel; its clicks come back through onEmojiItemClick
		// and requestDelete.
		mChatEmojiContent = mAuxiChatEmoji.onLoad(core, 0, 0, null);
		mChatEmojiContent.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mExtensionPanel.addView(mChatEmojiContent, lp2);
		mAuxiChatEmoji.setOnChatEmojiItemClickListener(this);
		etInput.setOnEditorActionListener(this);
		mChatView.findViewById(R.id.btn_emoji).setOnClickListener(this);
		// The row stays hidden until tv_input is tapped with chat allowed or setMentionMember
		// runs.
		mChatView.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.getBaseLayout().putView(mChatView,lp3);

		//延时创建键盘状态监听
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// Until this runs mAdjustResize is null, and hideExtOrKeyboard then treats the
				// keyboard as hidden.
				mAdjustResize = new LiveAdjustResize(main, AuxiLiveInputView.this);
			}
		}, 500);
	}

	/**
	 * Only meeting bars have pbMic; with the stored animation the bar animates to the new level
	 * over 300 ms, otherwise the level is set directly.
	 */
	public void updateMicAudioLevel(int progress) {
		if (mLive.isMeeting() && pbMic!=null) {
			if (pbMic.getTag() != null) {
				ProgressAnimation animation = (ProgressAnimation) pbMic.getTag();
				animation.setProgress(progress);
				pbMic.startAnimation(animation);
			} else {
				pbMic.setProgress(progress);
			}
		}
	}

	/**
	 * Hides the keyboard unless the input row is open, then reapplies role-dependent controls on a
	 * later main-thread pass. Listeners and the red-dot reference follow the current role. A user
	 * muted by session flags whose audio track is still on gets the same mute step as pressing the
	 * button.
	 */
	public void updateInputView(){
		if(mChatView.getVisibility() != View.VISIBLE){
			hideSoftKeyboard();
		}

		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				if (mLive.isMeeting()) {
					if (mLive.isModerator() || mLive.isAdmin()) {
						mRedDot = (ImageView) mRootView.findViewById(R.id.red_dot);
					} else {
						if (RtcUtil.enableAudioTrack()) {
							if (mLive.getSession().optInt("muteFlag") == 1 ||
									mLive.getSession().optBoolean("muteMic")) {
								// performClick goes through onClick's fl_mute case, which posts
								// "2" and also repaints the mic icon and level bar.
								mRootView.findViewById(R.id.fl_mute).performClick();
							}
						}
					}
				} else {
					if (mLive.isModerator()) {
						mRootView.findViewById(R.id.iv_talk).setVisibility(View.GONE);
						mRootView.findViewById(R.id.iv_talk).setOnClickListener(null);
					} else {
						mRootView.findViewById(R.id.iv_talk).setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.iv_talk).setOnClickListener(AuxiLiveInputView.this);
					}
					if (mLive.isModerator() || mLive.isAdmin()) {
						mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(AuxiLiveInputView.this);
						mRedDot = (ImageView) mRootView.findViewById(R.id.red_dot);
					} else {
						mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.GONE);
						mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(null);

						// The current user's uid decides whether this user is linked, and only a
						// linked user gets the mute event.
						CoreInfo user = (CoreInfo) main.getSetting();
						if (mLive.isLinking(user.getUid()) && RtcUtil.enableAudioTrack()) {
							if (mLive.getSession().optInt("muteFlag") == 1 ||
									mLive.getSession().optBoolean("muteMic")) {
								main.baseLayout.postToFront("2", "more_event");
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 点击图表红点是否显示
	 *
	 * @param isShow true--显示，false--不显示
	 */
	public void showRedDot(boolean isShow) {
		if (mRedDot != null) {
			mRedDot.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Chat is closed for everyone when chatFlag is 0, otherwise for this user when muteChat is
	 * true. For example chatFlag 1 with muteChat true shows "您已被禁言", clears chatFlag and collapses
	 * any open input.
	 */
	public void setMute(){
		if(mLive.getSession().optInt("chatFlag") == 0){ //若全部禁言,聊天输入框不可用
			chatFlag = false;
			tvInput.setText("聊天已关闭");
			hideExtOrKeyboard();
		}else {
			//本人已被禁言
			if(mLive.getSession().optBoolean("muteChat")){
				chatFlag = false;
				tvInput.setText("您已被禁言");
				hideExtOrKeyboard();
			}else {
				chatFlag = true;
				tvInput.setText("说点什么...");
			}
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
		}
	}

	/**
	 * Does nothing while the activity is finishing. Closes the emoji panel first, clearing the
	 * text and reporting the panel height as hidden. Then it either marks the keyboard hidden and
	 * drops input focus or hides the row. Finally it hides the IME and hands focus back to core.
	 */
	public void hideExtOrKeyboard() {
		if (main.isFinishing()) {
			return;
		}

		isNeedExtShow = false;
		if (mExtensionPanel.getVisibility() == View.VISIBLE) {
			mExtensionPanel.setVisibility(View.GONE);
			mChatView.setVisibility(View.GONE);
			etInput.setText("");
			mOnInputListener.onKeyboard(false,mExtensionPanel.getHeight());
		}
		// When the keyboard is up the row is left visible here; the later keyboard-hidden event in
		// update closes it because etInput no longer has focus.
		if (mAdjustResize != null && mAdjustResize.isKeyBoardVisible()) {
			mAdjustResize.setKeyBoardVisible(false);
			etInput.clearFocus();
		}else {
			mChatView.setVisibility(View.GONE);
		}
		hideSoftKeyboard();
		core.requestFocus(); //重获焦点
	}

	private void showInputMethod() {
		// Focus is taken before showSoftInput because the IME attaches to the focused view.
		etInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(etInput, 0);
		}
	}

	//更新切换摄像头按钮状态
	public void setSwitchCamStatus(boolean enableCamera) {
		// The lookup may return null when the current layout has no switch-camera icon, hence the
		// check.
		ImageView ivSwitchCamera = (ImageView) mRootView.findViewById(R.id.iv_switch_camera);
		if (ivSwitchCamera != null) {
			if (!enableCamera) {
				ivSwitchCamera.setColorFilter(Color.GRAY);
			} else {
				ivSwitchCamera.clearColorFilter();
			}
		}
	}

	public boolean isInputting() {
		// The null check lets callers ask before onLoad has built the row.
		return mChatView == null ? false : mChatView.getVisibility() == View.VISIBLE;
	}

	public ImageView getSpeakerView() {
		return (ImageView) mRootView.findViewById(R.id.iv_speaker);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.switch_chat: //弹幕开关
				msgFlag = !msgFlag;
				switchChat.setImageResource(msgFlag?R.drawable.live_bullet_off : R.drawable.live_bullet_on);
				core.onMessage(core, String.valueOf(msgFlag), "switch_chat");
				break;
			case R.id.btn_emoji: //表情面板
				// With the keyboard up only the flag is set and the keyboard hidden; update shows
				// the panel once the keyboard is gone. With it down the panel opens now, and its
				// height is reported as a keyboard height.
				if(mExtensionPanel.getVisibility() == View.GONE) {
					if (mAdjustResize.isKeyBoardVisible()) {
						isNeedExtShow = true;
						hideSoftKeyboard();
					} else {
						mExtensionPanel.setVisibility(View.VISIBLE);
						mOnInputListener.onKeyboard(true, mExtensionPanel.getLayoutParams().height);
					}
				}else{
					// Closing the panel does not reopen the keyboard: the row drops to the bottom
					// and the listener is told the input area is hidden.
					mExtensionPanel.setVisibility(View.GONE);
					//输入框位置复位到底部
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
					lp.bottomMargin = 0;
					mChatView.setLayoutParams(lp);
					mAdjustResize.setKeyBoardVisible(false);
					mOnInputListener.onKeyboard(false,mExtensionPanel.getHeight());
				}
				break;
			case R.id.tv_input: //聊天输入框
				// With chat closed by setMute the tap is ignored with no message.
				if(chatFlag){
					//会议直播未开始不可发送消息
					if (mLive.getSession().optBoolean("liveMeeting") && !mLive.isLiving()) {
						CommonUtil.toast("会议直播未开始，不能发送消息");
						break;
					}
					mChatView.setVisibility(View.VISIBLE); //先显示输入框,获取焦点后键盘自动切输入法
					showInputMethod();
				}
				break;
			case R.id.iv_talk: //申请发言
				if(mOnInputListener!=null) {
					mOnInputListener.onTalk();
				}
				break;
			case R.id.iv_talk_setting: //邀请发言设置
				if(mOnInputListener!=null) {
					mOnInputListener.onTalkSetting();
				}
				break;
			case R.id.iv_audiences: //视频会议观众成员设置
			case R.id.fl_audiences:
				if(mOnInputListener!=null) {
					mOnInputListener.onAudiences();
				}
				break;
			case R.id.iv_more: //更多设置
			case R.id.fl_more:
				if(mOnInputListener!=null) {
					mOnInputListener.onMore();
				}
				break;
			case R.id.fl_enable_camera:
			case R.id.iv_enable_camera: //禁用摄像头
				// "0" is posted first, then the track state is read: has is the negation of
				// enableVideoTrack(), and true shows the enabled icon and clears the switch
				// filter. While screen sharing the icons are left unchanged.
				main.baseLayout.postToFront("0", "more_event");
				if (!mLive.getSession().optBoolean("shareScreen")) {
					ImageView ivSwitchCamera = (ImageView) mRootView.findViewById(R.id.iv_switch_camera);
					PressImageView enableCamera = (PressImageView) (view instanceof FrameLayout ?
							((ViewGroup) view).getChildAt(0) : view);
					boolean has = !RtcUtil.enableVideoTrack();
					enableCamera.setImageResource(has ? R.drawable.live_camera_enable2
							: R.drawable.live_camera_disable2);
					if (has) {
						ivSwitchCamera.clearColorFilter();
					} else {
						ivSwitchCamera.setColorFilter(Color.GRAY);
					}
				}
				break;
			case R.id.fl_switch_camera:
			case R.id.iv_switch_camera: //切换摄像头
				boolean videoEnabled = RtcUtil.enableVideoTrack();
				if (videoEnabled) { //摄像头未禁用时才可切换
					main.baseLayout.postToFront("1", "more_event");
				}
				break;
			case R.id.fl_mute:
			case R.id.iv_mute: //麦克风静音
				// Same order as the camera case: post "2", then isMute is the negation of
				// enableAudioTrack(), and true gives a red mic icon and hides the level bar.
				main.baseLayout.postToFront("2", "more_event");
				boolean isMute = !RtcUtil.enableAudioTrack();
				PressImageView ivMute = (PressImageView) (view instanceof FrameLayout ? ((ViewGroup) view).getChildAt(0) : view);
				ivMute.setImageResource(isMute ? R.drawable.live_mic_mute : R.drawable.live_mic);
				ivMute.setColorFilter(isMute ? Color.RED : Color.WHITE);
				if (mLive.isMeeting() && pbMic != null) {
					pbMic.setVisibility(isMute ? View.INVISIBLE : View.VISIBLE);
				}
				break;
			case R.id.fl_speaker:
			case R.id.iv_speaker: //扬声器
				// The speaker only posts event "12"; its icon is reached through getSpeakerView.
				main.baseLayout.postToFront("12", "more_event");
				break;
		}
	}

	public void setOnInputListener(OnInputListener inputListener){
		mOnInputListener = inputListener;
	}

	/**
	 * 设置发言图标
	 *
	 * @param mode -1[不可发言，灰色]，0[白色]，其他[红色]
	 */
	public void setTalk(int mode){
        talkMode = mode;
		// iv_talk is a FrameLayout whose first child is the icon; the null check covers layouts
		// without it. For example setTalk(3) makes it clickable and red.
		FrameLayout flTalk = (FrameLayout) mRootView.findViewById(R.id.iv_talk);
		if(flTalk != null) {
			PressImageView imageView = (PressImageView) flTalk.getChildAt(0);
			flTalk.setClickable(mode != -1);
			imageView.setColorFilter(mode==-1 ?  Color.GRAY : (mode==0?  Color.WHITE:Color.RED));
		}
	}

    public int getTalkMode() {
        return talkMode;
    }

    /**
     * Inserts the mention and opens the input row with the keyboard without checking chatFlag.
     */
    public void setMentionMember(String targetId, String targetName){
		etInput.mentionUser(targetId, targetName);
		mChatView.setVisibility(View.VISIBLE); //先显示输入框,获取焦点后键盘自动切输入法
		showInputMethod();
	}

	public void toggleView() { //输入中则收起输入,否则切换功能栏显示
		if(mChatView.getVisibility() == View.VISIBLE){
			hideExtOrKeyboard();
		}else {
			boolean visible = mRootView.getVisibility() == View.VISIBLE;
			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			mRootView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public boolean isShown() {
		return mRootView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called by LiveAdjustResize on keyboard changes. When the input row is closed, keyboard
	 * heights go to core as "adjust_keyboard" and the listener is not called.
	 */
	@Override
	public void update(boolean isKeyBoardVisible, int keyboardHeight) {
		//更新扩展面板
		if (keyboardHeight > 0 && mExtensionPanel.getLayoutParams().height != keyboardHeight) {
			mExtensionPanel.getLayoutParams().height = keyboardHeight;
		}

		if (isKeyBoardVisible) {
			if(mChatView.getVisibility() == View.GONE){
				// core receives the height as text, such as "800"; the hidden case below sends it
				// negated, such as "-800".
				core.onMessage(core,String.valueOf(keyboardHeight), "adjust_keyboard");
				return;
			}
			//输入框位置往上位移到键盘上
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
			// The bottom margin equal to the keyboard height places the row directly above it.
			lp.bottomMargin = keyboardHeight;
			mChatView.setLayoutParams(lp);
			if (mExtensionPanel.getVisibility() == View.VISIBLE) {
				// The keyboard replacing an open emoji panel closes the panel; otherwise the input
				// is made focusable and focused.
				mExtensionPanel.setVisibility(View.GONE);
			} else {
				etInput.setFocusable(true);
				etInput.setFocusableInTouchMode(true);
				etInput.requestFocus();
			}
		} else {
			//Note:先隐藏键盘再显示表情面板,位置才不变
			if (isNeedExtShow) {
				//输入框位置复位到底部
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
				// This is the second half of the emoji swap started in onClick: the keyboard is
				// gone, so the panel takes its place under the row.
				lp.bottomMargin = 0;
				mChatView.setLayoutParams(lp);
				mExtensionPanel.setVisibility(View.VISIBLE);
				isNeedExtShow = false;
				// The early return skips onKeyboard, since the panel was already reported when it
				// was first opened.
				return;
			} else if(mChatView.getVisibility() == View.GONE){
				core.onMessage(core,String.valueOf(-keyboardHeight), "adjust_keyboard");
				return;
			}
			//输入框位置复位到底部
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
			lp.bottomMargin = 0;
			mChatView.setLayoutParams(lp);
			if (!etInput.hasFocus()) {
				// Focus is cleared by hideExtOrKeyboard, so a deliberate close hides the row here;
				// if the input still has focus the row only drops to the bottom.
				mChatView.setVisibility(View.GONE);
			}
		}
		// Reached only on the non-returning paths, so mOnInputListener must be set before keyboard
		// events arrive.
		mOnInputListener.onKeyboard(isKeyBoardVisible,keyboardHeight);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Only the send action is handled, and sending needs both an active network and a
		// connected MQTT client. Empty text is ignored, and the field is cleared after a send. The
		// method returns true for every action, so the IME's default handling never runs.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			boolean isNwOK = AppUtil.hasActiveNetwork(main);
			if (isNwOK && MqttUtil.isConnected()) {
				String text = etInput.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					if(mOnInputListener!=null){
						mOnInputListener.send(text,etInput.convertMentionExtra());
					}
					etInput.setText(null);
				}
			} else {
				CommonUtil.toast("发送失败，请检测网络");
			}
		}
		return true;
	}

	@Override
	public void onEmojiItemClick(int emoji) {
		// Selection bounds can be -1 with no cursor and are clamped to 0; min and max handle a
		// reversed selection, so start 5 and end 2 replace chars 2 to 5.
		int start =  Math.max(etInput.getSelectionStart(),0);
		int end = Math.max(etInput.getSelectionEnd(),0);
		// toChars yields two chars (a surrogate pair) for code points above U+FFFF, one otherwise.
		String emojiStr = new String(Character.toChars(emoji));
		etInput.getText().replace(Math.min(start, end), Math.max(start, end),emojiStr);
		etInput.requestFocus();
	}

	@Override
	public void requestDelete() {
		Editable editable = etInput.getText();
		int start = Math.max(etInput.getSelectionStart(),0);
		int end = Math.max(etInput.getSelectionEnd(),0);
		// A selection is deleted as a whole; otherwise one code point before the cursor goes. For
		// example, with the cursor at 4 after an emoji stored at 2 to 4, char 3 is a low
		// surrogate, so 2 to 4 is deleted.
		if(start != end) {
			editable.delete(Math.min(start, end), Math.max(start, end));
		}else if(start > 0){
			char charBefore = editable.charAt(start-1); // 光标前一个字符
			if (Character.isLowSurrogate(charBefore)) {
				editable.delete(start - 2, start);
			} else {
				editable.delete(start - 1, start);
			}
		}
	}

	public void onDestroy() {
		// mAdjustResize is still null when this runs within 500 ms of onLoad.
		if (mAdjustResize != null) {
			mAdjustResize.dismiss();
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Back on the input collapses it and consumes the key; the action is not checked, so this
		// runs for both the down and up events.
		if(view.getId() == R.id.et_input && keyCode == KeyEvent.KEYCODE_BACK){
			hideExtOrKeyboard();
			return true;
		}
		return false;
	}

	/**
	 * Callbacks to the host: button actions, input-area height changes, and send with the text
	 * plus the mention data from convertMentionExtra.
	 */
	public interface OnInputListener {
		void onTalk();
		void onTalkSetting();
		void onAudiences();
		void onMore();
		void onKeyboard(boolean keyBoardVisible, int keyBoardHeight);
		void send(String text, JsonModal mentionExtra);
	}
}
