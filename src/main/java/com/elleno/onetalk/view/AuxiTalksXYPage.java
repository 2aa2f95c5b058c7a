/*
 * Runs a multi-party video call page on top of a third-party RTC module, showing participants as
 * avatar tiles in a pageable 2x2 grid that can expand one tile's video to full screen. Loading
 * sets up data and starts the module; once it reports ready, the call is placed or answered, and
 * status callbacks feed roster updates that add, reorder or remove tiles. The participant list
 * talkInfos always keeps the local user at index 0, and each entry's xp/yp/wp/hp fields must stay
 * in step with its tile's place in the two shared row layouts. Roster and removal work is posted
 * to the dispatcher so layout changes run on the dispatcher thread, and the grid helper is told
 * about every layout or page change.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.onetalk.util.XYLinkHelper;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.Arrays;
import java.util.HashMap;

import org.webrtc.MediaStream;

/**
 * 多人视频会话页
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiTalksXYPage extends TalkMultipl3Presenter
        implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback,
        PageLifecycle, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener,
        GridSlideAuxi.Callback, RtcLayout
{
    /**
     * Call index from the launch data; answerCall sends it back to accept or reject an incoming
     * call.
     */
    private int callIndex;
    /**
     * Caller string from the launch data; mapUid splits it at the last '_' into a name and an id.
     */
    private String callName;
    /**
     * Dial or meeting number. When null, updateRoster takes the reorder path, and onLoad sends a
     * "max" of 0 instead of gridCount-1.
     */
    private String number;
    /**
     * Time the peer was found offline, or 0 when no reconnect is pending; a non-zero value
     * suppresses the connecting toast and triggers the audio track check after reconnecting.
     */
    private long reconnectMs;
    /**
     * Set by onThirdReady; answerTalk refuses to answer until the module reports it is ready.
     */
    private boolean isReady;
    /**
     * Last mute state from onUpdateMute, reapplied each time the call reconnects.
     */
    private boolean lastMute;
    /**
     * Network level from status 1021, read only when toggleWhiteboardView builds the helper.
     */
    private int netLevel;
    private XYLinkHelper xylinkHelper;
    /**
     * Device number to participantId, filled by reorderRoster and read by updateStream; every
     * access is synchronized on the map itself.
     */
    private HashMap<String,Integer> talkStream;
    /**
     * Sub-session ids of participants who were already in the session at load time (meeting 0
     * only); isTalkEmpty treats the call as empty only once every one of them has left.
     */
    private HashMap<String,Boolean> talkInits;
    /**
     * Tiles per page: a 2x2 grid, used in every position and page-index formula below.
     */
    private int gridCount = 4;
    /**
     * Participant ids last sent for the visible page; onMoveColumn sends a new layout only when
     * this changes.
     */
    private int[] talkGrid = null;
    private GridSlideAuxi gridAuxi = null;

    /**
     * Reads the call parameters only when no session is attached, then returns early if a shrink
     * (floating) window is being restored. For a session with several participants, the other
     * entries are dropped so the roster callbacks can rebuild them; the data passed to createThrid
     * then carries the cloud host, enterprise id, max remote count (3 when dialing a number,
     * otherwise 0) and gain settings.
     */
    @Override
    public View onLoad(Object ctx, int width, int height, JsonModal data)
    {
        init(ctx, width, height, data);
        if(!withSession(data))
        {
            number = data.optString("number");
            callIndex = data.optInt("call");
            callName = data.optString("syn");
        }
        if(withShrink(data))return core;

        renderSynOrCall(data);

        // Only the local entry at index 0 survives; remote tiles are recreated later from roster
        // updates.
        if(session != null && talkInfos.size() > 1)
        {
            if(meeting == 0)
            {
                talkInits = new HashMap<>();
                for(int i=1;i<talkInfos.size();i++)
                {
                    talkInits.put(talkInfos.get(i).subsid,true);
                }
            }
            talkInfos.subList(1,talkInfos.size()).clear();
        }

        if(session != null)
        {
            // A "pri" cloud mode passes the session's host on to the module.
            if("pri".equals(session.opt("cloudMode")))
            {
                data.putNotCast("cloud", session.opt("host"));
            }
            if(session.exist("enterpriseId"))
            {
                data.putNotCast("extId",session.opt("enterpriseId"));
            }
        }

        // For example, with gridCount 4 this yields 3 remote slots, one page minus the local tile.
        data.put("max",number!=null? gridCount-1:0);
        data.put("enhancer", RtcUtil.RTC_GAIN >= 0.01);
        data.put("gain", RtcUtil.getGainMB());

        createThrid(data);
        return core;
    }
    /**
     * Class name of the RTC module that createThrid loads.
     */
    protected String getThirdClass()
    {
        return "com.elleno.talk.XYLink";
    }
    //通话时建立会话
    protected void onRenderSyn()
    {
        // Only outgoing calls to a number without an existing session need the remote identity
        // resolved.
        if(session != null || number == null)return;
        //根据“承接人编号”读取“对方信息”，用于显示通话头像和名称
        TaskDispatcher.pushLatch(new TaskReflex(this, "mapUid"), 5000);
        if(payload == null)payload = number;//置为接收人编号
    }
    protected void onInitSynView()
    {
        showInvitedTip(-1);
    }
    //来话时显示主叫人头像
    protected void onRenderCall()
    {
        if(session != null)return;
        //根据”通话编号“读取”对方信息“，用于显示通话头信息
        TaskDispatcher.pushLatch(new TaskReflex(this, "mapNumber"), 5000);
    }
    //映射主叫人信息
    public void mapUid()
    {
        String uid = callName;
        int idx = uid.lastIndexOf('_');
        if(idx != -1)
        {
            String x = uid.substring(idx+1).replace('$','-');
            TalkInfo ti = new TalkInfo();
            ti.name = uid.substring(0, idx); ti.uid = x;
            talkInfos.add(ti);
        }
        else
        {
            TalkInfo ti = new TalkInfo();
            String text = main.getMainHttp().reqText("http://www.map-service.example/cgi-bin/cache/map.txt?" + number,null, null);
            if(text != null)
            {
                text = text.trim();
                if(text.length() > 0)
                {
                    String[] sa = text.split("/");
                    // A single part is not enough, since the name and the id come from different
                    // ends of the reply.
                    if(sa.length > 1){
                        if(sa[sa.length - 1].charAt(0) == '-')
                            ti.uid = sa[sa.length + Integer.parseInt(sa[sa.length - 1])];
                        else
                            ti.uid = sa[sa.length - 1];
                        ti.name = sa[0] + "(" + number + ")";
                    }
                }
            }
            // A null name means the lookup failed or the reply could not be parsed.
            if(ti.name == null){ti.uid = number; ti.name = number; }
            talkInfos.add(ti);
        }
    }
    //映射被叫人信息
    public void mapNumber()
    {
        if(talkInfos.size() < 2)return;
        TalkInfo ti = talkInfos.get(1); String text = null;
        text = main.getMainHttp().reqText("http://www.map-service.example/cgi-bin/cache/map.txt?" + ti.uid,null, null);
        if(text != null)
        {
            text = text.trim();
            if(text.length() > 0){
                String[] sa = text.split("/");
                if(sa.length > 1){
                    if(sa[sa.length-1].charAt(0) == '-')
                        number = sa[sa.length + Integer.parseInt(sa[sa.length-1])];
                    else
                        number = sa[sa.length-1];
                    ti.name = sa[0] + "(" + number + ")";
                }
            }
        }
    }
    protected void createRender()
    {
        // The camera and orientation commands run before the base render setup.
        rtcThird.callAck("cmd", "front_camera");

        // The shared "payload" slot is how arguments reach callAck commands; it is reset to 0 here
        // so the orientation command does not read the previous value.
        main.setShared("payload", 0);
        rtcThird.callAck("cmd","orientation");//重置屏幕方向

        super.createRender();
    }
    /**
     * Creates the helper and adds a whiteboard button beside the shrink button, using the helper
     * as its click listener. The copied params shift it right: with a left margin of 10 and a
     * width of 40, the new margin is 10*2+40 = 60, one button width plus the same gap.
     */
    private void toggleWhiteboardView()
    {
        xylinkHelper = new XYLinkHelper(this, netLevel);

        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ImageView ivScale = new ImageView(main);

        FrameLayout.LayoutParams lp = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
        lp.leftMargin *= 2; lp.leftMargin += lp.width;
        ivScale.setId(R.id.iv_scale);
        ivScale.setImageResource(R.drawable.talk_whiteboard);
        ivScale.setOnClickListener(xylinkHelper);

        ((ViewGroup)ivShrink.getParent()).addView(ivScale,lp);
    }
    protected void onInitTalkView()
    {
        toggleWhiteboardView();
    }

    protected void disposeRender()
    {
        // Base teardown runs first; the helper is then destroyed and cleared so a second call does
        // nothing.
        super.disposeRender();

        if(xylinkHelper != null)
        {
            xylinkHelper.onDestroy(); xylinkHelper = null;
        }
    }
    protected void onRemoveOthers()
    {
        super.onRemoveOthers();

        FixUtil.closeDrawpad();
    }
    /**
     * Builds the tile grid from talkInfos. One vertical layout (id 100) holds exactly two
     * horizontal rows that stretch across all pages: row 0 gets tiles 0,1,4,5,… and row 1 gets
     * 2,3,6,7,…. Each page is glWidth wide and holds gridCount tiles in 2 columns. The layout is
     * then wrapped with a page pointer, and a GridSlideAuxi handles paging and touch.
     */
    protected void showTalkUsers()
    {
        if(talkInfos == null || talkInfos.size() <= 0)return;
        bitmapCache = new BitmapCache();

        int size = talkInfos.size();
        LinearLayout[] lra = new LinearLayout[2];
        int lri = 0;

        // The shorter side makes the grid square; before the first layout pass the size is 0, so
        // the fit size of the screen is used instead.
        int glWidth = Math.min(core.getWidth(),core.getHeight());
        if(glWidth == 0) glWidth = Math.min(main.getFitsWidth(),main.getFitsHeight());
        int cols = 2, width = glWidth /cols;

        LinearLayout ll = new LinearLayout(main); ll.setOrientation(LinearLayout.VERTICAL);
        ll.setId(100);
        // lri advances once per row of two tiles, and lri%2 picks between the two shared rows, so
        // row 2k reuses row 0 and row 2k+1 reuses row 1.
        for(int i = 0; i < size; lri++)
        {
            LinearLayout lr = lra[lri%2];
            if(lr == null) lr = new LinearLayout(main);
            for (int j = 0; i < size && j < cols; i++,j++)
            {
                TalkInfo ti = talkInfos.get(i);
                FrameLayout il = new FrameLayout(main);
                // View id i+1 is a tile's position plus one; addTalkUser keeps the same scheme.
                il.setBackgroundColor(Color.BLACK); il.setId(i + 1);
                ImageView iv = new ImageView(main);
                iv.setId(101); il.addView(iv, -1, -1);//filled
                addUserName(il, ti);

                ImageView iv_status = new ImageView(main);
                iv_status.setId(102);
                iv_status.setImageResource(R.drawable.chat_content_audio_send);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        core.getScaledSize(16), core.getScaledSize(16));
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.rightMargin = core.getScaledSize(10);
                lp.bottomMargin = core.getScaledSize(10);
                il.addView(iv_status, lp);
                // Only the first tile, the local user, is fully opaque with its audio status
                // shown.
                if(i > 0) {//第二个起添加蒙板
                    iv.setAlpha(0.2f);
                    iv_status.setVisibility(View.INVISIBLE);
                }

                //保存头像View
                ti.hd = il;
                // For example, with gridCount 4, two columns and i=5 (j=1): xp = 1*glWidth + width
                // and yp = (5%4)/2*width = 0, the top-right tile of page 2.
                ti.xp = i / gridCount * glWidth + j * width;
                ti.yp = i % gridCount / cols * width;
                ti.wp = width;
                ti.hp = width;

                Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
                if(bm != null)
                {
                    iv.setImageBitmap(bm);
                }
                else
                {
                    iv.setImageResource(R.drawable.default_avatar_40dp);
                }
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(width, width);
                lr.addView(il, lp1);
            }
            // A row is added to the outer layout only the first time it is filled; later passes
            // append to the same row.
            if(lra[lri%2] == null)
            {
                lra[lri%2] = lr;//add to later
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.addView(lr,lp1);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        JsonModal slData = new JsonModal(false);//数据模型
        // Page count rounded up, for example 5 users give (5+3)/4 = 2 pages.
        slData.put("count",(talkInfos.size() + gridCount-1)/ gridCount);
        slData.put("normalColor", Color.WHITE);
        slData.put("alpha",1.0f);

        int slHeight = core.getScaledSize(5);
        View slView = new AuxiSlideView().onLoad(core,glWidth,slHeight,slData);
        FrameLayout.LayoutParams slLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,slHeight);
        // The pointer sits under the square grid, three pointer heights below it.
        slLp.topMargin = slHeight * 3 + glWidth;

        FrameLayout llWrap = new FrameLayout(main);

        gridAuxi = new GridSlideAuxi(ll, this, width,2);//网格分页

        // Row 0's child count is the total number of columns across pages, for example 3 for five
        // users.
        gridAuxi.setColCount(lra[0].getChildCount());
        gridAuxi.setPageWidth(Math.min(core.getWidth(),core.getHeight()));
        gridAuxi.setPageHeight(Math.max(core.getWidth(),core.getHeight()));
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setPointer(slView);

        llWrap.setClickable(true);//accept events
        llWrap.setOnTouchListener(gridAuxi);
        llWrap.addView(ll, lp);
        llWrap.addView(slView, slLp);

        gridAuxi.updateLayout();
        if(gridAuxi.isPageLandscape()) gridAuxi.updateClip();

        // Index 2 puts the grid above the first two children of core.
        core.addView(llWrap,2,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        if(hasRender)//render first frame then background is black
            core.setBackgroundColor(Color.BLACK);
        // While dialing, the invite tip is placed 40 scaled units above the bottom of the grid's
        // rows.
        if(isSyn) {
            int y = core.getHeight()-ll.getChildCount()*width - core.getScaledSize(40);
            showInvitedTip(y);
        }
    }

    /**
     * Appends one remote tile at the next grid slot, sized like the local tile, and returns its
     * entry. The row follows the same alternation as showTalkUsers: with 2 columns and size 5, j=1
     * and lri=2, so the tile joins row 0; size 6 gives j=0 and lri=3, so it starts on row 1. A
     * missing row is created only when a new column begins (j==0).
     */
    protected TalkInfo addTalkUser(String name, String uid, String subsid)
    {
        TalkInfo ti = new TalkInfo();
        ti.name = name;//会话名称
        ti.uid = uid;//用户ID
        ti.subsid = subsid;

        int glWidth = Math.min(core.getWidth(), core.getHeight());
        if(glWidth == 0) glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());

        int size = talkInfos.size();
        TalkInfo lc = getLocalTalk();
        int width = lc.wp;//头像宽度
        int cols = glWidth /width;
        int j = size % cols;
        // size/cols is integer division, so the ceil has no effect and lri is the row count so
        // far.
        int i = size, lri = (int) Math.ceil(size / cols);
        talkInfos.add(ti); size++;//放入底栈

        LinearLayout ll = core.findViewById(100);

        LinearLayout lr = (LinearLayout) ll.getChildAt(lri % 2);
        if(j == 0)
        {
            if(lr == null) {
                lr = new LinearLayout(main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.addView(lr, lp);
            }
        }
        else{
            // Any non-first column is treated as the second, which matches the two columns the
            // grid uses.
            j = 1;
        }
        FrameLayout il = new FrameLayout(main);
        // size was already incremented, so the id is the new index plus one, as in showTalkUsers.
        il.setBackgroundColor(Color.BLACK); il.setId(size);
        ImageView iv = new ImageView(main);
        iv.setId(101); il.addView(iv, -1,-1);//filled
        addUserName(il, ti);

        ImageView iv_status = new ImageView(main);
        iv_status.setId(102);
        iv_status.setImageResource(R.drawable.chat_content_audio_send);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                core.getScaledSize(16), core.getScaledSize(16));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.rightMargin = core.getScaledSize(10);
        lp.bottomMargin = core.getScaledSize(10);
        il.addView(iv_status, lp);
        //新加入者添加蒙板
        iv.setAlpha(0.2f);
        iv_status.setVisibility(View.INVISIBLE);

        ti.hd = il;//保存头像View
        ti.xp = i / gridCount * glWidth + j * width;
        ti.yp = i % gridCount / cols * width;
        ti.wp = width;
        ti.hp = width;

        // bitmapCache must already exist, so showTalkUsers has to run first.
        Bitmap bm = bitmapCache.getAvatar(uid,false,1);
        if(bm != null)
        {
            iv.setImageBitmap(bm);
        }
        else{
            iv.setImageResource(R.drawable.default_avatar_40dp);
        }
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(width, width);
        lr.addView(il, lp1);

        // The grid helper is updated after every add so paging and the pointer count match the new
        // number of columns.
        gridAuxi.setColCount(((LinearLayout)ll.getChildAt(0)).getChildCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();

        return ti;
    }
    public void onCreate(){ doCreate();}
    public void onPause(){ doPause();}
    public void onResume(){ doResume();}
    public void onDestroy(){doDestroy();}

    //create or destroy reflex-able objects
    public String onSession(){return getSid();}
    /**
     * Only messages from this page's own session id pass; a null sender is rejected.
     */
    public boolean onVerify(String from)
    {
        if(from == null || !from.equals(getSid()))return false;
        return true;
    }
    public void onUpdate(String from, int mode, boolean force){
        doUpdate(from, mode, force);
    }
    //invite or cancel an user to session or answer
    public boolean onCallSyn(String from, String name, int mode){
        return doCallSyn(from, name, false);
    }
    public boolean onCallAck(String from, String user, String payload){
        return doCallAck(from, user,payload,false);
    }
    public void onCallOut(String from, String user)
    {
        doCallOut(from, user);
        if(main.isFinishing()){
            FixUtil.closeDrawpad();
        }
    }
    /**
     * A "*" to "-1" message after answering in a session is taken as a dropped peer, not a
     * hang-up. The toast says who is offline from local network state, the module is reset, and
     * onReconnectPeer is scheduled in 2 s; returning false keeps the call page open.
     */
    protected boolean isCallOut(String from, String to){
        if("*".equals(from) && "-1".equals(to) && isAnswered && session != null) {
            boolean active = AppUtil.hasActiveNetwork(main);
            CommonUtil.toast((active?"对方":"您") + "已离线");
            this.reconnectMs = System.currentTimeMillis();
            rtcThird.callAck("cmd", "reset");
            delayMsg = new TaskReflex(this, "onReconnectPeer");
            TaskDispatcher.post(delayMsg, 2000);
            return false;
        }
        return super.isCallOut(from, to);
    }
    public void onCallStatus(int status, String result){
        doCallStatus(status, result);
    }
    //callback for status
    protected void onStatusOfConnecting()
    {
        // During a reconnect the connecting toast is not shown again.
        if(reconnectMs == 0) CommonUtil.toast("通话正在连接");
    }
    protected void onStatusOfConnected()
    {
        CommonUtil.cancelToast();
        // An audio-only local user stops sending video once connected.
        if(getLocalTalk().audio){
            rtcThird.setVideo(false);//关闭视频发送
        }
        if(this.lastMute){
            rtcThird.setAudio(false);//不发送麦克风数据
        }
        else if(this.reconnectMs != 0 && !rtcThird.enableAudioTrack()){
            this.lastMute = true;
            ImageView iv_mute = core.findViewById(R.id.iv_mute);
            iv_mute.setImageResource(R.drawable.talk_mute_active);
        }
    }
    protected void onStatusOfStream(String payload)
    {
        updateRoster(payload);
    }
    protected void onStatusOfOthers(int status, String payload)
    {
        // Status 1008 shows the local head and switches the video track; this runs before the
        // helper can take the status.
        if(status == 1008){
            getLocalTalk().head(true, 0.0f);
            onSwitchVideoTrack(1);
        }
        // The helper may consume the status, in which case the roster handling below is skipped.
        if(xylinkHelper != null && xylinkHelper.onStatusOfOthers(status,payload))return;
        switch (status)
        {
            case 1003:{
                // The roster list for status 1003 arrives through the shared "payload" slot, not
                // through the payload argument.
                JsonModal list = (JsonModal) main.getShared("payload", true);
                updateRoster(list);
                break;
            }
            case 1021:{
                netLevel = Integer.parseInt(payload);
                break;
            }
        }
    }
    //回调事件，有新的本地音频/视频数据
    public void onLocalStream(MediaStream stream){}
    public void onLocalStream(){
        doLocalStream();
    }
    //回调事件，有新的远程音频/视频数据
    public void onAddRemoteStream(MediaStream stream, String from){}
    /**
     * A remote stream arriving while the timer runs ends a pending reconnect: the retry is
     * cancelled and reconnectMs goes back to 0.
     */
    public void onAddRemoteStream(String from)
    {
        if(timerMsg != null) {
            if(delayMsg != null) {
                TaskDispatcher.removeCallbacks(delayMsg); delayMsg = null;
            }
            this.reconnectMs = 0;
        }
        doAddRemoteStream(from);
    }
    protected void onStartTimer()
    {
        if(hasRender && RtcUtil.RTC_ROTATE){
            main.startOrientation();
            main.setRotateScreen(true);//自动更新方向
        }
    }
    //回调事件，有远程音频/视频数据被删除
    public void onRemoveRemoteStream(MediaStream stream, String from){}
    public void onRemoveRemoteStream(String from)
    {//是否是桌面共享
        // Only streams whose sender starts with "content@" are handled; their tiles are marked
        // closed and dimmed, not removed.
        if(from == null || !from.startsWith("content@"))return;
        TalkInfo ti = getRemoteTalkByUid(from);
        if(ti != null) {
            ti.close = true;//标记为已关闭
            ti.head(true, -0.2f);
        }
    }
    public void onClickVideo(View view) {}
    //创建本地视频控件，一个本地只有一个视频控件
    public void onCreateLocalVideo(ViewGroup panel, View view, String from){
        // After the local video is created, the grid helper is given its panel and relaid out so
        // the video follows paging.
        doCreateLocalVideo(panel, view, from, true, false);

        gridAuxi.setViewEx(panel);//本地视频窗口
        gridAuxi.updateLayout();
        if(gridAuxi.isPageLandscape()) gridAuxi.updateClip();
    }
    //创建远程视频控件，一个远程会有一个或多个视频控件
    public void onCreateRemoteVideo(ViewGroup panel, View view, String from)
    {
        TalkInfo ti = null; int idx = -1;
        if(from != null)
        {
            //制表符后为设备编号
            int i = from.lastIndexOf('\t');
            if(i != -1){
                ti = getRemoteTalkByNum(from.substring(i+1));
                from = from.substring(0,i);
            }
            if(ti == null)
            {
                idx = from.lastIndexOf('_');
                if(idx != -1){
                    String x = from.substring(idx+1).replace('$','-');
                    ti = getRemoteTalkByUid(x);//camera uid
                }else{//camera name
                    ti =  getRemoteTalkByName(from);
                }
            }
        }

        if(ti == null)
        {
            String uid, name;
            if(from == null)
            {
                // The timestamp keeps each unnamed video a separate participant.
                from = uid = name = String.valueOf(System.currentTimeMillis());
            }
            else if(idx == -1)//用户名
            {
                uid = name = from;
            }
            else
            {
                name = from.substring(0, idx);//以“_”前为名称
                uid = from.substring(idx+1).replace('$','-');
            }
            ti = doCreateRemoteTalk(panel, name, uid);
        }
        if(ti != null) {
            doCreateRemoteVideo(panel, view, ti, true, false);
        }
    }
    //删除远程视频控件，一个远程会有一个或多个视频控件
    public void onRemoveRemoteVideo(ViewGroup panel, View view, String from)
    {
        doRemoveRemoteVideo(panel, view, from, false, true);
    }
    /**
     * Ignored if the page is closing. On success, a video call first sends the mic-mute resource
     * settings through the shared slot, then starts the call or answer; on failure the page closes
     * with a toast.
     */
    public void onThirdReady(boolean ok)
    {
        if(main.isFinishing())return; isReady = ok;
        if(ok){
            if(!isAudio)
            {
                int[] shared = {104, R.drawable.talk_mute_mic,
                        core.getScaledSize(12),core.getScaledSize(2)};
                main.setShared("payload",shared);
                rtcThird.callAck("cmd", "res_mute");
            }
            initRender();//呼叫或应答
        }else{
            CommonUtil.toast("模块初始失败");
            main.finish();
        }
    }
    //断线后重新进入会议，未连接时每隔一段时间重试
    public void onReconnectPeer()
    {
        if(main.isFinishing())return;
        if(RtcUtil.isConnected()){
            core.log.d("make meeting...", Logger.LEVEL_WARN);
            makeMeeting();
        }
        else {
            RtcUtil.check();//check network
            TaskDispatcher.post(delayMsg,5000);
        }
    }
    //判断会话是否为空的方法
    protected boolean isTalkEmpty(String from){
        if(talkInits != null && from != null)talkInits.remove(getSubSid(from));
        return (getTalkCount() <= 0) ?( talkInits != null?talkInits.isEmpty():true) : false;
    }
    /**
     * The meeting number and password live in the session's "extras" object; pop returns the
     * cursor to the session root, so later reads of session are not scoped to extras.
     */
    protected void makeMeeting()
    {
        session.ofModal("extras");
        String meetingNum = session.optString("meetingNum");
        String password = session.optString("password");
        session.pop();
        rtcThird.callSyn(meetingNum, password);
    }
    //添加新的参加者
    protected void onInviteAddTalk(String name, String uid, String subsid){}
    //删除旧的参加者，from：被删除的用户，out：是否立即删除头像
    protected void onRemoveOldTalkEmpty(String from, boolean out){
        // Hanging up goes through callOut with the stored payload, only while a session exists.
        if(session != null)rtcThird.callOut(payload,null);
    }
    //删除旧的参加者，from：被删除的用户，out：是否立即删除头像
    protected void onRemoveOldTalkNotEmpty(String from, boolean out)
    {
        String subsid = getSubSid(from);
        TalkInfo ti = getRemoteTalk(subsid);
        if(ti != null)
        {
            // With out set, the tile dims right away; the removal itself runs 2 s later.
            if(out)ti.head(true, -0.2f);
            removeRosterOnUi(ti);
        }
    }
    /**
     * Removes a participant without leaving a hole: it is first swapped with the last entry (list
     * and layout), then the last slot is dropped. This way only the final grid position empties,
     * and every other tile keeps its xp/yp. Afterwards the grid helper gets the new column count
     * from row 0.
     */
    private void removeRoster(final TalkInfo ti)
    {
        if(main.isFinishing())return;
        int idx = talkInfos.lastIndexOf(ti);
        if(idx !=-1) {//删除指定用户
            int i = talkInfos.size()-1;
            if(idx < i){//移至最后位置
                core.log.d("move to last: " + ti.uid,Logger.LEVEL_INFO);
                TalkInfo newP = talkInfos.get(i);
                talkInfos.set(i,ti); talkInfos.set(idx,newP);
                reorderLayout(ti,newP);
            }
            core.log.d("remove last: " + ti.uid,Logger.LEVEL_INFO);
            talkInfos.remove(i);//删除最后一个
            ViewGroup oldPar = (ViewGroup) ti.hd.getParent();
            oldPar.removeView(ti.hd);//从所属行LinearLayout删除
            LinearLayout ll = core.findViewById(100);
            LinearLayout ll0 = (LinearLayout) ll.getChildAt(0);
            int count = ll0.getChildCount();
            gridAuxi.setColCount(count);
            gridAuxi.updateLayout();//重新调整后面所有View位置
            gridAuxi.updatePointerCount();
        }
    }
    private void removeRosterOnUi(final TalkInfo ti)
    {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                removeRoster(ti);
            }
        },2000);
    }
    /**
     * Dials only when no session is attached, falling back to a fixed default number. A number
     * with a comma is split into number and password, for example "123,abc" calls "123" with
     * password "abc".
     */
    protected void onBindCallback()
    {
        if(session != null)return;
        if(number == null) {
            number = "10081595862";//默认号码
        }
        payload = number; int idx = number.indexOf(',');
        if(idx == -1) {
            rtcThird.callSyn(number,null);//密码为null
        }else{//XYLink
            rtcThird.callSyn(number.substring(0,idx),number.substring(idx+1));
        }

    }
    @Override
    public void run(){
        handleMsg();
    }
    protected void answerCall(boolean yes){
        // Accept sends a null reason; reject sends the code "22".
        rtcThird.callAck(String.valueOf(callIndex), yes ? null :"22");
    }
    public void onClick(View view) {
        handleClick(view);
    }
    protected void answerTalk()
    {
        // Answering before onThirdReady succeeds would reach a module that is not ready.
        if(!isReady) {//异步初始化模块未完毕
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }
    //通话：更新启用/禁用麦克风（切换）
    protected void onUpdateMute(boolean isMute)
    {
        this.lastMute = isMute;
    }
    protected boolean isAutoFullTalk(){
        // A single pre-existing participant also enables auto full screen.
        return super.isAutoFullTalk() || (talkInits != null && talkInits.size() == 1);
    }
    /**
     * The code treats an INVISIBLE grid container as the full-screen state, so it only expands
     * when the grid is still shown. After 1 s it rechecks that the page is alive, the grid is
     * visible, and the participant has video with a view before expanding.
     */
    protected void autoFullTalk(final TalkInfo ti)
    {//自动打开远程大视频，延时执行
        if(!isAutoFullTalk())return;
        final View ll = core.findViewById(100);
        if(ll == null || ll.getVisibility() == View.INVISIBLE)return;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                //判断对端是否隐藏视频，或没有视频,是否开启了视频
                if(!main.isFinishing() && ll.getVisibility()
                     != View.INVISIBLE && !ti.audio && ti.cb instanceof View)
                {
                    int grid = talkInfos.indexOf(ti);
                    showFullView(ti,grid);
                }
            }
        },1000);
    }
    /**
     * The counterpart of autoFullTalk: it only acts while the grid container is INVISIBLE. After 1
     * s, if the participant has switched to audio, it collapses the view and always unlocks the
     * grid.
     */
    protected void hideFullTalk(final TalkInfo ti)
    {//自动收起远程大视频，延时执行
        final View ll = core.findViewById(100);
        if(ll == null || ll.getVisibility() != View.INVISIBLE)return;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                //判断对端是否隐藏视频，或没有视频,是否开启了视频
                if(!main.isFinishing() && ll.getVisibility()
                    == View.INVISIBLE && ti.audio)
                {
                    if(ti.cb instanceof View)
                        hideFullView(ti);
                    unlockGrid();
                }

            }
        },1000);
    }
    //获取全屏窗口的布局模型
    protected FrameLayout.LayoutParams getFullLayout(ViewGroup parent)
    {
        int pw = core.getWidth(), ph = core.getHeight();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw,ph);
        lp.leftMargin = gridAuxi.getPageOffset();
        return lp;
    }
    protected void onRestoreLayoutIfFull(){
        if(gridAuxi.getLockGrid() != -1)unlockGrid();
    }
    /**
     * With a locked grid, the full view is collapsed first; openShrink is then reposted, so the
     * second run finds the grid unlocked and takes the base path.
     */
    protected void openShrink(){
        if(gridAuxi == null || gridAuxi.getLockGrid() == -1){
            super.openShrink(); return;
        }
        onClickGrid(0,0,0);//解锁全屏窗口
        TaskDispatcher.post(new Runnable() {
            public void run() {
                openShrink();
            }
        });//回调本函数，初始化视频窗口
    }
    //创建“收缩”页面和数据
    protected boolean newShrinkWindow(JsonModal data){
        return RtcUtil.shrinksXY(rtcThird,data);
    }
    /**
     * Skips joining participants that have a device number and no '@' in their uid.
     */
    protected boolean excludeNewTalk(TalkInfo ti){
        return ti.uid.indexOf('@') == -1 && ti.isJoining() && ti.num != null;
    }
    public boolean onLongClick(View view) {
        showTalkMenu(view,view.getId()); return true;
    }
    public boolean onMenuItemClick(MenuItem item){
        return doMenuItemClick(item);
    }
    /**
     * Undoes showFullView: paging and pointer come back and the clip is recomputed.
     */
    private void unlockGrid(){
        gridAuxi.setLockSlide(false);
        gridAuxi.setLockGrid(-1);
        gridAuxi.setPointerVisible(true);
        gridAuxi.updateClip();
    }
    /**
     * showFullTalk is called here and in hideFullView with the same arguments, so it toggles; this
     * side then moves the name label (id 103) to the top and locks paging on that grid index.
     */
    private void showFullView(TalkInfo ti, int grid)
    {
        View view = (View) ti.cb;//该视频窗口若未显示，则显示之
        ViewGroup par = (ViewGroup) view.getParent();
        showFullTalk(par, view, ti.subsid == null);
        View tvName = view.findViewById(103);
        if(tvName != null)
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    tvName.getLayoutParams();
            lp.gravity = Gravity.TOP;
            tvName.setLayoutParams(lp);
        }
        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(grid);//网格锁定
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
    }
    private void hideFullView(TalkInfo ti)
    {//该视频窗口若显示，则收起之
        View view = (View) ti.cb;
        ViewGroup par = (ViewGroup) view.getParent();
        showFullTalk(par, view, ti.subsid == null);
        View tvName = view.findViewById(103);
        if(tvName != null)
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    tvName.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            tvName.setLayoutParams(lp);
        }
    }
    /**
     * With a locked grid, any tap collapses the full view and unlocks. Otherwise, taps on the 2x2
     * cells map to a participant index. On a portrait page (even index), grid = (index/2)*4 + xCol
     * + yCol*2, for example index 2, xCol 1, yCol 1 gives 7. On a landscape page (odd index), the
     * cell picks from [start+1, start+4, start+3, start+6], for example index 1, xCol 0, yCol 1
     * gives 3.
     */
    public void onClickGrid(int index, int xCol, int yCol)
    {
        if(gridAuxi.getLockGrid() != -1)
        {
            int grid = gridAuxi.getLockGrid();
            // The locked index can outlive the entry after a removal, so bounds are checked before
            // use.
            if(grid >= talkInfos.size()){
                unlockGrid();return;
            }
            TalkInfo ti = talkInfos.get(grid);
            if(ti == null || ti.audio){
                unlockGrid();return;//语音Layout隐藏
            }//网格锁定时，触摸网格，视频窗口收起
            if(ti.cb instanceof View)
                hideFullView(ti);
            unlockGrid();//完成后，自动解锁
            return;
        }
        // Coordinates outside the 2x2 grid are ignored.
        if(xCol >= 2 || yCol >= 2)return;

        int grid;//网格解锁时，触摸网格，视频窗口展开
        if(index % 2 == 0) grid = (index/2)*gridCount + xCol + yCol*2;
        else {//for LAND View, index: 1,3,5,7...
            int start = ((index-1)/2)*gridCount;
            int[] ia = new int[]{start+1, start+4, start+3, start+6};
            grid = ia[yCol*2 + xCol];
        }
        if(grid >= talkInfos.size())return;
        TalkInfo ti = talkInfos.get(grid);
        if(ti == null || ti.audio)return;//语音Layout隐藏
        if(ti.cb instanceof View)
            showFullView(ti,grid);
    }
    /**
     * Collects the participant ids for the page now shown and sends them as the module's layout.
     * Page 0 skips the local user, so its slots hold entries 1 to 3 and the last slot stays 0.
     * Other pages use the same index mapping as onClickGrid.
     */
    public void onMoveColumn(int index)
    {
        // pa starts as zeros for every slot not filled by a participant.
        if(talkGrid == null)talkGrid = new int[gridCount];
        int[] pa = new int[gridCount]; String[] na = new String[gridCount];
        if(index == 0) {//竖屏默认跳过自己
            int min = Math.min(gridCount, talkInfos.size());
            for(int i=1; i<min; i++){
                TalkInfo ti = talkInfos.get(i);
                pa[i-1] = ti.pid; na[i-1] = ti.name;//用户名
            }
        }
        else if(index % 2 == 0) {//for PORT View, index: 0,2,4,6...
            int start = (index/2)*gridCount;
            int min = Math.min(gridCount, talkInfos.size() - start);
            for(int i=0; i<min; i++){
                TalkInfo ti = talkInfos.get(start+i);
                pa[i] = ti.pid; na[i] = ti.name;//用户名
            }
        }
        else {//for LAND View, index: 1,3,5,7...
            int start = ((index-1)/2)*gridCount;
            int[] ia = new int[]{start+1, start+4, start+3, start+6};
            for(int i=0; i<ia.length; i++) {
                if(ia[i] < talkInfos.size()) {
                    TalkInfo ti = talkInfos.get(ia[i]);
                    pa[i] = ti.pid; na[i] = ti.name;//用户名
                }
            }
        }
        core.log.d("layout user: " + Arrays.toString(na) + " / " + Arrays.toString(pa));
        // Sent only when it differs from the last layout, so repeated roster updates do not resend
        // it.
        if(!Arrays.equals(pa, talkGrid)) {//与本地一致，不发送
            talkGrid = pa;
            main.setShared("payload",talkGrid);
            rtcThird.callAck("cmd","layout");
        }
    }
    public void onTap(MotionEvent e){}
    public void onScale(float scale, float centerX, float centerY){}
    public void onScroll(float distanceX, float distanceY){}

    /**
     * Parses a tab-separated roster with 4 fields per user: number, name, uid, participantId; i
     * points at the last field of each group. The local uid is skipped, unknown numbers become new
     * tiles, and a changed uid updates the tile. The participant id is then taken from the list
     * unless talkStream has one for that number. The visible page's layout is resent at the end.
     */
    private void updateStream(String list)
    {
        String uid = talkInfos.get(0).uid; //本地用户UID
        String[] na = list.split("\t");//每4项：编号、名称、UID、participantId
        for(int i=3; i<na.length; i+=4)
        {
            if(uid.equals(na[i-1]))continue;
            TalkInfo ti = getRemoteTalkByNum(na[i-3]);
            if(ti == null) {
                core.log.d("new roster user: " + na[i-1],Logger.LEVEL_INFO);
                ti = addTalkUserOnUi(na[i-2],na[i-1],genSub(na[i-1],uid));
                // addTalkUserOnUi may return null, and such a user is skipped.
                if(ti == null)continue;
                ti.num = na[i-3];
                if(isAudioTalk(ti.subsid)){
                    ti.head(true,1.0f); ti.audio = true;
                }
            }else{
                if(!ti.uid.equals(na[i-1])){
                    core.log.d("update roster user: " + ti.uid + " -> " + na[i-1],Logger.LEVEL_INFO);
                    updateTalkUserOnUi(ti,na[i-2],na[i-1],genSub(na[i-1],uid));
                }
            }
            ti.pid = Integer.parseInt(na[i]);
            if(talkStream != null){synchronized (talkStream){
                Integer e = talkStream.get(ti.num);
                if(e != null) ti.pid = e;
            }}
            core.log.d("roster [" + ti.pid + "] " + ti.name + " " + ti.num,Logger.LEVEL_INFO);
        }
        onMoveColumn(gridAuxi.getColIndex());
    }
    private void updateRoster(final String list){
        TaskDispatcher.post(new Runnable() {
            public void run() {
                updateStream(list);
            }
        });
    }
    /**
     * Swaps two participants' grid positions: their xp/yp/wp/hp fields, their video views' layout
     * params, and their avatar tiles in the row layouts. A video with a tag has its stored params
     * updated without applying them, while an untagged video gets new params applied.
     */
    private void reorderLayout(TalkInfo oldP,TalkInfo newP)
    {
        int x = oldP.xp, y = oldP.yp, w = oldP.wp, h = oldP.hp;
        oldP.xp = newP.xp; oldP.yp = newP.yp;
        oldP.wp = newP.wp; oldP.hp = newP.hp;
        newP.xp = x; newP.yp = y;
        newP.wp = w; newP.hp = h;

        View v; FrameLayout.LayoutParams lp; Object obj;
        if(oldP.cb != null)
        {
            v = (View) oldP.cb; obj = v.getTag();
            lp = (FrameLayout.LayoutParams)
                    (obj != null ? obj: v.getLayoutParams());
            lp.leftMargin = oldP.xp; lp.topMargin = oldP.yp;
            lp.width = oldP.wp; lp.height = oldP.hp;
            if(obj == null)v.setLayoutParams(lp);
        }

        if(newP.cb != null)
        {
            v = (View) newP.cb; obj = v.getTag();
            lp = (FrameLayout.LayoutParams)
                    (obj != null ? obj: v.getLayoutParams());
            lp.leftMargin = newP.xp; lp.topMargin = newP.yp;
            lp.width = newP.wp; lp.height = newP.hp;
            if(obj == null)v.setLayoutParams(lp);
        }

        ViewGroup oldPar = (ViewGroup) oldP.hd.getParent();
        ViewGroup newPar = (ViewGroup) newP.hd.getParent();
        int oldI = oldPar.indexOfChild(oldP.hd);
        int newI = newPar.indexOfChild(newP.hd);

        // In the same row, the higher index is removed first so the lower one stays valid, and the
        // lower slot is refilled first so the higher insert lands in place.
        if(oldPar == newPar)
        {
            if(newI < oldI)
            {
                oldPar.removeViewAt(oldI); newPar.removeViewAt(newI);
                newPar.addView(oldP.hd, newI);
                oldPar.addView(newP.hd, oldI);
            }
            else{
                newPar.removeViewAt(newI); oldPar.removeViewAt(oldI);
                oldPar.addView(newP.hd, oldI);
                newPar.addView(oldP.hd, newI);
            }
        }
        else
        {//头像View位置调换
            oldPar.removeViewAt(oldI); newPar.removeViewAt(newI);
            newPar.addView(oldP.hd, newI);
            oldPar.addView(newP.hd, oldI);
        }
    }
    /**
     * Returns the part after the last '-', or the whole string; for example "a-b-12" gives "12".
     */
    private String getRosterNumber(String num)
    {
        int idx = num.lastIndexOf('-');
        return idx != -1? num.substring(idx+1): num;
    }
    /**
     * Used when there is no dial number. It syncs talkInfos to the module's participant order:
     * entry i of the list should sit at talkInfos index i+1, after the local user. Each entry
     * records its "deviceId@suffix" to participantId mapping, adds a tile if needed, applies video
     * mute, and swaps into place, for example i=0 found at idx 3 swaps with index 1. Every
     * ofModal(i) is matched by a pop, including on the skip path.
     */
    private void reorderRoster(JsonModal list)
    {
        if(talkStream == null)talkStream = new HashMap<>();
        for (int i = 0, len = list.length(); i < len; i++) {
            list.ofModal(i);
            String num = list.optString("deviceId") + "@" +
                    getRosterNumber(list.optString("deviceAlias"));
            synchronized (talkStream){
                talkStream.put(num,list.optInt("participantId"));
            }
            int idx = getRemoteIndexByNum(num);
            if(idx == -1) {
                core.log.d("new roster user: " + num,Logger.LEVEL_INFO);
                TalkInfo ti = addTalkUserOnUi(
                        list.optString("deviceName"), num, genSub(num,talkInfos.get(0).uid));
                // num must be set before the second lookup, since that lookup searches by num.
                if(ti != null) ti.num = num;//must set here
                idx = getRemoteIndexByNum(num);
                if(idx == -1){
                    core.log.d("roster not map: " + list.optString("deviceName"),Logger.LEVEL_INFO);
                    list.pop();
                    // If the tile could not be added and the timer has not started, a placeholder
                    // remote stream is reported.
                    if(timerMsg == null && msgId != 1)
                        onAddRemoteStream("?");
                    continue;
                }
            }

            // A video-muted device shows its avatar as audio, and its full view is collapsed if
            // one is open.
            if(list.optBoolean("isVideoMute")) {
                TalkInfo ti = talkInfos.get(idx);
                ti.head(true,1.0f); ti.audio = true;
                if(ti.cb instanceof View &&
                   ((View)ti.cb).getTag() != null)
                    hideFullTalk(ti);
            }
            talkInfos.get(idx).pid = list.optInt("participantId");
            if (i != idx-1) {
                int to = i + 1;//把对应索引号往前移一位
                core.log.d("roster reorder: " + idx + " -> " + to,Logger.LEVEL_INFO);
                // Swaps are skipped when the target is past the end of the list.
                if(to < talkInfos.size()) {
                    TalkInfo oldP = talkInfos.get(idx);
                    TalkInfo newP = talkInfos.get(to);

                    talkInfos.set(to,oldP); talkInfos.set(idx,newP);
                    reorderLayout(oldP, newP);
                }
            }
            list.pop();
        }
        onMoveColumn(gridAuxi.getColIndex());
    }
    private void reorderRosterOnUi(final JsonModal list)
    {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                reorderRoster(list);
            }
        });
    }
    /**
     * With a dial number, each device is matched the same way as onCreateRemoteVideo: the part
     * after the last '_' (with '$' as '-') as a uid, or the whole device name. Missing users get a
     * new tile; each matched user gets its participantId and a "deviceId@suffix" number, and the
     * page layout is resent at the end.
     */
    private void updateRoster(JsonModal list)
    {
        if(list == null || list.length() == 0)return;
        if(number == null){
            reorderRosterOnUi(list);
            return;
        }
        for(int i=0, len=list.length(); i<len; i++)
        {
            list.ofModal(i);
            String id = list.optString("deviceName");//设备名称
            int idx = id.lastIndexOf('_');
            if(idx != -1){
                id = id.substring(idx+1).replace('$','-');
            }

            TalkInfo ti;
            if(idx == -1) {//camera name
                ti =  getRemoteTalkByName(id);
            } else {//camera uid
                ti =  getRemoteTalkByUid(id);
            }
            if(ti == null) {
                core.log.d("new roster user: " + id,Logger.LEVEL_INFO);
                String uid = talkInfos.get(0).uid; //本地用户UID
                String name = id;
                // The id was already shortened above, so the name and id are parsed again from the
                // full device name.
                if(idx != -1) {//从设备名称，解析用户名称和编号
                    id = list.optString("deviceName");
                    name = id.substring(0, idx); //以“_”前为名称
                    id = id.substring(idx+1).replace('$','-');
                }
                ti = addTalkUserOnUi(name,id,genSub(id,uid));
                if(ti == null) {
                    list.pop();//忽略空的用户
                    continue;
                }
            }
            ti.pid = list.optInt("participantId");
            ti.num = list.optString("deviceId") + "@" +
                    getRosterNumber(list.optString("deviceAlias"));
            core.log.d("roster [" + ti.pid + "] " + ti.name + " " + ti.num,Logger.LEVEL_INFO);
            list.pop();
        }
        onMoveColumn(gridAuxi.getColIndex());
    }

    /**
     * Resizes a full-screen video after 100 ms so it uses core's size and page offset from after
     * the orientation change.
     */
    private void updateFullTalk(final View view)
    {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                int pw = core.getWidth(), ph = core.getHeight();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw,ph);
                lp.leftMargin = gridAuxi.getPageOffset();
                view.setLayoutParams(lp);
            }
        },100);
    }
    /**
     * "0" means portrait and any other value landscape; the grid is relaid out, and any locked
     * full-screen video is resized as well.
     */
    private void updateDirection(String data)
    {
        gridAuxi.setPageLandscape(!"0".equals(data));
        gridAuxi.updateLayout();
        gridAuxi.updateClip();
        //有全屏视频，要同时改变方向
        if(gridAuxi.getLockGrid() != -1)
        {
            int grid = gridAuxi.getLockGrid();
            if(grid < talkInfos.size())
            {
                TalkInfo ti = talkInfos.get(grid);
                if(ti != null && !ti.audio && ti.cb instanceof View){
                    View view = (View) ti.cb;
                    updateFullTalk(view);//延时控制
                }
            }
        }
    }
    /**
     * Handles messages by target: "loaded" binds and starts the module, "direction" sends the
     * orientation command and relays out the grid, and the drawpad targets show or restore the
     * local video head.
     */
    public void onMessage(View view, String data, String target)
    {
        if(TextUtils.equals(target,"loaded")){
            rtcThird.bind(this);
            RtcUtil.startThird(main,rtcThird);
        }
        else if(TextUtils.equals(target,"back")){
            handleBack(true);
        }
        else if(TextUtils.equals(target,"select_user"))
        {
            inviteNewTalkOnNext(data);
        }
        else if(TextUtils.equals(target,"direction"))
        {
            if("0".equals(data))
                rtcThird.callAck("cmd","portrait");
            else if("1".equals(data))
                rtcThird.callAck("cmd","landscape");
            else
                rtcThird.callAck("cmd","reverse_landscape");
            updateDirection(data);
        }
        else if(TextUtils.equals(target,"close_drawpad"))
        {
            // Closing the drawpad restores the local video only when the local user is not
            // audio-only.
            if(!getLocalTalk().audio) {
                getLocalTalk().head(false,0.0f);
                onSwitchVideoTrack(0);
            }
        }
        else if(TextUtils.equals(target,"open_drawpad")){
            getLocalTalk().head(true,0.0f);
        }
    }
    //通话计时回调，每5次读取一次统计信息
    protected void onTalkTimerLoop(){
        // Runs on ticks where timeCount is a multiple of 5, including 0, and only while the helper
        // exists.
        if(timeCount % 5 == 0 && xylinkHelper != null)
            xylinkHelper.getStatisticInfo();
    }
}
