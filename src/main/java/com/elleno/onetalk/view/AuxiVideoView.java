/*
 * Embeds a VideoView, centered on a black background, at the given width and height, with its
 * source resolved through WebModal.getAbsoluteUrl. When fromX5 is true, the left and top values
 * from data are scaled against the core's width and height and used as margins. onShow attaches a
 * buffering listener through AuxiVideoPage's reflection helper and then starts playback. The
 * callbacks only log, except that errors are shown through AuxiVideoPage.alertError; there is no
 * progress dialog or lifecycle object.
 */
package com.elleno.onetalk.view;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

public class AuxiVideoView implements AuxiPort, AuxiPost, CoreFree, OnShowEvent, Runnable,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    private WebModal core;
    private CoreActivity main;
    private VideoView player;
    private String path;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new WebModal(handle);
        main = core.getMain();

        VideoLayout view = new VideoLayout(main);
        view.setAgency(this);
        // The value is opaque black.
        view.setBackgroundColor(0xFF000000);

        player = new VideoView(main);
        player.setMediaController(new MediaController(main));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        path = data.getString("path");
        player.setVideoPath(core.getAbsoluteUrl(path));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // Gravity centers the player; in the X5 case, the margins then offset it by the scaled
        // left and top.
        lp.gravity = Gravity.CENTER;
        if (core.fromX5()) {
            int left = core.getScaledSize(data.optInt("left"),
                    core.getWidth(), false);
            int top = core.getScaledSize(data.optInt("top"),
                    core.getHeight(), false);
            lp.leftMargin = left;
            lp.topMargin = top;
        }
        view.addView(player, lp);
        return view;
    }

    @Override
    public void destroy() {
        // Playback is paused and the reference is dropped.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        main.log.d("media player prepared: "
                + mp.getVideoWidth() + "*" + mp.getVideoHeight(), Logger.LEVEL_INFO);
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
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        main.log.d("media player error: "
                + what + ", " + extra, Logger.LEVEL_INFO);

        AuxiVideoPage.alertError(what, extra);
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffering progress is only logged here; there is no progress UI.
        main.log.d("media buffering: " + percent, Logger.LEVEL_INFO);
    }

    @Override
    public void run() {
        player.start();
    }

    private void injectVideoView() {
        AuxiVideoPage.setOnBufferingUpdateListener(player, this);
    }

    @Override
    public void onShow(View view) {
        // The listener is attached before start. If VideoView has not created its MediaPlayer yet,
        // nothing is attached.
        injectVideoView();

        run();
    }

    @Override
    public void onMessage(View view, String data, String target) {
    }
}
