/*
 * Runs a VpnService that links a local tun interface to a gateway reached through a loopback port
 * supplied by the native bridge. onStartCommand passes the prepared connection data to startNC on
 * a worker thread. startNC tears down any previous session, copies the data into fields and starts
 * run as the tunnel thread. run is a state loop over two bits in mState: handshakeNG sets the
 * control bit through ifConfig after a framed JSON exchange, and openTun sets the tunnel bit after
 * building the interface. Once both bits are set, packets are pumped both ways with an 8-byte
 * header, and any pump error clears a bit so the loop reconnects. State changes go out as local
 * broadcasts and into the static tunnelStatus.
 */
package com.garvira.sportal.sdk.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.OsConstants;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPNetItemInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 隧道服务
 */
public class SPNCService extends VpnService implements Runnable {
    /*
     * =====================================================================================
     * 数据
     * =====================================================================================
     */
    // 隧道状态
    public static SPTunStatus tunnelStatus = new SPTunStatus();

    /**
     * Read by openTun when it passes configuration to the native bridge; openTun also turns it on
     * for one OEM check, and it is never reset to false in this class.
     */
    public static boolean DNS_GATEWAY = false;

    //
    private static final int STATE_SSL = 0x01;    // 控制通道已连接
    /**
     * Set by openTun once establish returns a descriptor; cleared when a tun read or write fails,
     * or when ifConfig receives a different tunnel IP.
     */
    private static final int STATE_TUN = 0x02;    // 隧道已建立
    /**
     * Both bits together mean the data pump may run; run tests (mState & STATE_RUN) == STATE_RUN,
     * so a single missing bit sends it back to the reconnect branch.
     */
    private static final int STATE_RUN = STATE_SSL | STATE_TUN;

    //
    private static SPLog mLog = SPLog.getLogp("[NC]");
    /**
     * Static, so the getters below and SPNCServiceManagement see the state without a service
     * instance; publishState is the only writer in this class.
     */
    private static AtomicInteger mTunState = new AtomicInteger(0);
    /**
     * Zero after a successful connect; other paths set the gateway errcode or the codes used by
     * the read and write paths.
     */
    private static AtomicInteger mErrorCode = new AtomicInteger(0);
    /**
     * Holds the tunnel thread started by startNC; stopNC swaps it to null and interrupts it, so a
     * later startNC starts a fresh thread.
     */
    private static AtomicReference<Thread> mThread = new AtomicReference<Thread>(null);
    /**
     * Last text shown by toastMsg, used to drop a repeat of the same message; run resets it to
     * empty at start.
     */
    private static AtomicReference<String> mToastText = new AtomicReference<>("");
    /**
     * Loop flag for run; stopNC clears it, startNC sets it, and onStartCommand ignores new starts
     * while it is true.
     */
    private static AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * 前台服务标志
     */
    public static Boolean enableForegroundService = false;

    // 控制数据
    public static final String START_SERVICE = "startnc";
    /**
     * The ncdata string is not read in this class; onStartCommand takes the data from
     * SPNCServiceManagement.mNCData.
     */
    public static final String NC_DATA = "ncdata";
    /**
     * Created on the first showToast call and reused after that, so new text replaces the old
     * toast instead of stacking.
     */
    private Toast mToast;

    /**
     * Filled by parseUserData and passed to the native bridge in openTun; its size also drives
     * sinopecAllocateSize.
     */
    private List<SPServiceInfo> mSvcList = new ArrayList<>();
    /**
     * When any entry is accepted by the builder, only these apps use the tunnel and the bypass
     * list is ignored.
     */
    private List<String> mAllowedPkgNames = new ArrayList<>() ;
    /**
     * Applied only when no allowed package was added, because a VpnService.Builder rejects mixing
     * allowed and disallowed applications.
     */
    private List<String> mBypassPkgNames = new ArrayList<>();

    /**
     * Copied from the start data; no method in this class reads it.
     */
    private List<String> mBypassIPs = new ArrayList<>();

    // 控制配置
    private String mUsername;
    /**
     * When true, handshakeNG tries SPVPNClient.sessionRenew on the 1028 error instead of stopping
     * the service.
     */
    private boolean mLoginRenew = false;
    /**
     * When false, toastMsg returns at once, so no connection messages are shown.
     */
    private boolean mToastMsg = true;
    /**
     * Zero or less means unlimited retries; otherwise run stops after this many iterations in a
     * row that end without both state bits set.
     */
    private int mMaxErrorTimes = 0;
    private String mVpnHost;
    private String mVpnIP;
    /**
     * Port of the remote gateway; it is sent in the handshake JSON and to the native bridge, while
     * the socket itself goes to the loopback proxy port.
     */
    private int mVpnPort;
    /**
     * Tunnel MTU handed to the builder; openTun may raise it to 1280 on some KitKat builds, and
     * the new value is kept for later rebuilds.
     */
    private int mMTU = 1400;
    /**
     * Initial ticket from the start data; handshakeNG replaces it only when a renewal returns a
     * 64-character ticket.
     */
    private byte[] mTicket;

    /**
     * Reset to false in openTun; no other code in this class reads or changes it.
     */
    private boolean mTunFixMSS = false;
    /**
     * Only when true does openTun kill other processes that hold network connections; nothing in
     * this class sets it.
     */
    private boolean mInetBlocking = false;
    // 控制通道
    private int mState;
    /**
     * 64 KiB buffer for gateway bytes that may end mid-frame; mSSLLen counts the valid bytes from
     * index 0.
     */
    private byte[] mSSLData;
    /**
     * Number of buffered bytes in mSSLData; ifConfig resets it to 0 for each new control
     * connection so stale partial frames are dropped.
     */
    private int mSSLLen;
    /**
     * Blocking during the handshake, then non-blocking once ifConfig accepts it, so
     * readRemoteGateway can poll it without stalling the loop.
     */
    private SocketChannel mSSLConn;
    /**
     * 16 KiB buffer; readLocalTun reads packets at offset 8 so the 8-byte frame header can be
     * written in front without copying.
     */
    private byte[] mTunData;
    // 隧道通道
    private ParcelFileDescriptor mTunFD;
    /**
     * Both streams share the descriptor in mTunFD; closeTun closes the descriptor and drops the
     * stream references.
     */
    private FileInputStream mTunIns;
    private FileOutputStream mTunOuts;
    // IF配置
    private SPNCIFConfigInfo mIFConfig;
    /**
     * Built once and reused by every openTun call as the builder's configure intent.
     */
    private PendingIntent mPendingIntent;
    /**
     * Only logged by checkDstTcp; nothing in this class sets it.
     */
    private boolean close = false;

