/*
 * Drives a single-peer call window: the constructor hands the window manager, root view and saved
 * state to init, and RtcEvent callbacks are forwarded to base-class do* handlers. onInit and
 * onRestore carry the prior audio mode and speaker flag through the same JsonModal keys, and
 * onClose uses them to reset audio. Remote video is drawn on a GLSurfaceMock placed as the view's
 * first child: initRender creates it, startRender attaches a renderer, and removeRender tears it
 * down.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RtcShrink extends TalkXnSinglePresenter implements RtcEvent.Callback {

    public RtcShrink(WindowManager window, View view, JsonModal data) {
        this.init(window, view, data);
    }

    @Override
    protected void onInit(JsonModal data) {
        // These values are what onClose passes to AudioHelper.reset and what onRestore writes back
        // under the same keys.
        this.preAudioMode = data.optInt("preAudioMode");
        this.preAudioSpeaker = data.optBoolean("preAudioSpeaker");
    }

    @Override
    public String onSession() {
        return this.sid;
    }

    @Override
    public boolean onVerify(String sid) {
        // A null sid never matches, even when this.sid is also null.
        return (sid != null && sid.equals(this.sid));
    }

    @Override
    public void onUpdate(String meta, int status, boolean closed) {
        this.updateAudioWindow();
    }

    @Override
    public boolean onCallSyn(String sid, String meta, int desc) {
        // Returns false for every argument; this presenter takes no action on call sync events.
        return false;
    }

    @Override
    public boolean onCallAck(String sid, String desc, String meta) {
        return this.doCallAck(sid, desc, meta);
    }

    @Override
    public void onCallOut(String sid, String meta) {
        this.doCallOut(sid, meta);
    }

    @Override
    public void onCallStatus(int evt, String meta) {
        this.doCallStatus(evt, meta);
    }

    @Override
    public void onLocalStream(MediaStream stream) { }

    @Override
    public void onAddRemoteStream(MediaStream stream, String meta) {
        this.updateStartedWindow();
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String ext) {
        // Once closed, late stream removals run neither renderer cleanup nor the base handler.
        if (this.isClosed) return;
        if (this.remoteRenderObj != null) {
            // The renderer is detached from the stream being removed rather than one looked up by
            // sid, and the field is cleared even without video tracks, so removeFrames later skips
            // it.
            if (stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, this.remoteRenderObj);
            }
            this.remoteRenderObj = null;
        }
        this.doRemoveRemoteStream(ext);
    }

    @Override
    protected void onClose() {
        // removeWindow sets view to null, so a repeated close skips the audio reset and unbind,
        // while the EGL base is released either way.
        if (this.view != null) {
            AudioHelper.reset(view.getContext(), RtcUtil.isVoipTrack(), preAudioMode, preAudioSpeaker);
            this.removeWindow();
            RtcUtil.unbind();
            RtcUtil.setIceTemporary(null);
        }
        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override
    protected void removeWindow() {
        this.window.removeView(this.view); // 要先于remove'GLSurfaceMock之前执行
        // Audio-only calls never get a surface; for video, child 0 is cast to the GLSurfaceMock
        // added by addGuiView and detached before its renderer is disposed.
        if (!this.isAudio) {
            ViewGroup gv = (ViewGroup) view;
            if (gv.getChildAt(0) != null) {
                GLSurfaceMock gs = (GLSurfaceMock) gv.getChildAt(0);
                gv.removeViewAt(0);
                this.removeRender(gs);
            }
        }
        this.view = null;
        this.stopCallAlert();
    }

    @TargetApi(11)
    @Override
    protected void initRender() {
        // Keeps the screen on while the surface exists; removeRender turns this off.
        final GLSurfaceMock mGlsVideo = new GLSurfaceMock(this.view.getContext());
        mGlsVideo.setKeepScreenOn(true);
        // startRender runs as the setView callback, so the remote renderer is created only after
        // the GUI renderer owns the surface.
        VideoRendererGui.setView(mGlsVideo, new Runnable() {
            @Override public void run() {
                RtcShrink.this.startRender(mGlsVideo);
            }
        });
        this.addGuiView(mGlsVideo);
    }

    private void addGuiView(final GLSurfaceMock mGlsVideo) {
        // Posted through TaskDispatcher; -1, -1 are MATCH_PARENT for width and height, so the
        // surface fills the window view.
        TaskDispatcher.post(new Runnable() {
            public void run() {
                RtcUtil.onResume();
                ((ViewGroup) RtcShrink.this.view).addView(mGlsVideo, -1, -1);
            }
        });
    }

    private void startRender(GLSurfaceMock mGlsVideo) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // The stream is looked up by sid when rendering starts; with no stream or no video
                // track, remoteRenderObj stays null and removeFrames has nothing to detach.
                MediaStream ms = RtcUtil.getRemoteMediaStream(RtcShrink.this.sid);
                if (ms != null && ms.videoTracks.size() > 0) {
                    // The rectangle 0,0,100,100 covers the whole surface, and SCALE_ASPECT_FILL
                    // crops the video to keep its aspect ratio.
                    RtcShrink.this.remoteRender = VideoRendererGui.create(
                            0, 0, 100, 100,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                    RtcShrink.this.remoteRenderObj = RtcClient.createVideoRenderer(ms, RtcShrink.this.remoteRender);
                }
            }
        });
    }

    private void removeFrames() {
        if (this.remoteRenderObj != null) {
            MediaStream ms = RtcUtil.getRemoteMediaStream(this.sid);
            if (ms != null && ms.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(ms, this.remoteRenderObj);
            }
            this.remoteRenderObj = null;
        }
    }

    /**
     * Frames are detached from the stream before the renderer GUI is disposed.
     */
    private void removeRender(GLSurfaceMock mGlsVideo) {
        mGlsVideo.setKeepScreenOn(false);
        this.removeFrames();
        this.remoteRender = null;
        RtcClient.disposeVideoRendererGui();
    }

    private int preAudioMode;
    private boolean preAudioSpeaker;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;

    @Override
    protected void onRestore(JsonModal data) {
        // Uses the same keys as onInit, so restored data brings back the prior audio state.
        data.put("preAudioMode", this.preAudioMode);
        data.put("preAudioSpeaker", this.preAudioSpeaker);
    }

}
