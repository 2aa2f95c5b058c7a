/*
 * Frame layout holding one OpenGL video surface and an optional mute icon, driven by a VideoInfo
 * layout description. initVideoView must run before setLayoutInfo, and until it does, the render
 * and lifecycle methods do nothing. setLayoutInfo hides the video for the add-other, observing and
 * telephone layout states, binds the data source and content flag, and shows the icon only when
 * audio is muted.
 */
package com.elleno.talk;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvirex.sdk.otf.OpenGLTextureView;
import com.valvirex.sdk.otf.VideoInfo;

public class VideoCell extends FrameLayout {
	protected ImageView muteView;
	protected OpenGLTextureView videoView;

	private com.valvirex.sdk.otf.VideoInfo layoutInfo;

	public VideoCell(Context context) {
		super(context);
	}

	/** 创建视频视图，muteRes 为静音图标的 id、图片资源、尺寸及可选边距 */
	public void initVideoView(int[] muteRes) {
		videoView = new OpenGLTextureView(getContext());
		// Both -1 values are MATCH_PARENT, so the video fills the cell and the icon added
		// afterwards draws on top of it.
		addView(videoView, -1, -1);

		if (muteRes != null) {
			muteView = new ImageView(getContext());
			muteView.setId(muteRes[0]);
			muteView.setImageResource(muteRes[1]);
			// The icon is square with side muteRes[2] in pixels, so {id, icon, 48, 8} gives a 48
			// by 48 icon inset 8 px from the top-left corner.
			LayoutParams lp = new LayoutParams(muteRes[2], muteRes[2]);
			if (muteRes.length > 3) {
				lp.leftMargin = muteRes[3];
				lp.topMargin = muteRes[3];
			}
			addView(muteView, lp);
		}
	}

	public OpenGLTextureView getVideoView() {
		return videoView;
	}

	public com.valvirex.sdk.otf.VideoInfo getLayoutInfo() {
		return layoutInfo;
	}

	public void setLayoutInfo(com.valvirex.sdk.otf.VideoInfo layoutInfo) {
		this.layoutInfo = layoutInfo;
		if (layoutInfo == null) {
			return;
		}

		if ("kLayoutStateAddother".equals(layoutInfo.getLayoutVideoState())
				|| "kLayoutStateObserving".equals(layoutInfo.getLayoutVideoState())
				|| "kLayoutStateTelephone".equals(layoutInfo.getLayoutVideoState())) {
			videoView.setVisibility(GONE);
		} else {
			videoView.setVisibility(VISIBLE);
		}

		videoView.setSourceID(layoutInfo.getDataSourceID());
		videoView.setContent(layoutInfo.isContent());
        if (muteView != null) {
        	// INVISIBLE rather than GONE keeps the icon's layout space while it is hidden.
        	muteView.setVisibility(!layoutInfo.isAudioMute() ? INVISIBLE : VISIBLE);
		}
	}

	public void requestRender() {
		if (videoView != null) {
			videoView.requestRender();
		}
	}

	public void onResume() {
		if (videoView != null) {
			videoView.onResume();
		}
	}

	public void onPause() {
		if (videoView != null) {
			videoView.onPause();
		}
	}

}
