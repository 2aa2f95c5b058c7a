/*
 * A floating call window that also serves as the RtcEvent callback, passing call events to the
 * inherited handlers and showing one remote video stream. The stream is keyed by the streamUrl
 * from the init parameters, which onRestore saves again. initRender creates a GL surface and
 * registers it with VideoRendererGui, whose ready runnable posts startRender to attach a renderer.
 * removeWindow detaches the surface and disposes the renderer, and onClose releases the EGL base.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RtcORShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {

    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;
    private String streamUrl;

    public RtcORShrink(WindowManager window, View view, RtcThird third, JsonModal param) {
        init(window, view, param);
        // rtcThird is assigned only after init returns, so anything init runs cannot see it yet.
        this.rtcThird = third;
    }
    @Override
    protected void onInit(JsonModal param) {
        this.streamUrl = param.optString("streamUrl");
    }

    public String onSession() {return sid;}
    public boolean onVerify(String token) {
        // A null token never matches.
        return token != null && token.equals(sid);
    }
    public void onUpdate(String entry, int roomType, boolean add) {
        updateAudioWindow();
    }
    /**
     * Always false, so through RtcEvent.isJoining a group call offer arriving while this window is
     * active gets a busy reply.
     */
    public boolean onCallSyn(String caller, String name, int roomType) {return false;}
    public boolean onCallAck(String caller, String user, String sessionId) {
        return doCallAck(caller, user, sessionId);
    }
    public void onCallOut(String msisdn, String sessionId) {doCallOut(msisdn, sessionId);}
    public void onCallStatus(int callStatus, String sessionId) {doCallStatus(callStatus, sessionId);}
    public void onLocalStream(MediaStream localStream) {}
    public void onAddRemoteStream(MediaStream aStream, String sessionId) {
        updateStartedWindow();
    }
    public void onRemoveRemoteStream(MediaStream aStream, String sessionId) {
        // Events after close are ignored so a torn-down window is not touched.
        if (isClosed) return;
        if (remoteRenderObj != null) {
            // The renderer is detached only when the stream still has video tracks, but the
            // reference is cleared either way.
            if (aStream.videoTracks.size() > 0) RtcClient.removeVideoRenderer(aStream, remoteRenderObj);
            remoteRenderObj = null;
        }
        doRemoveRemoteStream(sessionId);
    }

    @Override
    protected void onRestore(JsonModal param) {
        super.onRestore(param);
        param.put("streamUrl", this.streamUrl);
    }
    protected void onClose() {
        super.onClose();
        PeerConnFactoryMock.releaseEGLBase();
    }
    protected void removeWindow() {
        window.removeView(view);
        // In video mode child 0 is the GL surface added by addGuiView; it is removed before the
        // renderer is released.
        if (!isAudio) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildAt(0) != null) {
                GLSurfaceMock mGlsVideo = (GLSurfaceMock) group.getChildAt(0);
                group.removeViewAt(0);
                removeRender(mGlsVideo);//解除绑定
            }
        }
        view = null;
        // view is cleared before the alert stops, so later calls that use view must check it.
        stopCallAlert();
    }

    @TargetApi(11)
    protected void initRender() {
        GLSurfaceMock mGlsVideo = new GLSurfaceMock(view.getContext());
        mGlsVideo.setKeepScreenOn(true);
        // startRender runs only once the GL surface is ready, and then posts its own work.
        VideoRendererGui.setView(mGlsVideo, new Runnable() {
            public void run() {startRender();}
        });
        addGuiView(mGlsVideo);
    }
    private void addGuiView(final GLSurfaceMock mGlsVideo) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                RtcUtil.onResume();
                ((ViewGroup)view).addView(mGlsVideo, -1, -1);
            }
        });
    }
    private void startRender() {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // The stream is looked up by "v:" plus the stream URL, as removeFrames also does.
                MediaStream remoteStream = RtcUtil.getRemoteMediaStream("v:" + streamUrl);
                // Without video tracks no renderer is made and remoteRenderObj stays null, which
                // removeFrames treats as nothing to detach.
                if (remoteStream != null && remoteStream.videoTracks.size() > 0) {
                    // Position and size are percentages of the surface, so 0, 0, 100, 100 covers
                    // it fully; the stream is aspect-filled and not mirrored.
                    remoteRender = VideoRendererGui.create(
                            0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                    remoteRenderObj = RtcClient.createVideoRenderer(remoteStream, remoteRender);
                }
            }
        });
    }
    private void removeFrames() {
        if (remoteRenderObj != null) {
            MediaStream remoteStream = RtcUtil.getRemoteMediaStream("v:" + streamUrl);
            if (remoteStream != null && remoteStream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(remoteStream, remoteRenderObj);
            }
            remoteRenderObj = null;
        }
    }
    private void removeRender(GLSurfaceMock mGlsVideo) {
        mGlsVideo.setKeepScreenOn(false);
        // Frames are detached from the stream before the renderer GUI is disposed.
        removeFrames();
        remoteRender = null;
        RtcClient.disposeVideoRendererGui();
    }

    protected String getThirdPage() {return "AuxiTalkORPage";}
}
