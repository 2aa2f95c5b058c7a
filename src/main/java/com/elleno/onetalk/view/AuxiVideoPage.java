/*
 * Shows a video page that plays a local file or a remote URL taken from the "path" field, with
 * back, save-or-copy and an optional extra button. onLoad builds the layout, hooks the VideoView
 * callbacks and marks remote sources. For remote sources, onShow first shows a buffering progress
 * dialog and attaches a buffering listener by reflection, then starts playback through run.
 * progView is shared by onShow, onBufferingUpdate, onPrepared and onError, and it is hidden and
 * cleared on the first prepare or error. destroy pauses playback and releases the lifecycle object
 * that run creates once.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.lang.reflect.Field;

public class AuxiVideoPage implements
        AuxiPort, AuxiPost, CoreFree, OnShowEvent, Runnable, View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    private CoreActivity main;
    private ProgressBuilder progView;
    private VideoView player;
    /**
     * True only for a URL whose scheme does not start with "file"; onShow checks it to decide
     * whether to show buffering progress.
     */
    private boolean network;
    /**
     * After onLoad this holds a plain file path for local sources and the full URL for remote
     * ones, so onClick can tell which kind it has.
     */
    private String path;
    private String entry;
    /**
     * Created on the first run and released in destroy, or before leaving through the untagged
     * button.
     */
    private CoreFree life;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();

        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_video_page);
        view.setAgency(this);

        player = (VideoView) view.findViewById(R.id.player);
        player.setMediaController(new MediaController(main));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        path = data.getString("path");
        if (path.matches(".+://.+")) {
            player.setVideoPath(path);

            if (path.startsWith("file")) {
                path = path.substring(7);
            } else {
                // 此分支为远程视频，显示时注入缓冲回调
                network = true;
            }
        } else {
            player.setVideoPath("file://" + path);
        }
        entry = data.optString("entry");

        View v = view.findViewById(R.id.zoom_save);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.zoom_back);
        v.setOnClickListener(this);

        if (entry != null) {
            // An entry containing "matisse" gets a watermark. If the entry is exactly seven
            // characters long, as "matisse" itself is, the extra button stays hidden. Every other
            // non-null entry shows that button and wires it.
            if (entry.contains("matisse")) {
                WatermarkDrawable.setView(view, 1);

                if (entry.length() == 7) {
                    return view;
                }
            }
            v = view.findViewById(R.id.zoom_more);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void destroy() {
        // Playback is paused before the reference is dropped, and then the lifecycle object is
        // released.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player = null;
        }
        if (life != null) {
            life.destroy();
            life = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        main.log.d("media player prepared: "
                + mp.getVideoWidth() + "*" + mp.getVideoHeight(), Logger.LEVEL_INFO);

        // The null check covers local playback, where no progress dialog was ever created.
        if (progView != null) {
            progView.hide();
            progView = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        main.log.d("media player completion: "
                + mp.getDuration(), Logger.LEVEL_INFO);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        main.log.d("media player info: "
                + what + ", " + extra, Logger.LEVEL_INFO);
        // Returning true marks the info event as handled.
        return true;
    }

    /**
     * The message is chosen only from extra; what is accepted but does not affect the choice. For
     * example, extra -110 gives the timeout message, and any unlisted code falls through to the
     * generic message.
     */
    public static void alertError(int what, int extra) {
        String err;
        switch (extra) {
            case -110:
                err = "连接超时，请检查手机网络";
                break;
            case -1007:
                err = "视频流解码失败";
                break;
            case -1004:
                err = "视频流读取失败";
                break;
            case -1010:
                err = "系统不支持该视频格式";
                break;
            default:
                err = "系统错误，请检查视频地址";
                break;
        }
        CommonUtil.alert("视频播放失败", err);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        main.log.d("media player error: "
                + what + ", " + extra, Logger.LEVEL_INFO);

        if (progView != null) {
            progView.hide();
            progView = null;
        }
        alertError(what, extra);

        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not invoked for it.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        main.log.d("media buffering: " + percent, Logger.LEVEL_INFO);

        // progView exists only between onShow and the first prepare or error, so later buffering
        // updates are only logged.
        if (progView != null) {
            progView.show("正在缓存: " + percent + "%");
        }
    }

    @Override
    public void run() {
        player.start();

        // The lifecycle object is created once, so repeated starts from onMessage reuse it.
        if (life == null) {
            life = AssistUtil.setLifecycle(main);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A view with no tag releases the lifecycle object, hands entry to setFreePost and then
        // closes. A tag of "1" just closes. Any other tag saves: remote URLs are copied to the
        // clipboard as plain text, and local files go to AuxiZoomPage.copy.
        if (v.getTag() == null) {
            if (life != null) {
                life.destroy();
                life = null;
            }
            main.setFreePost(true, null, entry);
            main.finish();
        } else if (tag.equals("1")) {
            main.finish();
        } else if (path.matches(".+://.+")) {
            ClipboardManager cmb = (ClipboardManager)
                    main.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, path);
            cmb.setPrimaryClip(clipData);

            CommonUtil.toast("链接已复制");
        } else {
            AuxiZoomPage.copy(main, new File(path), 1);
        }
    }

    /**
     * VideoView has no public setter for a buffering listener, so this reads its private
     * mMediaPlayer field. If that player has not been created yet, nothing is attached. A
     * reflection failure is logged and not thrown.
     */
    public static void setOnBufferingUpdateListener(VideoView player,
                MediaPlayer.OnBufferingUpdateListener listener) {
        try {
            Field f = VideoView.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);

            MediaPlayer mediaPlayer = (MediaPlayer) f.get(player);
            if (mediaPlayer != null) {
                mediaPlayer.setOnBufferingUpdateListener(listener);
            }
        } catch (Exception ex) {
            Logger.c("inject video view error", ex);
        }
    }

    private void injectVideoView() {
        setOnBufferingUpdateListener(player, this);
    }

    @Override
    public void onShow(View view) {
        // The buffering listener is attached before playback starts, and only for remote sources.
        if (network) {
            progView = new ProgressBuilder(main);
            progView.show("正在缓存");

            injectVideoView();
        }
        run();
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // When the activity starts again and the video is not playing, playback is restarted on a
        // later pass of TaskDispatcher instead of right away.
        if ("onActivityStarted".equals(target)) {
            if (!player.isPlaying()) {
                TaskDispatcher.post(this);
            }
        }
    }
}