    /**
     * 设置服务状态，便于停止服务时关闭运行标识
     * @param flag 运行标识
     */
    public static void setRunning(boolean flag) {
        // SPNCServiceManagement can call this to end the run loop on its next check without
        // touching the descriptors; stopNC does the full teardown.
        mRunning.set(flag);
    }

    /**
     * 获取隧道状态
     * @return 0:STOPED, 1:CONNECTING, 2:CONNECTED, 3:ERROR
     */
    public static int getTunState() {
        // Values follow the SPNCServiceManagement state constants that publishState receives.
        return mTunState.get();
    }

    /**
     * 获取隧道错误码
     * @return error code
     */
    public static int getErrorCode() {
        // Read together with the state, since publishState puts both into each broadcast.
        return mErrorCode.get();
    }

    /*
     * =====================================================================================
     * 生命周期
     * =====================================================================================
     */
    @Override
    public void onCreate() {
        // Foreground start happens here, before any start command, so the notification set through
        // setForegroundService must be in place before the service is created.
        mLog.d("SPNCService.onCreate");
        super.onCreate();
        // 启动前台服务
        startForegroundService();
    }

    /**
     * Only an intent whose action is START_SERVICE, arriving while mRunning is false and with data
     * present, starts a session; other calls just reach the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.d("SPNCService.onStartCommand flags=%d, startId=%d , current time = %s", flags, startId, SPVPNClient.getCurDeviceDate());

        // A null intent, as on a system restart of the service, or a call while running, does
        // nothing here.
        if (null != intent && !mRunning.get()) {
            try {
                // The start data is read from a static field rather than the intent, so the caller
                // must set it before starting the service.
                final SPNCDataInfo ncdata = SPNCServiceManagement.mNCData;
                if (START_SERVICE.equals(intent.getAction()) && null != ncdata) {
                    Thread runner = new Thread() {
                        @Override
                        public void run() {
                            startNC(ncdata);
                        }
                    };
                    // startNC is synchronized and may block on stopNC and teardown, so it runs on
                    // its own thread instead of the main thread.
                    runner.start();
                }
            } catch (Exception ex) {
                mLog.e("SPNCService.onStartCommand intent failed ");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * stopForegroundService returns early unless enableForegroundService is true; the tunnel
     * itself is not stopped here.
     */
    @Override
    public void onDestroy() {
        this.mLog.v("SPNCService.onDestory");
        super.onDestroy();
        // 停止前台服务
        stopForegroundService();
    }

    /**
     * 从列表中侧划移除时停止隧道服务
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The Exception is created only so the log shows a stack trace of the caller.
        this.mLog.d("SPNCService.onTaskRemoved() has been invoked !!!!!", new Exception());
        // Swiping the app away ends the tunnel, the thread and the service through stopNC.
        this.stopNC();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRevoke() {
        // Called by the system when VPN permission is taken away; stopNC closes the descriptors so
        // the interface is released.
        this.mLog.d("SPNCService.onRevoke() has been invoked !!!!!", new Exception());
        this.stopNC();
        super.onRevoke();
    }

    /**
     * 广播隧道服务状态
     */
    private synchronized void publishState(int state) {
        // Broadcasts only on change, so repeated CONNECTING calls from each loop pass send one
        // message; synchronized so the check, the set and the send are not interleaved.
        if (mTunState.get() != state) {
            mTunState.set(state);
            mLog.d("SPNCService.publishState %d (0:STOPED, 1:CONNECTING, 2:CONNECTED, 3:ERROR) , current time = %s", mTunState.get(),SPVPNClient.getCurDeviceDate());
            // The static tunnelStatus mirrors the state for callers that poll it instead of
            // listening for broadcasts.
            SPNCService.tunnelStatus.status = state;
            Bundle bb = new Bundle();
            bb.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", mTunState.get());
            bb.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", mErrorCode.get());
            // The tunnel IP is added only for CONNECTED, where ifConfig has already set mIFConfig.
            if (mTunState.get() == SPNCServiceManagement.STATE_CONNECTED) {
                bb.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP", mIFConfig.ipAddress());
                SPVPNTool.setLogFlush();
            }
            // Sent as a local broadcast, so only receivers in this app get it.
            SPIntentUtil.sendLocalBroadcast(this, "com.garvira.sportal.sdk.vpn.MSG_ACTION", bb);
        }
    }

    private void checkDstTcp(){
        mLog.d("SPNCService.checkDstTcp："+close);

        try{
            InetAddress dstAddr=InetAddress.getByName("172.22.30.239");

            int dstPort=5010;
            Socket socket=new Socket(dstAddr, dstPort);
            mLog.d("SPNCService.socket.isConnected();："+socket.isConnected());
            socket.close();
        }catch(UnknownHostException ex){
            ex.printStackTrace();
            mLog.d("SPNCService.checkDstTcp UnknownHostException ："+ex.toString());

        }catch(IOException ex){
            ex.printStackTrace();
            mLog.d("SPNCService.checkDstTcp IOException ："+ex.toString());
        }
        mLog.d("SPNCService.checkDstTcp end ："+close);

    }

