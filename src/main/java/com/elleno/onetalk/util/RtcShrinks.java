/*
 * Drives a multi-peer call window with the same init, restore and close flow as RtcShrink, but
 * without drawing video. RtcEvent callbacks go to base-class do* handlers with a true flag. A
 * shared RtcUtil queue is advanced with next(1) once the connected status is reached and with
 * next(0) when a remote stream arrives.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;

public class RtcShrinks extends TalkXnMultiplePresenter implements RtcEvent.Callback {

    public RtcShrinks(WindowManager window, View view, JsonModal data) {
        this.init(window, view, data);
    }

    @Override
    protected void onInit(JsonModal data) {
        this.preAudioMode = data.optInt("preAudioMode");
        this.preAudioSpeaker = data.optBoolean("preAudioSpeaker");
    }

    @Override
    public String onSession() {
        return this.getSid();
    }

    @Override
    public boolean onVerify(String sid) {
        return (sid != null && sid.equals(this.getSid()));
    }

    @Override
    public void onUpdate(String meta, int status, boolean closed) {
        this.doUpdate(meta, status, closed);
    }

    @Override
    public boolean onCallSyn(String sid, String meta, int desc) {
        return this.doCallSyn(sid, meta, true);
    }

    @Override
    protected boolean isCallSyn(String sid) {
        // A sync counts as new only for a sid that RtcUtil does not yet hold as a peer, so a
        // repeated sync for a known peer yields false.
        return ! RtcUtil.containsPeer(sid);
    }

    @Override
    public boolean onCallAck(String sid, String desc, String meta) {
        return this.doCallAck(sid, desc, meta, true);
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
    protected void onStatusOfConnected() {
        // Base handling runs first, and the queue step is skipped when RtcUtil has no queue.
        super.onStatusOfConnected();
        if (RtcUtil.getQueue() != null) RtcUtil.getQueue().next(1);
    }

    @Override
    public void onLocalStream(MediaStream stream) { }

    @Override
    public void onAddRemoteStream(MediaStream stream, String meta) {
        this.updateStartedWindow();
        if (RtcUtil.getQueue() != null) RtcUtil.getQueue().next(0);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String ext) {
        // No renderer is kept here, so only the base handler runs.
        this.doRemoveRemoteStream(ext);
    }

    @Override
    protected void onClose() {
        // A null view marks a window that was already removed, so a second close only releases the
        // EGL base.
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
        // No child surfaces are removed, because initRender never adds one.
        this.window.removeView(this.view);
        this.view = null;
        this.stopCallAlert();
    }

    @Override
    protected void initRender() {
        // Only resumes RtcUtil on the dispatcher; no video surface is created for this presenter.
        TaskDispatcher.post(new Runnable() {
            public void run() { RtcUtil.onResume();
        }});
    }

    private int preAudioMode;
    private boolean preAudioSpeaker;

    @Override
    protected void onRestore(JsonModal data) {
        // Uses the same keys as onInit, so restored data brings back the prior audio state.
        data.put("preAudioMode", this.preAudioMode);
        data.put("preAudioSpeaker", this.preAudioSpeaker);
    }

}
