/*
 * Opens one picker, chosen by mode: a map location picker, the gallery, a file chooser or the
 * camera. It runs on a transparent activity and returns the picked result through an AjwxTask.
 * open stores the extra options and the task as shared values on the activity, then opens this
 * page with only the mode. onLoad reads those values back, and onShow starts the picker. The
 * picker's result arrives in onMessage, is posted to the task at most once, and cancel then
 * finishes the activity through TaskDispatcher.
 */
package com.elleno.onetalk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.app.ydyj.TransparentTaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.io.File;

//各种选择
public class AuxiTaskPage implements AuxiPort, AuxiPost, OnShowEvent, TaskPort, Runnable {

	/**
	 * Keys under which open hands extra and task to onLoad through the activity's shared values.
	 */
	public static final String KEY_EXTRA = "task_page_extra";
	public static final String KEY_RESP = "task_page_resp";

	private AuxiModal modal;
	private TaskActivity main;
	private Object extra;
	private AjwxTask task;
	/**
	 * Mode 1 is the map, 2 the gallery, 3 the file chooser and 4 the camera. Any other value makes
	 * onShow open nothing.
	 */
	private int mode;

	@Override
	public View onLoad(Object tag, int operate, int containerId, JsonModal data) {
		this.modal = new AuxiModal(tag);
		this.main = (TaskActivity) modal.getMain();
		AuxiLayout mainView = new AuxiLayout(main);
		mainView.setAgency(this);
		int color = main.getResColor(R.color.alert_shadow);
		modal.getBase().setBackgroundColor(color);
		modal.getBase().setTintShadow(color);
		MainRootRender.setTitleColor(main);

		mode = data.optInt("mode");
		// Either value may be null, and later steps check both before use.
		this.task = (AjwxTask) main.getShared(KEY_RESP, true);
		this.extra = main.getShared(KEY_EXTRA, true);
		return mainView ;
	}

	private void openAmap() {
		main.setTaskPort(this);
		JsonModal data;
		// extra is consumed once and cleared, so a repeated onShow opens the map with default
		// data.
		if (extra != null) {
			data = new JsonModal(extra);
			extra = null;
		} else {
			data = new JsonModal(false);
		}
		data.put("entry", "amap");
		FixUtil.openAmap(main.baseLayout.getWebParent(), "选择位置", data);
	}

	private void openGallery() {
		main.setTaskPort(this);
		// The defaults are one item, no video and not original. Each is overridden only by a
		// matching key in extra.
		int max = 1;
		boolean video = false;
		boolean original = false ;
		if (extra != null) {
			JsonModal data = new JsonModal(extra);
			max = data.optInt("max", max);
			video = data.optBoolean("video", video);
			original = data.optBoolean("original", original) ;
			extra = null;
		}
		ChatGallery.matisse(main, max, video, original);
	}

	private void openFileChooser() {
		main.setTaskPort(this);
		Uri uri = null;
		if (extra != null) {
			JsonModal data = new JsonModal(extra);
			uri = (Uri) data.opt("uri");
		}
		ChatFileChooser.charles(main, 10, uri);
	}

	private void openCamera() {
		// The camera starts only if the public pictures directory exists or can be created.
		// Otherwise nothing opens and the page stays shown.
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (picDir.exists() || picDir.mkdirs()) {
			// %< reuses the one timestamp argument for each field, giving a name shaped
			// IMG_YYYYMMDD_HHMMSS.jpg.
			File picFile = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg",
					picDir.getAbsolutePath(), System.currentTimeMillis()));
			ChatCamera.launch(main, picFile.getAbsolutePath());
		}
	}

	private void postTask(Object data) {
		// The task is cleared after posting, so a later cancel or message cannot deliver a second
		// result.
		if (task != null) {
			task.post(data);
			task = null;
		}
	}

	@Override
	public void onShow(View target) {
		switch (mode) {
			case 1:
				openAmap();
				break;
			case 2:
				openGallery();
				break;
			case 3:
				openFileChooser();
				break;
			case 4:
				openCamera();
				break;
		}
	}

	@Override
	public void onMessage(View modal, String data, String target) {
		if (target != null) {
			// For the map, the message carries nothing posted here; cancel fetches the result
			// instead.
			if ("amap".equals(target)) {
				cancel();
			} else if ("gallery".equals(target)) {
				// The result is posted before cancel, so cancel finds task null and only finishes
				// the page.
				postTask(data);
				cancel();
			} else if ("file_charles".equals(target)) {
				postTask(data);
				cancel();
			} else if ("camera".equals(target)) {
				postTask(data);
				cancel();
			}
		}
	}

	@Override
	public void response(int operate, int result, Intent intent) {

	}

	@Override
	public void cancel() {
		// In mode 1, a still-pending task receives the shared "amap" value as its result.
		if (task != null) {
			switch (mode) {
				case 1:
					JsonModal m = (JsonModal) main.getShared("amap", true);
					postTask(m);
					break;
			}
		}
		// Finishing is deferred: TaskDispatcher posts this runnable, and run finishes the
		// activity.
		TaskDispatcher.post(this);
	}

	@Override
	public void run() {
		main.finish();
	}

	/**
	 * Shared values are set only for non-null arguments. The page then opens in
	 * TransparentTaskActivity with only mode in its data.
	 */
	public static void open(AjwxPort port, int mode, Object extra, AjwxTask task) {
		CoreActivity main = FixUtil.fixMain(port);
		if (extra != null) main.setShared(KEY_EXTRA, extra);
		if (task != null) main.setShared(KEY_RESP, task);
		JsonModal data = new JsonModal(false);
		data.put("mode", mode);
		FixUtil.openFadePage(port, AuxiTaskPage.class, TransparentTaskActivity.class, null, data);
	}

}