    /**
     * Wraps the socket stream in an auto-flushing PrintWriter and writes the message plus a line
     * separator; any exception is logged and gives false.
     */
    public Boolean Send(Socket socket,String message){
        try
        {
            //和流相关联,用于发送数据
            PrintWriter pw=new PrintWriter(socket.getOutputStream(),true);
            //发送一段字符串到输出流
            pw.println(message);
            return true;
        }
        catch(Exception ex)
        {
            mLog.d("SPNCService.Send Exception："+ex.toString());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 解析用户数据
     * @param uinfo 用户信息
     */
    private void parseUserData(SPNCDataInfo uinfo) {
        // Copies every setting from the start data before the tunnel thread starts, so run and
        // handshakeNG read only fields, never the data object.
        this.mLoginRenew = uinfo.autoLogin;
        this.mToastMsg = uinfo.toastMsg;
        //
        this.mTicket = uinfo.ticket;
        this.mUsername = uinfo.username;
        //
        this.mVpnHost = uinfo.vpn_host;
        // Resolved once here, so a later DNS change for the host is not seen until the next
        // startNC.
        this.mVpnIP = SPIPUtil.nameToIP(uinfo.vpn_host);
        this.mVpnPort = uinfo.vpn_port;
        // 服务列表
        this.mSvcList.clear();
        // Each list is cleared before adding, so data from a previous session never mixes with the
        // new one.
        this.mSvcList.addAll(uinfo.svcList);
        // 允许应用列表
        this.mAllowedPkgNames.clear();
        this.mAllowedPkgNames.addAll(uinfo.allowedPkgNames);
        // 绕过应用列表
        this.mBypassPkgNames.clear();
        this.mBypassPkgNames.addAll(uinfo.bypassPkgNames);
        // 绕过IP列表
        this.mBypassIPs.clear();
        this.mBypassIPs.addAll(uinfo.bypassIPs);
        // 错误重试次数
        mMaxErrorTimes = uinfo.errorTimes;
    }

    /*
     * =====================================================================================
     * 主流程
     * =====================================================================================
     */
    /**
     * 重新启动隧道服务
     * @param uinfo 用户信息
     */
    private synchronized void startNC(SPNCDataInfo uinfo) {
        // Synchronized so two start commands cannot interleave teardown and thread start.
        this.mLog.v("SPNCService.startNC ");
        // 停止服务
        this.stopNC();
        // 标识用户信息已加载
        mRunning.set(true);
        // 加载用户信息
        this.parseUserData(uinfo);
        // 启动隧道线程
        if (mThread.get() == null) {
            // stopNC above has just set mThread to null, so this check passes whenever stopNC ran
            // to its end.
            Thread vpnThread = new Thread(this);
            mThread.set(vpnThread);
            vpnThread.start();
        }
    }

    /**
     * 停止隧道服务
     */
    private void stopNC() {
        this.mLog.v("SPNCService.stopNC");
        //
        this.stopKeepAlive();
        // Only a session that was running gets its state and channels reset; stopKeepAlive, the
        // interrupt and the STOPED broadcast run in every case.
        if (mRunning.get()) {
            mRunning.set(false);
            mState = 0x00;
            closeRemote();
            closeTun();
        }
        // getAndSet makes sure only one caller gets the thread to interrupt when two stops race.
        if (mThread.get() != null) {
            Thread tt = mThread.getAndSet(null);
            tt.interrupt();
        }

        // The service stops itself as well as the tunnel, so a new session needs a new start
        // command.
        this.stopSelf();
        // The STOPED broadcast is sent before tunnelStatus is cleared, so listeners can still read
        // the old values while handling it.
        publishState(SPNCServiceManagement.STATE_STOPED);
        SPNCService.tunnelStatus.clear();
    }

    /**
     * 显示信息提示
     * @param msg 显示信息
     */
    private void toastMsg(final String msg) {
        // Messages are dropped when toasts are disabled, when the text is empty, for one OEM build
        // and when the text equals the last one shown.
        if (!mToastMsg) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (SPOEM.isOEM_lx_taizhou()) {
            return;
        }
        // Stops the connecting message from reappearing on every retry; a different message resets
        // the match.
        if (msg.equals(mToastText.get())) {
            return;
        }
        // Toast must be shown on the main thread, so the message is posted there from the tunnel
        // thread.
        mToastText.set(msg);
        // 输出提示
        SPIntentUtil.runOnMainThread(new Runnable() {
            public void run() {
                showToast(msg);
            }
        }, 0);
    }

    /**
     * Tunnel thread body: each pass either pumps data or makes one connect step, until mRunning
     * goes false through stopNC, setRunning or the retry limit.
     */
    @Override
    public void run() {
        mState = 0x00;
        mErrorCode.set(0);
        // Buffers are allocated per run so a restarted thread never sees bytes from the previous
        // session.
        mSSLData = new byte[64*1024];
        mTunData = new byte[16*1024];
        mToastText.set("");
        boolean en_vpn_msg=SPApplication.isLocale_En();
        // Time of the last failed connect step, or 0 after success; it drives the 3-second
        // back-off.
        long touch = 0;
        // Counts loop passes in a row that end without both bits set; reset to 0 only when the
        // tunnel is fully up.
        int cc = 0;

        // Resets the published state so the first CONNECTING below is a change and is broadcast.
        publishState(SPNCServiceManagement.STATE_STOPED);
        while (mRunning.get()) {
            // Data path: runs only while both the control channel and the tun interface are up.
            if ((mState & STATE_RUN) == STATE_RUN) {
                // 远程无数据时再读取本地隧道
                if(readRemoteGateway()==0 && readLocalTun()==0){
                    // The tun is read only when the gateway returned 0; the sleep happens only
                    // when both returned 0, since a -1 result has already cleared a bit and the
                    // next pass reconnects.
                    SPSystemUtil.sleepEx(1, 0);
                }
            } else {
                if (mRunning.get()) {
                    publishState(SPNCServiceManagement.STATE_CONNECTING);
                    // 当前连接步骤
                    int step = 0xFF;
                    // 3秒延迟重新连接，防止反复连接
                    if (System.currentTimeMillis() - touch < 3000) {
                        // Example: a handshake fails at time T, so touch is T; the next pass at
                        // T+50 ms sees a gap under 3000 and sleeps 3 s before retrying.
                        SPSystemUtil.sleepEx(3000);
                    }
                    // Checked again because stopNC may run during the sleep.
                    if (!mRunning.get()) {
                        continue;
                    }
                    // Only one step is tried per pass: the handshake first, and the tun on a later
                    // pass once the control bit is set.
                    this.mLog.v("SecVpnService.state = 0x%04X", mState);
                    if ((mState & STATE_SSL) == 0) {
                        // 断线重连时按配置关闭隧道
                        if(isDownNcTunnel){
                            this.closeTun();
                        }

                        if(!en_vpn_msg){
                            toastMsg("正在连接VPN服务器");
                        }else{
                            toastMsg("connecting vpn server...");
                        }
                        // step records which bit this pass tried, so the touch line below can tell
                        // whether the attempt worked.
                        step = STATE_SSL;
                        // On success ifConfig sets STATE_SSL; on failure the bit stays clear and
                        // handshakeNG may also call stopNC, which ends the loop.
                        handshakeNG();
                    } else if ((mState & STATE_TUN) == 0) {
                        // Reached only after a handshake succeeded, or when ifConfig cleared the
                        // tunnel bit because the IP changed.
                        step = STATE_TUN;
                        openTun();
                    }
                    // Both bits are set only on the pass that finishes the last missing step, so
                    // CONNECTED is published then.
                    if ((mState & STATE_RUN) == STATE_RUN) {
                        mErrorCode.set(0);
                        publishState(SPNCServiceManagement.STATE_CONNECTED);
                        // 启动保活
                        this.startKeepAlive();
                        if(!en_vpn_msg){
                            toastMsg("连接VPN服务器成功");
                        }else{
                            toastMsg("vpn connect success");
                        }
                    }
                    // Example: openTun fails so (mState & STATE_TUN) is 0 and touch becomes now;
                    // if it succeeds, touch becomes 0 and the next step does not wait.
                    touch = (mState & step) == 0 ? System.currentTimeMillis() : 0;
                    if ((mState & STATE_RUN) == STATE_RUN) {
                        // A successful handshake that still lacks the tun counts as one pass; with
                        // mMaxErrorTimes 3, three failed handshakes in a row give cc 3 and stop
                        // the loop.
                        cc = 0;
                    } else {
                        cc++;
                    }
                    this.mLog.d("errorTimes=%d, mMaxErrorTimes=%d", cc, mMaxErrorTimes);
                    SPVPNTool.setLogFlush();
                    // Only a positive limit stops the loop; mRunning set to false makes the while
                    // exit and the teardown below run.
                    if (mMaxErrorTimes > 0 && cc >= mMaxErrorTimes ) {
                        if(!en_vpn_msg){
                            toastMsg("连接VPN失败：错误超过重试次数");
                        }else{
                            toastMsg("vpn connect failed: more than max retry");
                        }
                        this.mLog.d("reconnect nc failed, more than max retry " + mMaxErrorTimes);
                        publishState(SPNCServiceManagement.STATE_ERROR);
                        mRunning.set(false);
                        // 等待500 ms
                        SPSystemUtil.sleepEx(500);
                    }
                }
            }
        }
        // 停止服务
        this.closeRemote();
        // Also closed inside stopNC; both close helpers do nothing when their handle is already
        // null.
        this.closeTun();
        // stopNC publishes STOPED, so after an ERROR broadcast listeners also receive STOPED once
        // the loop exits.
        this.stopNC();
        if(!en_vpn_msg){
            toastMsg("nc连接退出");
        }else{
            toastMsg("nc connect exit");
        }
        this.mLog.d("nc service exit");
    }

    /**
     * 握手
     */
    private void handshakeNG() {
        // Opens a loopback connection to the native proxy, sends one framed request, reads one
        // framed response and keeps the connection only when errcode is 0.
        this.mLog.d("SecVpnService.handshakeNG");
        // 本地网络是否可用
        if (!SPNetUtil.isNetworkAvailable(this)) {
            // Returns without touching mState, so run counts this as a failed step and retries
            // after the delay.
            this.mLog.d("SecVpnService.handshakeNG failed: network is invalidate");
            return;
        }
        GatewayRsp rsp = null;
        try {
            //
            JSONObject reqjs = new JSONObject();
            // NC
            SPJSONUtil.put(reqjs, "vpn_host", this.mVpnHost);
            // The port is written as a string, while the native bridge receives it as an int.
            SPJSONUtil.putStr(reqjs, "vpn_port", this.mVpnPort);
            SPJSONUtil.put(reqjs, "utun_ip", mIFConfig != null ? mIFConfig.ipAddress():"");

            // System DNS servers are joined with ";" into a single string.
            SPJSONUtil.put(reqjs, "system_dns", SPStringUtil.join(";", SPIPUtil.getSystemDnsList()));
            // SSLE 连接
            int vpnPort = SPLibBridge.getProxyPort();
            InetSocketAddress addr = new InetSocketAddress("127.0.0.1", vpnPort);
            mSSLConn = SocketChannel.open(addr);
            // Blocking mode is needed for the stream reads below; ifConfig switches to
            // non-blocking only after success.
            mSSLConn.configureBlocking(true);
            ByteBuffer bb;
            // 中石化放大内存 ，确保可以通过
            if(SPOEM.isOEM_Sinopec()){
                // The same buffer holds both request and response, so its size caps the largest
                // handshake response that can be accepted.
                try{
                    int allocate_size=sinopecAllocateSize();
                    bb = ByteBuffer.allocate(allocate_size);
                }catch(Exception e) {
                    // 如果抛出异常 ，放大到大内存
                    bb = ByteBuffer.allocate(960*1024);
                }
            }else {
                // 60 KiB: a response longer than 61440 bytes is rejected by the length check
                // below.
                bb = ByteBuffer.allocate(60 * 1024);
            }
            // Request frame: the four ASCII bytes PTUN, a 4-byte big-endian JSON length, then the
            // JSON bytes.
            bb.put("PTUN".getBytes());
            byte[] dd = reqjs.toString().getBytes();
            // A request larger than the buffer throws BufferOverflowException, which the catch
            // below turns into stopNC.
            bb.putInt(dd.length);
            bb.put(dd);
            // Only the filled part up to position is written, not the whole backing array.
            mSSLConn.socket().getOutputStream().write(bb.array(), 0, bb.position());
            mSSLConn.socket().getOutputStream().flush();
            // clear rewinds position to 0 so getInt below reads the response length from the start
            // of the array.
            bb.clear();

            // A single read must return all 4 length bytes; a shorter read is treated as a
            // failure.
            if (4 != mSSLConn.socket().getInputStream().read(bb.array(), 0, 4)) {
                throw new Exception("handshakeNG() SSL-End read rsp-len error");
            }
            // Big-endian, matching the putInt used for the request.
            int lenrsp = bb.getInt();
            bb.clear();

            // Negative lengths and lengths larger than the buffer are rejected before reading, so
            // the loop below never writes past the array.
            if(lenrsp < 0 || bb.array().length < lenrsp){
                PLog.e("cur buffer.array=%d , handshake data len = %d",bb.array().length  ,lenrsp);
                if(SPOEM.isOEM_Sinopec()) {
                    PLog.e("handshakeNG() SSL-End failed: the buffer exceeds the limit");
                }
                throw new Exception("handshakeNG() SSL-End invalid rsp-len " + lenrsp);
            }

            // Reads until exactly lenrsp bytes arrive, since one stream read may return only part
            // of the body; a read of 0 or less means the stream ended early.
            int lenrd = 0, cc;
            while (lenrd < lenrsp) {
                cc = mSSLConn.socket().getInputStream().read(bb.array(), lenrd, lenrsp - lenrd);
                if (cc <= 0) {
                    throw new Exception("handshakeNG() SSL-End read response error");
                }
                lenrd += cc;
            }

            // 解析 NC返回信息
            rsp = GatewayBrokerSAC.parseNCBrokerRsp(bb.array(), 0, lenrsp);
            // Only this path returns without closeRemote, leaving mSSLConn open for the data pump.
            if (rsp.errcode == 0) {
                // ifConfig sets STATE_SSL, switches the channel to non-blocking and may clear
                // STATE_TUN when the tunnel IP changed.
                SPNCIFConfigInfo ifinfo = (SPNCIFConfigInfo) rsp.getData();
                ifConfig(ifinfo);
                // 保持控制通道
                return;
            }else if(1028 == (rsp.errcode & 0xFFFF)){
                //ticket 超時
                PLog.v("handshakeNG 404 renew " + this.mLoginRenew);
                // Example: errcode 0x02000404 has low 16 bits 0x404, which is 1028, so it reaches
                // this branch.
                if(this.mLoginRenew){
                    // The control channel is still closed at the end of this method, so a renewed
                    // session is used on the next handshake pass.
                    rsp = SPVPNClient.sessionRenew();
                    mErrorCode.set(rsp.errcode);
                    // 登录失败，通知主UI
                    if (rsp.errcode != 0) {
                        this.mLog.i("renew failed [0x%08X]%s", rsp.errcode, rsp.errmsg);
                        // This code logs out instead of stopping here; the three codes below leave
                        // the loop to retry; any other failure publishes ERROR and stops the
                        // service.
                        if (rsp.errcode == 0x02000404)  { // 中断：VPN端被强制下线
                            SPVPNClient.logout();
                            return;
                        } else if( rsp.errcode==0x0FFFFFFF
                                || rsp.errcode==0x0200041F
                                || rsp.errcode==0x02000402 ){//用户信息验证失败或连接异常
                            //nothing
                        }else {
                            publishState(SPNCServiceManagement.STATE_ERROR);
                            stopNC();
                        }
                    } else if (rsp.json != null){
                        // Only the first 8 characters are logged; a ticket of any length other
                        // than 64 is not stored.
                        String ticket=rsp.json.optString("ticket", ""); // 续期成功
                        this.mLog.i("renew succeeded ticket=%s", ticket.substring(0, Math.min(ticket.length(), 8)));
                        if(ticket.length()==64) {
                            this.mTicket = SPStringUtil.ticketToBytes(ticket);
                        }
                    }
                }else{
                    // Without auto renewal the failure is final: the error code is kept and stopNC
                    // ends the loop.
                    mErrorCode.set(rsp.errcode);
                    if(!SPApplication.isLocale_En()){
                        toastMsg("连接VPN失败：用户已下线");
                    }else{
                        toastMsg("connect vpn failed: user is logout");
                    }

                    stopNC();
                }
            }
        } catch (Exception e) {
            // Any I/O or parse failure, including the length errors thrown above, stops the whole
            // service rather than retrying.
            this.mLog.i("handshakeNG()  exception :" + e);
            this.stopNC();
        }
        // 关闭控制通道
        this.closeRemote();
    }

    /**
     * 应用隧道接口配置
     */
    private void ifConfig(SPNCIFConfigInfo ifinfo) throws Exception {
        // Marks the control channel up; the data pump starts only once STATE_TUN is also set.
        mState |= STATE_SSL;
        // Drops any partial frame left from a previous connection so readRemoteGateway parses from
        // a clean start.
        mSSLLen = 0;
        // 设置NIO
        mSSLConn.configureBlocking(false);
        // The first connect, or a changed IP, clears the tunnel bit so run rebuilds the interface
        // with the new address; the same IP keeps the current tun.
        if (mIFConfig == null || !mIFConfig.ipAddress().equals(ifinfo.ipAddress())) {
            mState &= ~STATE_TUN;
        }
        // Stored before tunnelStatus is updated, so publishState can read the IP once CONNECTED is
        // sent.
        mIFConfig = ifinfo;
        SPNCService.tunnelStatus.ipv4 = SPStringUtil.opt(ifinfo.ipv4);
        SPNCService.tunnelStatus.ipv6 = SPStringUtil.opt(ifinfo.ipv6);
        this.mLog.v("SecVpnService.ifConfig ip=%s", ifinfo.ipAddress());
    }

    /**
     * 打开隧道
     */
    private void openTun() {
        // Builds and establishes the tun from mIFConfig, then passes the same settings to the
        // native bridge; any failure leaves STATE_TUN clear so run retries.
        this.mLog.d("SecVpnService.openTun");
        try {
            // 解析所有网络客户端
            List<SPNetItemInfo> connLst = SPNetItemInfo.loadNetConnList(this, false);

            // Any old interface is closed before the new one is established.
            closeTun();
            List<String> extLst = new ArrayList<String>();
            List<String> routeLst = new ArrayList<String>();

            // Reset to false here; no code in this class reads it.
            mTunFixMSS = false;

            // 创建隧道服务
            this.mLog.d("ipAddress: " + this.mIFConfig.ipAddress());
            this.mLog.d("MTU: " + mMTU);
            Builder builder = new Builder();
            // With only one address family configured, allowFamily lets traffic of the other
            // family go outside the tunnel instead of being blocked.
            if(android.os.Build.VERSION.SDK_INT>=21) {
                if(TextUtils.isEmpty(mIFConfig.ipv6) && !TextUtils.isEmpty(mIFConfig.ipv4)){
                    // 设置仅IPV4
                    this.setAllowFamily(builder, OsConstants.AF_INET6);
                }else if(TextUtils.isEmpty(mIFConfig.ipv4) && !TextUtils.isEmpty(mIFConfig.ipv6)){
                    // 设置仅IPV6
                    this.setAllowFamily(builder, OsConstants.AF_INET);
                }
            }

            // A null list tells the system the VPN uses the default network.
            if (android.os.Build.VERSION.SDK_INT >= 23){
                builder.setUnderlyingNetworks(null);
            }

            String build = android.os.Build.VERSION.RELEASE;
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT &&
                    !(build.startsWith("4.4.3") || build.startsWith("4.4.4") || build.startsWith("4.4.5") || build.startsWith("4.4.6"))
                    && mMTU < 1280) {
                // KitKat 4.4.X releases earlier than 4.4.3 have a bug where the MTU can not be set below 1280
                this.mLog.d("SecVpnService.openTun, Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mMTU);
                mMTU = 1280;
            }
            // Set after the KitKat check so the raised value is the one applied.
            builder.setMtu(mMTU);

            List<String> dnsLst = new ArrayList<>() ;
            // 加载IP地址 V4
            if (!TextUtils.isEmpty(mIFConfig.ipv4)) {
                // Host routes: a /32 for IPv4 and a /128 for IPv6; reachable networks come from
                // the route lists added below.
                builder.addAddress(mIFConfig.ipv4, 32);
                // Routes and DNS are gathered only for families that have an address, so a v4-only
                // config adds no v6 routes.
                routeLst.addAll(mIFConfig.routeInclude4);
                dnsLst.addAll(mIFConfig.dns4);
            }
            if (!TextUtils.isEmpty(mIFConfig.ipv6)) {
                builder.addAddress(mIFConfig.ipv6, 128);
                routeLst.addAll(mIFConfig.routeInclude6);
                dnsLst.addAll(mIFConfig.dns6);
            }

            // 打印系统DNS
            Iterable<String> addrL = SPIPUtil.getSystemDnsList();
            // Logged only; the tunnel DNS servers come from mIFConfig.
            for (String aa : addrL) {
                this.mLog.v("System dns: " + aa);
            }

            // 添加路由规则
            for (String route : routeLst) {
                // Each route is added on its own, so one bad entry is logged and skipped without
                // failing the tunnel.
                addRoute(builder, route);
            }
            for (String dns : dnsLst) {
                // 添加DNS
                addDnsServer(builder, dns);
            }

            //afe-allow
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // An allow list takes priority; the bypass list is applied only when no allowed
                // package was accepted.
                if (!setAllowedPackageNames(builder)) {
                    this.setBypassPackageNames(builder);
                }
                // Non-blocking tun reads let readLocalTun return when no packet is waiting, so the
                // loop can also poll the gateway.
                this.setNonBlocking(builder);
            }

            builder.setSession("VPN");

            if (mPendingIntent == null) {
                Intent configIntent = new Intent();
                configIntent.setClassName(getBaseContext().getPackageName(), "SPNCConfigActivity");
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Android 12 and later require a mutability flag on PendingIntent, hence
                // FLAG_IMMUTABLE there.
                if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S){
                    mPendingIntent = PendingIntent.getActivity(this, 0, configIntent , PendingIntent.FLAG_IMMUTABLE);
                }else{
                    mPendingIntent = PendingIntent.getActivity(this, 0, configIntent , 0);
                }
            }
            builder.setConfigureIntent(mPendingIntent);

            // establish returns null when the app is no longer prepared for VPN use, which leads
            // to the error branch below.
            mTunFD = builder.establish();
            if (mTunFD != null) {  // VPN环境创建成功
                this.mLog.i("Build VpnService succeeded");
                // Both streams wrap the same descriptor; closing mTunFD in closeTun ends both.
                mTunIns = new FileInputStream(mTunFD.getFileDescriptor());
                mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());
                // Set only after the streams exist, so the data pump never runs on a null stream
                // from this path.
                mState |= STATE_TUN;
                if(SPOEM.isOEM_jygx()){
                    DNS_GATEWAY = true;
                }
                // extLst is never filled in this method, so an empty list is passed.
                SPLibBridge.setNCConfig(mVpnHost, mVpnPort, mIFConfig.ipv4, mIFConfig.ipv6,DNS_GATEWAY, mSvcList, dnsLst, extLst);
                mErrorCode.set(0);
                // Cleared first so the DNS and route lists hold only this session's entries rather
                // than adding to older ones.
                SPNCService.tunnelStatus.clear();
                SPNCService.tunnelStatus.vpn_host = mVpnHost;
                SPNCService.tunnelStatus.vpn_port = mVpnPort;
                SPNCService.tunnelStatus.ipv4 = SPStringUtil.opt(mIFConfig.ipv4);
                SPNCService.tunnelStatus.ipv6 = SPStringUtil.opt(mIFConfig.ipv6);
                SPNCService.tunnelStatus.mtu = mMTU;
                SPNCService.tunnelStatus.ctime = System.currentTimeMillis();
                SPNCService.tunnelStatus.dns.addAll(dnsLst);
                SPNCService.tunnelStatus.routes.addAll(routeLst);
                SPNCService.tunnelStatus.routeAuto = mIFConfig.routeAuto;
            } else {
                // STATE_TUN stays clear, so run counts a failed step and retries after the
                // 3-second delay.
                mErrorCode.set(SPNCServiceManagement.ERR_NC_TUN);
                toastMsg("启动NC失败");
                this.mLog.i("Build VpnService failed");
            }
            // Kills every listed process that is neither this process nor this package.
            if (mInetBlocking) {
                // 断网攻击配置
                int pid = android.os.Process.myPid();
                String pkgName = getPackageName();
                for (SPNetItemInfo info : connLst) {
                    if (info.pid != pid && !pkgName.equals(info.pkgname)) {
                        SPSystemUtil.killProcess(this, info.pid, info.pkgname);
                    }
                }
            }
        } catch (Exception e) {
            mErrorCode.set(SPNCServiceManagement.ERR_NC_TUN);
            toastMsg("启动NC失败");
            this.mLog.d("openTun Exception " + e.toString());
            this.closeTun();
        }
    }

    /**
     * add route
     *
     * @param builder Builder
     * @param address route info
     */
    private void addRoute(Builder builder, String address) {
        this.mLog.v("Adding route " + address);
        try {
            // Expects "address/prefix", for example "x/24" gives address x and prefix 24; an entry
            // without "/" throws and is only logged.
            String[] ipaddr = address.split("/", 2);
            builder.addRoute(ipaddr[0], Integer.parseInt(ipaddr[1]));
        } catch (Exception exception) {
            this.mLog.i("Add route " + address + " failed ", exception);
        }
    }

    /**
     * 添加DNS
     *
     * @param builder Builder
     * @param dns     IP address
     */
    private void addDnsServer(Builder builder, String dns) {
        this.mLog.v("Adding DNS server: " + dns);
        try {
            // Errors are logged and the address skipped, so a bad DNS entry does not abort
            // openTun.
            builder.addDnsServer(dns);
        } catch (Exception e) {
            this.mLog.i("Add DNS server: " + dns + " failed", e);
        }
    }

    /**
     * 设置隧道支持的程协议类型
     *
     * @param builder Builder
     * @param family  IP类型
     */
    private void setAllowFamily(Builder builder, int family) {
        try {
            this.mLog.v("setAllowFamily " + family);
            // Exceptions from the builder are logged and ignored, so the tunnel is still built
            // without this setting.
            builder.allowFamily(family);
        } catch (Exception e) {
            this.mLog.i("setAllowFamily " + family + " failed", e);
        }
    }

    /**
     * 设置隧道为非阻塞模式. API 21+ only
     *
     * @param builder Builder
     */
    @SuppressLint("NewApi")
    private void setNonBlocking(Builder builder) {
        // Reached only on API 21 and later, where openTun guards the call.
        builder.setBlocking(false);
    }

    /**
     * 设置绕过隧道的应用
     *
     * @param builder Builder
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setBypassPackageNames(Builder builder) {
        // Returns whether any package was added; entries the builder rejects are skipped silently.
        boolean add = false;
        if (this.mBypassPkgNames != null && this.mBypassPkgNames.size() > 0) {
            for (String pkgName : this.mBypassPkgNames) {
                try {
                    builder.addDisallowedApplication(pkgName);
                    add = true;
                } catch (Exception ex) {
                }
            }
        }
        return add;
    }

    /**
     * 设置允许 (LOLIPOP 及以上版本)
     *
     * @param builder Builder
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setAllowedPackageNames(Builder builder) {
        // The return value tells openTun whether to skip the bypass list; false when the list is
        // empty or every entry was rejected.
        boolean add = false;
        if (this.mAllowedPkgNames != null && this.mAllowedPkgNames.size() > 0) {
            for (String pkgName : this.mAllowedPkgNames) {
                try {
                    builder.addAllowedApplication(pkgName);
                    add = true;
                } catch (Exception ex) {
                }
            }
        }
        return add;
    }

    /**
     * 关闭隧道
     */
    private void closeTun() {
        // Safe to call repeatedly: a null descriptor is skipped and close errors are ignored.
        if (mTunFD != null) {
            try {
                this.mLog.i("closeTun");
                mTunFD.close();
            } catch (Exception e) {
            }
            mTunFD = null;
        }
        // Streams are dropped even when no descriptor was open, so a later read throws and clears
        // STATE_TUN.
        mTunIns = null;
        mTunOuts = null;
        // Clearing tunnelStatus here means each tun teardown also resets the shared status,
        // including on reconnect.
        tunnelStatus.clear();
    }

    /**
     * 关闭控制通道
     */
    private void closeRemote() {
        this.mLog.i("closeRemote");
        // Safe when already closed; it runs after every failed handshake and on stop.
        if (mSSLConn != null) {
            try {
                mSSLConn.close();
            } catch (Exception e) {
            }
            mSSLConn = null;
        }
    }

    /**
     * Reading from local tun, write into the gateway
     * 从本地隧道读取数据，写入到网关。
     */
    private int readLocalTun() {
        // Drains every waiting packet in one call and returns the bytes forwarded, 0 when none was
        // waiting, or -1 after clearing a state bit.
        int rLen = 0;      // 已读取总字节数
        try {
            while (true) {
                // Reads at offset 8 and at most 16*1024 - 8 bytes, so packet and header fit the 16
                // KiB buffer.
                int len = mTunIns.read(mTunData,8,16*1024 - 8);
                if (len > 0) {
                    rLen += len;
                    // The IP header is parsed only for the log line that follows.
                    SPIPUtil.IPHeader ipHeader = SPIPUtil.IPHeader.parse(mTunData, 8);
                    this.mLog.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  readLocalTun flow dst ip = " + ipHeader.dst_ip);
                    // 写入到网关
                    ByteBuffer bb = ByteBuffer.wrap(mTunData);
                    // Frame header: the packet length plus 4, then a zero int; for a 60-byte
                    // packet the first int is 64 and 68 bytes are sent.
                    bb.position(0);
                    bb.putInt(len + 4);
                    bb.putInt(0);
                    bb.position(0);
                    // The limit ends the frame right after the packet so stale bytes beyond it are
                    // not sent.
                    bb.limit(len + 8);
                    try {
                        // Write on the non-blocking channel; a failure marks the control channel
                        // down so run reconnects.
                        mSSLConn.write(bb);
                        tunnelStatus.bytesUp.addAndGet(len + 8);
                    } catch (Exception e) {
                        this.mLog.d("SSL write exception");
                        mState &= ~STATE_SSL;
                        mErrorCode.set(251789313);
                        return -1;
                    }
                } else if (rLen >= 0) {
                    return rLen;
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            this.mLog.v("readLocal exception: " + ex);
        }
        // Reached only through an exception, such as a closed or null stream; clearing STATE_TUN
        // makes run rebuild the tun.
        mState &= ~STATE_TUN;
        mErrorCode.set(251789315);
        return -1;
    }

    /**
     * Reading from gateway, write into mTunOuts.
     * 从网关读取数据，写入到本地隧道。
     */
    private int readRemoteGateway() {
        try {
            // The view starts at mSSLLen, so new bytes are appended after any partial frame from
            // earlier reads.
            ByteBuffer bb = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length - mSSLLen);
            // Non-blocking read: 0 means nothing arrived, -1 means the stream ended.
            int rLen = mSSLConn.read(bb);
            if (rLen > 0) {
                // Whole frames are then cut from the start of mSSLData while at least one 8-byte
                // header is buffered.
                this.mSSLLen += rLen;

                while (mRunning.get() && this.mSSLLen >= 8) {
                    bb.position(0);
                    // The first int is payload length plus 4, matching readLocalTun; bytes 4 to 7
                    // are skipped.
                    int len = bb.getInt() - 4;
                    // A length that could never fit the 64 KiB buffer is treated as a broken
                    // stream and the control channel is dropped.
                    if (len < 0 || len > mSSLData.length - 8) {
                        this.mLog.d("runReadRemote, mRLen=%d, len=%d", this.mSSLLen, len);
                        this.mLog.d("SSL read error");
                        mState &= ~STATE_SSL;
                        return -1;
                    } else if (len <= this.mSSLLen - 8) {
                        // The frame is complete only when header plus payload are buffered;
                        // otherwise the loop breaks and waits for more bytes.
                        try {
                            // Example: mSSLLen is 100 and the first int is 64, so len is 60 and
                            // bytes 8 to 67 go to the tun.
                            mTunOuts.write(mSSLData, 8, len);
                            tunnelStatus.bytesDown.addAndGet(len + 8);
                        } catch (Exception e) {
                            PLog.v("mTunOuts "+e.getMessage());
                            mState &= ~STATE_TUN;
                            mErrorCode.set(251789315);
                            return -1;
                        }
                        // Position after the frame and limit at the buffered end, so compact moves
                        // the remaining bytes to index 0; in the example 32 bytes move and mSSLLen
                        // becomes 32.
                        bb.position(8 + len);
                        bb.limit(this.mSSLLen);
                        bb.compact();
                        this.mSSLLen -= 8 + len;
                        continue;
                    }
                    // Reached when the next frame is still incomplete; its bytes stay buffered for
                    // the next call.
                    break;
                }
                return rLen;
            } else if (rLen == 0) {
                // Zero lets run go on to read the tun and, if that is also idle, sleep for a
                // moment.
                return 0;
            } else {
                // A negative count means the peer closed the stream, so the control channel is
                // marked down.
                this.mLog.d("SSL read error count=%d", rLen);
                mState &= ~STATE_SSL;
                mErrorCode.set(251789313);
                return -1;
            }
        } catch (Exception ex) {
            this.mLog.v("read remote exception:" + ex);
            // Exceptions, including a null channel, mark the control channel down so run
            // reconnects.
            mState &= ~STATE_SSL;
            mErrorCode.set(251789313);
        }
        return -1;
    }

    /**
     * 显示toast
     *
     * @param str toast message
     */
    public void showToast(String str) {
        // The first toast is created short; later messages reuse it with a long duration.
        if (mToast == null) {
            mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(str);
            mToast.setDuration(Toast.LENGTH_LONG);
        }
        // Must run on the main thread; toastMsg posts it there.
        mToast.show();
    }

    /**
     * 是否断开NC隧道
     */
    private static Boolean isDownNcTunnel=true;

    /*
     * =====================================================================================
     * 通知机制
     * =====================================================================================
     */
    public static int notificationId=0;
    /**
     * Used instead of the built-in notification only when notificationId is nonzero and this is
     * not null.
     */
    public static Notification notification=null;

    /**
     * 启动前台服务，服务销毁时需调用stopForeground(true)
     */
    private void startForegroundService() {
        // Foreground mode is off unless enableForegroundService was set before the service was
        // created.
        if (!SPNCService.enableForegroundService) {
            return;
        }
        // 已指定通知时使用外部通知，否则使用自带通知
        if (notificationId!=0&&notification!=null) {
            mLog.d("startForegroundService by input params");
            startForeground(notificationId, notification);
        } else {
            mLog.d("startForegroundService...");
            // Built-in notification; tapping it opens the system VPN settings.
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); // 获取Builder

            Intent nfIntent = new Intent(Settings.ACTION_VPN_SETTINGS); // 创建Intent对象
            nfIntent.setPackage(this.getApplicationContext().getPackageName());
            // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is used there and
            // 0 before.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)) // 设置PendingIntent
                    .setContentTitle("虚拟网卡服务") // 设置标题
                    .setContentText("已开启") // 设置内容
                    .setSmallIcon(android.R.drawable.ic_notification_overlay);
            // From API 26 a notification needs a channel, so one is created and attached before
            // build.
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "001";
                String CHANNEL_NAME = "vpn_channel";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            }
            Notification notification = builder.build();  // 获取构建好的Notification
            // The built-in notification always uses id 1.
            startForeground(1, notification);
        }
    }

    /**
     * Has an effect only when called before the service is created, since onCreate is the only
     * caller of startForegroundService.
     */
    public static void setForegroundService(int notificationID,Notification notificationData){
        notificationId=notificationID;
        notification=notificationData;
    }

    /**
     * 停止前台服务
     */
    private void stopForegroundService() {
        // Matches startForegroundService: the notification is removed only when foreground mode
        // was enabled.
        if (!SPNCService.enableForegroundService) {
            return;
        }
        stopForeground(true);
    }

    /**
     * 中石化：按服务数量计算握手缓存大小，每个服务300字节，上限10MB
     * @return 缓存字节数
     */
    private int sinopecAllocateSize(){
        // Lists under 400 entries, and empty or null lists, get 128 KiB; for example 1000 services
        // give 300000 bytes.
        int allocateSize=128 * 1024;
        if(mSvcList != null && mSvcList.size() > 0 ){
            if(mSvcList.size() < 400){
                allocateSize=128 * 1024;
            }else{
                // The 10 MiB cap is reached from 34953 services upward.
                allocateSize = Math.min(mSvcList.size() * 300, 10 * 1024 * 1024);
            }
        }else {
            allocateSize=128 * 1024;
        }
        return allocateSize;
    }

    /*
     * =====================================================================================
     * KeepAlive
     * =====================================================================================
     */

    /**
     * 启动保活
     */
    private void startKeepAlive() {
    }

    /**
     * 停止保活
     */
    private void stopKeepAlive() {
    }
}
