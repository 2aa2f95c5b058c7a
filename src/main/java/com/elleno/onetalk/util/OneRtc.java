/*
 * Connects a call to video and audio by implementing RtcThird. The work is spread over four
 * helpers: static RtcUtil calls for tracks and peers, an AudioHelper for the speaker and audio
 * focus, a GLSurfaceMock video surface, and an OneRTCStatsQueue that takes camera commands, peer
 * create and remove requests, and stats. onCreate(Object, JsonModal) builds the audio helper and
 * the queue. unbind tears both down unless the session is marked shrunk. A "cmd"/"reqRemoteSdp"
 * acknowledgement schedules requestSdp on the task dispatcher; it posts to rtc.push or rtc.pull,
 * retries on failure, and passes the answer SDP to the queue. The static Object-typed wrappers
 * forward only when given an OneRtc, so any other value, null included, is a no-op.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.util.HashMap;

import org.webrtc.GLSurfaceMock;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.VideoRendererGui;

public class OneRtc extends RtcThird {
    /**
     * Returns true whatever context is passed.
     */
    public static boolean checkRtc(Context act) {
        return true;
    }

    public static void startRtc(Context act) {
    }

    public static void closeRtc(Context act) {
    }

    public static void releaseRtc(Context act) {
    }

    @Override
    public RtcThird onCreate(Object handle, JsonModal data) {
        // The handle must be a Context, or this cast throws ClassCastException.
        Context act = (Context)handle;
        // The VoIP-track flag from RtcUtil picks how the helper starts; speaker, focus and device
        // methods below all go through this instance.
        mAudioHelper = AudioHelper.start(act, RtcUtil.isVoipTrack())
                .useSpOrBt(true);
        // A fresh queue per onCreate; the command and peer methods skip their work when it is
        // null.
        mQueue = new OneRTCStatsQueue();
        return this;
    }

    @Override
    public void onCreateRender(FrameLayout layout, final Runnable ready, RtcLayout rtcLayout) {
        // Builds the surface only once; while mGlsVideo is set, later calls are ignored, including
        // their ready callback, until onDisposeRender clears it.
        if(mGlsVideo == null){
            mGlsVideo = new GLSurfaceMock(layout.getContext());
            // Attaching is posted to the dispatcher, so the view joins the layout later, while
            // setView below runs at once.
            addGuiView(layout, mGlsVideo);
            if (ready != null)
                VideoRendererGui.setView(mGlsVideo, ready);
        }
    }
    /**
     * The parameter shadows the field, so the posted runnable adds the surface it was given even
     * if the field is cleared before it runs.
     */
    private void addGuiView(final FrameLayout layout, final GLSurfaceMock mGlsVideo) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // -1 and -1 are MATCH_PARENT for width and height, so the surface fills the
                // layout.
                layout.addView(mGlsVideo, -1, -1);
            }
        });
    }
    @Override
    public void onCreateLocal() {
    }
    @Override
    public void onCreateRemote(String streamId) {
    }
    @Override
    public void onDisposeRender() {
        // Detaches the surface from whatever parent holds it, then nulls the field so the next
        // onCreateRender builds a new one.
        if(mGlsVideo != null) {
            ViewGroup g = (ViewGroup)mGlsVideo.getParent();
            if(g != null) g.removeView(mGlsVideo);
            mGlsVideo = null;
        }
    }
    @Override
    public void setAudio(boolean enabled) {
        RtcUtil.switchAudioTrack(enabled);
    }
    @Override
    public void setVideo(boolean enabled) {
        RtcUtil.switchVideoTrack(enabled);
    }
    @Override
    public void switchAudio(String streamId, int volume) {
    }
    @Override
    public void switchCamera() {
        RtcUtil.switchCamera();
        // After the local switch, the same name is also handed to RtcThird.callWorker with no
        // extra arguments.
        callWorker("switchCamera",null,null);
    }
    @Override
    public boolean enableVideoTrack() {
        return RtcUtil.enableVideoTrack();
    }
    @Override
    public void switchVideoTrack() {
        // While the queue exists the request goes to it as a command map; only without a queue
        // does RtcUtil toggle the track directly.
        if(mQueue != null){
            JsonModal data = new JsonModal(false);
            data.put("method","switchCamera");
            mQueue.addCommand(data);
        }else{
            RtcUtil.switchVideoTrack();
        }
    }
    @Override
    public boolean enableAudioTrack() {
        return RtcUtil.enableAudioTrack();
    }
    @Override
    public void switchAudioTrack() {
        RtcUtil.switchAudioTrack();
    }

    @Override
    public boolean enableSpeakOn() {
        return mAudioHelper.isSpeakerphoneOn();
    }
    @Override
    public void switchSpeakOn() {
        // Inverts the current speaker state, and the audio gain gets the opposite value: if the
        // speaker was on, speakOn becomes false and switchAudioGain(true) is called.
        boolean speakOn = !mAudioHelper.isSpeakerphoneOn();
        mAudioHelper.setSpeakerphoneOn(speakOn);
        RtcUtil.switchAudioGain(! speakOn);
    }

    @Override
    public boolean shrink(JsonModal data) {
        // Any non-null data marks the session shrunk and null clears it; shrinks behaves the same,
        // and both always return true. unbind reads this flag.
        isShrink = (data != null);
        return true;
    }
    @Override
    public boolean shrinks(JsonModal data) {
        isShrink = (data != null);
        return true;
    }

    @Override
    public boolean isConnected() {
        return RtcUtil.isConnected();
    }

    @Override
    public int getPeerCount() {
        return RtcUtil.getPeerCount();
    }
    @Override
    public boolean containsPeer(String from) {
        return RtcUtil.containsPeer(from);
    }
    @Override
    public void removePeer(String from) {
        RtcUtil.removePeer(from);
    }
    @Override
    public void bind(Object second, boolean fromCall) {
        super.bind(second, fromCall);
    }
    @Override
    public void bind(Object call) {
        super.bind(call);
    }
    @Override
    public void unbind() {
        super.unbind();
        // While shrunk, audio, the RtcUtil binding, the EGL base and the queue all survive unbind;
        // otherwise they are released and the queue is dropped, so later queue-based calls do
        // nothing.
        if(! isShrink){
            mAudioHelper.reset();
            RtcUtil.unbind();
            PeerConnFactoryMock.releaseEGLBase();
            if(mQueue != null){
                mQueue.close();
                mQueue = null;
            }
            if(cameraCombiner != null){
                cameraCombiner = null;
            }
        }
    }
    @Override
    public void callSyn(Object syn, String type) {

    }
    @Override
    public void callAck(String seq, String type) {
        // Only the "cmd" sequence is acted on; type then carries the command name.
        if(TextUtils.equals("cmd",seq)) this.callCmd(type);
    }
    private void callCmd(String cmd){
        // Only "reqRemoteSdp" is handled: the payload stored under the shared key "payload" starts
        // a request with no delay.
        if(TextUtils.equals("reqRemoteSdp",cmd)) {
            JsonModal data = (JsonModal) CoreActivity.getAppShared("payload", true);
            startRequestSdp(data, 0);
        }
    }

    @Override
    public void callOut(String seq, String key) {
        super.callOut(seq, key);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onPause() {
        if(mGlsVideo != null)mGlsVideo.onPause();
        RtcUtil.onPause();
    }
    @Override
    public void onResume() {
        if(mGlsVideo != null)mGlsVideo.onResume();
        RtcUtil.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean isShrink;
    private AudioHelper mAudioHelper;
    private GLSurfaceMock mGlsVideo;

    private void startRequestSdp(final JsonModal data, long delay){
        // TaskReflex names the target method by string with its parameter types, so renaming
        // requestSdp or changing its single JsonModal parameter would break this lookup.
        TaskReflex task = (TaskReflex) new TaskReflex(this, "requestSdp", new Class[]{
                JsonModal.class}, new Object[]{data}).delay(delay);
        TaskDispatcher.push(task);
    }
    public void requestSdp(JsonModal data) {
        // Binding is checked here and again after the HTTP call, because the call can be unbound
        // while the request is in flight.
        if(! RtcUtil.isBinding()) return;
        // The fields are gathered into a new map, remote, and the removals below act on it; any
        // retry passes the original data again.
        JsonModal remote = new JsonModal(false);
        LangUtil.join(remote.toGeneric(),data.toGeneric());
        // String.valueOf turns a missing value into the text "null".
        String streamId = String.valueOf(remote.remove("sid"));
        String reqUri;
        if(remote.exist("streamUrl")){
            reqUri = remote.optString("streamUrl");
            // The stream URL runs from index 2 up to the last '@', or to the end if there is none:
            // for "v:abc@x", lastIndexOf gives 5 and substring(2,5) is "abc".
            int vendor = reqUri.lastIndexOf("@");
            if(vendor == -1) vendor = reqUri.length();
            String streamUrl = reqUri.substring(2,vendor);
            // For "v:" URIs, a profile stored for the full URI is added to the request body.
            if(reqUri.startsWith("v:")){
                String profile = getProfile(reqUri);
                if(! TextUtils.isEmpty(profile)) remote.put("profile",profile);
            }
            JsonModal params = new JsonModal(false);
            params.put("streamUrl",streamUrl);
            String[] query = LangUtil.toParams(params.toGeneric());
            // The streamId with a trailing '?' and the streamUrl parameter are passed to
            // NetA2Mapper.formatUrl, and the result becomes the path argument.
            streamId = NetA2Mapper.formatUrl(streamId + "?", query);
        }else{
            // Without a streamUrl, the URI is "p:" plus the sid, with "content:" between them when
            // streamId is "1": sid 42 gives "p:content:42" or "p:42".
            StringBuilder builder = new StringBuilder();
            builder.append("p:");
            if(TextUtils.equals("1", remote.optString("streamId"))){
                builder.append("content:");
            }
            builder.append(streamId);
            reqUri = builder.toString();
        }
        // Proceeds only if RtcUtil already knows a peer under this URI; otherwise the request is
        // dropped without any retry.
        if(! RtcUtil.containsPeer(reqUri)){
            return;
        }
        // Before the new answer is applied, the queue is asked to drop the existing peer, with the
        // remove flag false.
        this.removePeer(reqUri,false);
        Logger.t(TAG,"request remote sdp: " + reqUri,Logger.LEVEL_WARN);
        CoreActivity main = CoreActivity.getActivity(0);
        // remove returns null when no streamUrl was present, so "p:" requests use rtc.push and
        // streamUrl requests use rtc.pull; the key is also kept out of the POST body.
        String methodId =  remote.remove("streamUrl") == null ? "rtc.push" : "rtc.pull";
        JsonModal result = main.getMainHttp().reqModal(methodId, new Object[]{streamId,},
                new NetReqBody("POST",remote));
        // No response: the whole request is scheduled again with delay 3000, using the original
        // data.
        if (result == null) {
            this.startRequestSdp(data, 3000);
            return;
        }
        if (!RtcUtil.isBinding()) return;
        String sdp = result.optString("sdp");
        // An empty SDP is retried only for "p:" URIs; other URIs give up here.
        if(TextUtils.isEmpty(sdp)){
            Logger.t(TAG,"request sdp is null: " + reqUri,Logger.LEVEL_WARN);
            if(reqUri.startsWith("p:")){
                this.startRequestSdp(data, 3000);
            }
            return;
        }
        // A non-zero play layer makes "p:" answers pass through RtcClient.forceSetBitrate before
        // use.
        if(playLayer != 0){
            if(reqUri.startsWith("p:") && null != sdp){
                result.put("sdp",RtcClient.forceSetBitrate(sdp));
            }
        }
        // Builds {from, type:"answer", payload:{type:"answer", sdp}}; push opens the nested
        // payload map and pop returns to the top. The sdp is read from result again so that any
        // bitrate rewrite is used.
        JsonModal offer = new JsonModal(false);
        offer.put("from", reqUri);
        offer.put("type","answer");
        offer.push("payload", false);
        offer.put("type", "answer");
        offer.put("sdp", result.optString("sdp"));
        offer.pop();
        // A "v:" URI gets no peer when a profiles map exists without that URI; when profiles is
        // still null, "v:" peers are created.
        if(reqUri.startsWith("v:") && profiles != null && ! profiles.containsKey(reqUri)){
        }else{
            this.createPeer(reqUri, offer);
        }
    }

    /**
     * Null before onCreate and after an unbind that is not shrunk.
     */
    private OneRTCStatsQueue mQueue;
    /**
     * Built lazily; getLayerCount gives 0 for unknown streams, so hasLayerCount treats a stored 0
     * the same as a missing entry.
     */
    private HashMap<String, Integer> layerCount; //HashMap<streamId, layerCount>
    /**
     * Defaults to 0, which leaves SDP bitrate untouched in requestSdp.
     */
    private int playLayer;
    public void setLayerCount(String streamId, int layerCount){
        if(this.layerCount == null) this.layerCount = new HashMap<String, Integer>();
        this.layerCount.put(streamId,layerCount);
    }
    public int getLayerCount(String streamId){
        if(this.layerCount == null) return 0;
        Integer count = this.layerCount.get(streamId);
        return count != null ? count : 0;
    }
    public int getPlayLayer(){
        return this.playLayer;
    }
    public void setPlayLayer(int layer){
        this.playLayer = layer;
    }
    public void startStats(String uri, final RtcStats stats){
        if(mQueue != null) {
            mQueue.load(uri, stats);
            // The queue is loaded at once but started after a 2000 delay; the runnable checks
            // mQueue again because unbind may have nulled it in the meantime.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (mQueue != null) mQueue.start();
                }
            }, 2000);
        }
    }
    public void closeStats(){
        if(mQueue != null){
            mQueue.close();
        }
    }
    public void createPeer(String reqUri, JsonModal param){
        if(mQueue != null){
            mQueue.createPeer(reqUri, param);
        }
    }
    public void removePeer(String reqUri, boolean remove){
        if(mQueue != null){
            mQueue.removePeer(reqUri, remove);
        }
    }

    public RtcStats getStats(){
        return mQueue.getStats();
    }

    private CameraCombiner cameraCombiner;
    public void setCameraCombiner(CameraCombiner combiner){
        this.cameraCombiner = combiner;
    }
    public CameraCombiner getCameraCombiner(){
        return this.cameraCombiner;
    }
    /**
     * Queues {method:"setupCamera", params:{video, videoWidth, videoHeight, videoFps}}; nothing is
     * sent without a queue.
     */
    public void setupCamera(boolean isVideo, int width, int height, int maxFps) {
        if (mQueue != null) {
            JsonModal data = new JsonModal(false);
            data.put("method", "setupCamera");
            data.push("params", false);
            data.put("video", isVideo);
            data.put("videoWidth", width);
            data.put("videoHeight", height);
            data.put("videoFps", maxFps);
            data.pop();
            mQueue.addCommand(data);
        }
    }
    public void stopCamera(){
        if(mQueue != null){
            JsonModal data = new JsonModal(false);
            data.put("method", "stopCamera");
            mQueue.addCommand(data);
        }
    }
    /**
     * Maps a request URI to its profile; requestSdp uses it to fill the body's "profile" and to
     * decide whether a "v:" peer is created.
     */
    private HashMap<String, String> profiles;
    public String getProfile(String reqUri){
        return profiles != null && profiles.containsKey(reqUri) ?
                profiles.get(reqUri) : null;
    }
    public void setProfile(String reqUri, String profile){
        if(this.profiles == null){
            this.profiles = new HashMap<String,String>();
        }
        // A null profile removes the entry but keeps the map: after setProfile("v:a","hd") then
        // setProfile("v:a",null), profiles is empty and non-null, so "v:a" no longer gets a peer.
        if(profile == null){
            profiles.remove(reqUri);
        }else{
            profiles.put(reqUri, profile);
        }
    }

    /**
     * These wrappers take Object so callers can pass any RTC handle; instanceof is false for null
     * and other types, so setters do nothing and getters return 0, false or null.
     */
    public static void setLayerCount(Object rtc, String streamId, int layerCount){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).setLayerCount(streamId, layerCount);
        }
    }
    public static boolean hasLayerCount(Object rtc, String streamId){
        return rtc instanceof OneRtc &&
                ((OneRtc)rtc).getLayerCount(streamId) != 0;
    }
    public static int getPlayLayer(Object rtc){
        return rtc instanceof OneRtc ?
                ((OneRtc)rtc).getPlayLayer() : 0;
    }
    public static void setPlayLayer(Object rtc, int layer){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).setPlayLayer(layer);
        }
    }
    /**
     * Reaches the helper directly, so it relies on onCreate having set mAudioHelper.
     */
    public static void requestAudioFocus(Object rtc){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).mAudioHelper.requestAudioFocus();
        }
    }
    public static void abandonAudioFocus(Object rtc){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).mAudioHelper.abandonAudioFocus();
        }
    }
    public static void selectDevice(Object rtc, Context context, ImageView btn,
                                    int mutedResId, int unmutedResId, boolean addClick){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).mAudioHelper.selectDevice(context, btn, mutedResId,
                    unmutedResId, addClick);
        }
    }

    public static void startStats(Object rtc, String uri, RtcStats stats){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).startStats(uri, stats);
        }
    }
    public static void closeStats(Object rtc){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).closeStats();
        }
    }
    public static void createPeer(Object rtc, String reqUri, JsonModal param){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).createPeer(reqUri, param);
        }
    }
    public static void removePeer(Object rtc, String reqUri, boolean remove){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).removePeer(reqUri, remove);
        }
    }
    public static RtcStats getStats(Object rtc){
        return rtc instanceof OneRtc ? ((OneRtc)rtc).getStats() : null;
    }
    public static void setCameraCombiner(Object rtc, CameraCombiner combiner){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).setCameraCombiner(combiner);
        }
    }
    public static CameraCombiner getCameraCombiner(Object rtc){
        return rtc instanceof OneRtc ? ((OneRtc)rtc).getCameraCombiner() : null;
    }
    public static void setupCamera(Object rtc, boolean isVideo, int width, int height, int maxFps) {
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).setupCamera(isVideo,width,height,maxFps);
        }
    }
    public static void stopCamera(Object rtc){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).stopCamera();
        }
    }

    public static void setProfile(Object rtc, String reqUri, String profile){
        if(rtc instanceof OneRtc){
            ((OneRtc)rtc).setProfile(reqUri,profile);
        }
    }
    private static final String TAG = "RtcThird";
}
