/*
 * Builds the chat extension panel. onLoad keeps the FixCoreView handle, inflates the layout and
 * reads the integer "flags". invalidatePager turns those flags into a list of ChatConfig.EXT_IMGS
 * and EXT_NAMES indexes to hide, then gives the filtered lists to ExtPanel.init with this object
 * as the callback. Clicks come back through onExtItemClick and go on to whatever listener
 * setOnChatExtItemClickListener stored.
 */
package com.elleno.onetalk.view;

import android.view.View;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatExtensionAdapter;
import com.elleno.onetalk.fix.chat.ExtPanel;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.List;

public class AuxiChatExtensionView implements AuxiPort, ChatExtensionAdapter.Callbacks {
	private FixCoreView core;
	private View root;
	private int mFlags;

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data) {
		if(handle instanceof FixCoreView) {
			this.core = (FixCoreView)handle;
		}
		// A core set by an earlier call is kept. If the handle is not a FixCoreView and no core
		// exists yet, no view is built and null is returned.
		if(this.core == null) return null;

		this.root = core.getScaledLayout(R.layout.auxi_chat_extension);
		// invalidatePager reads both root and mFlags, so both must be set before the call below.
		mFlags = data.optInt("flags");

		invalidatePager();

		return this.root;
	}

	public void invalidatePager() {
		// indexes into ChatConfig.EXT_IMGS / EXT_NAMES that are left out of the panel
		List<Integer> ignores = new ArrayList<>();
		if(mFlags != 0) {
			// Bit 1 hides index 2 and bit 2 hides index 6. For example, flags 3 gives ignores [2,
			// 6, 7].
			if((mFlags & 1) != 0) {
				ignores.add(2);
			}
			if((mFlags & 2) != 0) {
				ignores.add(6);
			}
		}
		// Index 7 is hidden whatever the flags are.
		ignores.add(7);

		// Both filters use the same ignore list, so the image and name lists keep matching
		// positions as long as the two ChatConfig arrays have the same length.
		ExtPanel.init(root, getExpectedRes(ignores), getExpectedStrings(ignores), this);
	}

	private ChatExtensionAdapter.Callbacks mListener;
	public void setOnChatExtItemClickListener(ChatExtensionAdapter.Callbacks listener) {
		mListener = listener;
	}

	// filter
	private List<Integer> getExpectedRes(List<Integer> ignores) {
		List<Integer> list = new ArrayList<>();
		int i, n = ChatConfig.EXT_IMGS.length;
		for(i = 0; i < n; i ++) {
			if(!ignores.contains(i)) {
				list.add(ChatConfig.EXT_IMGS[i]);
			}
		}
		return list;
	}

	private List<String> getExpectedStrings(List<Integer> ignores) {
		List<String> list = new ArrayList<>();
		int i, n = ChatConfig.EXT_NAMES.length;
		for(i = 0; i < n; i ++) {
			if(!ignores.contains(i)) {
				list.add(ChatConfig.EXT_NAMES[i]);
			}
		}
		return list;
	}

	@Override
	public void onExtItemClick(int resId) {
		// With no listener set, clicks are dropped.
		if(mListener != null) {
			mListener.onExtItemClick(resId);
		}
	}
}
