/*
 * Polls WebRTC statistics for one connection or for every peer and turns them into status reports
 * passed to RtcUtil.callStatus. check() asks for stats on the signaling connection or on peerId
 * and delivers them to onComplete. While base is above zero, onComplete tracks how packet loss
 * grows between rounds (codes -3 and -4); otherwise, or also when gatherInfo is set, it builds a
 * traffic summary. checkAll() asks every peer for stats and routes each answer to this object, to
 * a cached StatsReportObserver (mode 1) or to a cached RTCStatsCallback (mode 2). Each text
 * summary is built in the shared info array, one slot per expected answer, and sent with code -7
 * once every slot is filled; the lock flag blocks a new round until the previous one is summarised
 * or has failed.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.rtc.client.PeerManager;
import com.elleno.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * 状态码：
 * -3 - 音视频：有丢包，需要注意网络
 * -4 - 音视频：丢包严重，建议断开
 * -7 - 统计信息
 * */
public class RtcStats implements StatsObserver {
    /**
     * Number of check rounds one loss comparison spans; while above zero onComplete runs loss
     * detection, and above one the loss deltas are divided by it. checkAll sets it to zero, after
     * which every onComplete takes the info path.
     */
    private int base = 1;
    private int mode; //统计模式：0-汇总；1-按对端；2-新版统计
    private int range; //统计方式：0-全部；1-视频连接不统计
    /**
     * Counts consecutive rounds whose combined new loss exceeded 10; on the round after it reaches
     * 9 the code escalates to -4 and the count restarts at zero.
     */
    private int auto = 0;
    private boolean lock; //已经发过一次请求，在上次没释放之前，不可以再发送
    /**
     * Cumulative packetsLost totals of sending and receiving ssrc reports seen on the previous
     * round; onLostStats subtracts them to get the loss added since then.
     */
    private long sendLost;
    private long recvLost;
    /**
     * Null entries mark slots still waiting; each answer fills the first null slot, so rows end up
     * in arrival order rather than peer order.
     */
    private String[] info; //流量
    /**
     * Null means check() polls the signaling connection, otherwise the named peer's connection;
     * this id is also what codes -3 and -4 carry.
     */
    private String peerId;
    /**
     * When set, onLostStats also builds a traffic summary from the same reports, and checkAll only
     * runs when it is set.
     */
    private boolean gatherInfo;
    /**
     * Per-peer observers reused across checkAll rounds in mode 1 and mode 2 respectively; entries
     * for peers that PeerManager no longer lists are dropped after each round.
     */
    private HashMap<String,StatsReportObserver> reportMap = new HashMap<>();
    private HashMap<String,RTCStatsCallback> mStatsMap = new HashMap<>();

    /**
     * Round count only; peerId stays null, so check() polls the signaling connection.
     */
    public RtcStats(int round) {
        base = round;
    }

    public RtcStats(int round, String peerId) {
        this.base = round;
        this.peerId = peerId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRange(int range) {
        this.range = range;
    }

    @Override
    public void onComplete(StatsReport[] reports) {

        // Parsing errors, such as a non-numeric stat value, are caught and logged here so they do
        // not propagate out of onComplete.
        try {

            if (base > 0) { //做丢包率检测
                onLostStats(reports);
            }
            else { //做数值检测
                if (mode == 1) { //分开向各个用户获取信息
                    onInfoStatsV2(reports);
                }
                else {
                    onInfoStats(reports);
                }
            }
        }
        catch (Exception ex) {
            Logger.t("RTC", "stats report error", ex);
        }
    }

    /**
     * Mode 2 receiver for one peer's standard RTCStatsReport: it sums the entries per media kind
     * into 7-field rows and fills one info slot, with the same slot accounting as onInfoStatsV2.
     */
    private class RTCStatsCallback implements RTCStatsCollectorCallback {
        private String peer;
        public RTCStatsCallback(String peer) {
            this.peer = peer;
        }
        @Override
        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {

            // Covers a delivery arriving without prepared slots: a single slot is made so the
            // answer is still summarised.
            if (info == null) { //因为没有开锁
                info = new String[1];
            }

            // u is the first empty slot this answer fills, and c counts the filled slots plus this
            // one; when c equals info.length this is the last awaited answer. For example, with
            // three slots of which two are filled, u is 2 and c is 3, so the summary is sent.
            int u = -1, c = 0, i;
            for (i = 0; i < info.length; i++) {
                if (info[i] != null) {
                    c++;
                }
                else if (u == -1) {
                    u = i;
                    c++; //不能省略，因为要等待有关信息回来
                }
            }

            //按媒介类型汇总 media-source、outbound-rtp、remote-inbound-rtp、inbound-rtp 的数据
            Map<String, Object[]> dataMap = new HashMap<>();

            // Entries are routed by type; outbound and inbound entries of the same kind accumulate
            // into one row, so byte and packet counts of both directions are added together.
            Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
            for (String key: statsMap.keySet()) {
                RTCStats stats = statsMap.get(key);
                String tp = stats.getType();
                if (TextUtils.equals(tp, "media-source")) {
                    String kind = this.getString(stats, "kind");
                    Object[] data = getArray(dataMap, kind);
                    if (TextUtils.equals(kind, "audio")) {
                        double level = getDouble(stats, "audioLevel");
                        // audioLevel arrives as a 0..1 fraction and is shown as a whole
                        // percentage, e.g. 0.42 becomes "42".
                        setData(data, 6, String.format("%.0f", level * 100));
                    }
                    else if (TextUtils.equals(kind, "video")) {
                        int w = getInt(stats, "width");
                        int h = getInt(stats, "height");
                        setData(data, 3, String.format("%d*%d", w, h));
                    }
                }
                else if (TextUtils.equals(tp, "outbound-rtp")) {
                    String kind = this.getString(stats, "kind");
                    Object[] data = getArray(dataMap, kind);
                    // Field 4 holds a running byte count and field 5 a "lost,total" string;
                    // packetsSent is added to the total part.
                    setData(data, 4, getByte(stats, data[4], "bytesSent"));
                    setData(data, 5, getLost(stats, data[5], false, "packetsSent"));
                    if (TextUtils.equals(kind, "audio")) {
                        String coder = "";
                        String codeId = this.getString(stats, "codecId");
                        if (!TextUtils.isEmpty(codeId)) {
                            // The codec entry is the one the rtp entry's codecId points to; a
                            // mimeType such as audio/opus is shortened to opus.
                            RTCStats codec = statsMap.get(codeId);
                            coder = getString(codec, "mimeType");
                            if (coder.startsWith("audio/")) {
                                coder = coder.substring(6);
                            }
                        }
                        setData(data, 3, coder);
                    }
                }
                else if (TextUtils.equals(tp, "remote-inbound-rtp")) {
                    String kind = this.getString(stats, "kind");
                    Object[] data = getArray(dataMap, kind);
                    // The remote side's packetsLost for what this side sends is added to the lost
                    // part of field 5.
                    setData(data, 5, getLost(stats, data[5], true, "packetsLost"));
                }
                else if (TextUtils.equals(tp, "inbound-rtp")) {
                    String kind = this.getString(stats, "kind");
                    Object[] data = getArray(dataMap, kind);
                    setData(data, 4, getByte(stats, data[4], "bytesReceived"));
                    // Received packets add to the total and local losses to the lost part, e.g.
                    // "5,200" with packetsReceived 300 and packetsLost 2 becomes "7,500".
                    setData(data, 5, getLost(stats, data[5], false, "packetsReceived"));
                    setData(data, 5, getLost(stats, data[5], true, "packetsLost"));
                    if (TextUtils.equals(kind, "audio")) {
                        double level = getDouble(stats, "audioLevel");
                        setData(data, 6, String.format("%.0f", level * 100));
                        String coder = "";
                        String codeId = this.getString(stats, "codecId");
                        if (!TextUtils.isEmpty(codeId)) {
                            RTCStats codec = statsMap.get(codeId);
                            coder = getString(codec, "mimeType");
                            if (coder.startsWith("audio/")) {
                                coder = coder.substring(6);
                            }
                        }
                        setData(data, 3, coder);
                    }
                    else if (TextUtils.equals(kind, "video")) {
                        int w = getInt(stats, "frameWidth");
                        int h = getInt(stats, "frameHeight");
                        setData(data, 3, String.format("%d*%d", w, h));
                    }
                }
            }

            // Rows of all kinds for this peer are tab-joined into this answer's slot.
            if (u >= 0 && u < info.length) {
                StringBuilder buf = new StringBuilder();
                for (Object[] dt: dataMap.values()) {
                    if (buf.length() > 0) buf.append("\t");
                    buf.append(formatData(dt));
                }
                info[u] = buf.toString();
            }

            if (c == info.length) { //已收齐所有用户流量，开始汇总
                StringBuilder buf = new StringBuilder();
                for (i = 0; i < info.length; i++) {
                    // Empty slots, left by peers whose request failed, are skipped so they add no
                    // extra separators.
                    if (TextUtils.isEmpty(info[i])) continue;
                    if (buf.length() > 0) {
                        buf.append("\t");
                    }
                    buf.append(info[i]);
                }
                RtcUtil.callStatus(-7, buf.toString());
                // Lock is cleared only once every peer has answered, so checkAll cannot start
                // another round before then.
                lock = false;
            }
        }

        /**[7]
         * 1) 对端标记；
         * 2) 是否为 p: 对端；
         * 3) 媒介类型：audio，video；
         * 4) 媒介宽高或者编码类型；
         * 5) 流量大小；
         * 6) 丢包比例；
         * 7) 音量级别；
         * */
        private String formatData(Object[] data) {
            // Converts the running counters into display text in place, so a row must be formatted
            // only once; any other unset field becomes an empty string.
            data[4] = formatByte(data[4]);
            data[5] = formatLost(data[5]);
            for (int i = 0; i < data.length; i++) {
                if (data[i] == null) data[i] = "";
            }
            return TextUtils.join("\t", data);
        }

        private String formatLost(Object lostObj) {
            // Turns "lost,total" into a one-decimal percentage, e.g. "7,500" gives 1.4%; zero lost
            // or zero total gives 0.0%.
            if (lostObj == null) lostObj = "0,0";
            String[] val = String.valueOf(lostObj).split(",");
            Long lost = Long.valueOf(val[0]), total = Long.valueOf(val[1]);
            String ret = "0.0%";
            if (lost > 0 && total > 0) {
                double rt = lost * 100.0 / total;
                ret = String.format("%.1f%%", rt);
            }
            return ret;
        }

        private String getLost(RTCStats stats, Object lostObj, boolean lost, String key) {
            // Adds the named stat to one half of the "lost,total" string: index 0 when lost is
            // true, index 1 otherwise. A missing member adds zero.
            if (lostObj == null) lostObj = "0,0";
            String[] lose = String.valueOf(lostObj).split(",");
            int idx = lost? 0 : 1;
            long total = Long.valueOf(lose[idx]);
            total += getLong(stats, key);
            lose[idx] = String.valueOf(total);
            return TextUtils.join(",", lose);
        }
        private String formatByte(Object byteObj) {
            // Bytes are shown in KiB with two decimals in Locale.US, e.g. 4000 gives 3.91.
            if (byteObj == null) byteObj = 0;
            long bytes = Long.valueOf(String.valueOf(byteObj));
            double rt = bytes / 1024.0;
            return String.format(Locale.US, "%.2f", rt);
        }
        private long getByte(RTCStats stats, Object sentObj, String key) {
            // Adds the stat to the row's running byte count, which starts from zero on the first
            // entry of a kind.
            if (sentObj == null) sentObj = 0;
            long bytes = Long.parseLong(String.valueOf(sentObj));
            bytes += getLong(stats, key);
            return bytes;
        }
        private void setData(Object[] data, int idx, Object val) {
            data[idx] = val;
        }
        private Object[] getArray(Map<String, Object[]> dataMap, String kind) {
            Object[] data;
            // One row per media kind for this peer, created on first use.
            if (dataMap.containsKey(kind)) {
                data = dataMap.get(kind);
            }
            else {
                // Field 1 records whether the peer id carries the p: prefix; field 6 starts at 0
                // so rows without an audio level still show a number.
                data = createArray(peer.startsWith("p:"), kind);
                dataMap.put(kind, data);
            }
            return data;
        }
        private Object[] createArray(boolean isPeer, String kind) {
            Object[] data = new Object[7];
            data[0] = peer;
            data[1] = isPeer;
            data[2] = kind;
            data[6] = 0;
            return data;
        }

        private double getDouble(RTCStats stats, String key) {
            // Missing or empty members read as 0; the member's string form is parsed, so a
            // non-numeric value throws.
            double n = 0;
            String val = this.getString(stats, key);
            if (!TextUtils.isEmpty(val)) {
                n = Double.parseDouble(val);
            }
            return n;
        }
        private int getInt(RTCStats stats, String key) {
            int n = 0;
            String val = this.getString(stats, key);
            if (!TextUtils.isEmpty(val)) {
                n = Integer.parseInt(val);
            }
            return n;
        }
        private long getLong(RTCStats stats, String key) {
            long n = 0;
            String val = this.getString(stats, key);
            if (!TextUtils.isEmpty(val)) {
                n = Long.parseLong(val);
            }
            return n;
        }
        private String getString(RTCStats stats, String key) {
            return getString(stats, key, "");
        }
        private String getString(RTCStats stats, String key, String dt) {
            // Members are turned into text with String.valueOf, and the numeric getters above
            // parse that text back.
            Map<String, Object> members = stats.getMembers();
            if (members.containsKey(key)) {
                Object val = members.get(key);
                return String.valueOf(val);
            }
            return dt;
        }
    }

    /**
     * Mode 1 observer bound to one peer, so its legacy rows carry that peer's id instead of one
     * looked up from the track id.
     */
    private class StatsReportObserver implements StatsObserver {
        private String peer;
        public StatsReportObserver(String peer) {
            this.peer = peer;
        }
        @Override
        public void onComplete(StatsReport[] reports) {
            onInfoStatsV2(reports, peer);
        }
    }

    /**
     * Loss detection for one round: sums packetsLost over sending and receiving ssrc reports,
     * compares the sums with the previous round's totals, and reports -3 or -4 with peerId.
     */
    private void onLostStats(StatsReport[] reports) {

        // The info summary runs first on the same reports; with the single slot prepared by
        // check() it completes at once and clears lock, which this method clears again below.
        if (gatherInfo) {

            if (mode == 1) { //分开向各个用户获取信息
                onInfoStatsV2(reports);
            }
            else {
                onInfoStats(reports);
            }
        }

        /* id: send_XXX_audio
         * id: send_XXX_video
         * id: send_XXX_audio_rtx
         * id: send_XXX_video_rtx
         * id: recv_XXX_audio
         * id: recv_XXX_video
         * id: recv_XXX_audio_rtx
         * id: recv_XXX_video_rtx */
        long ns = 0, nr = 0;
        for (StatsReport report: reports) {
            if ("ssrc".equals(report.type)) {
                StatsReport.Value[] group = report.values;
                for (int i = 0; i < group.length; i++) {
                    StatsReport.Value value = group[i];
                    // Only the first packetsLost value of each report counts; values of zero or
                    // below are ignored, and ids containing "send" count as sending.
                    if ("packetsLost".equals(value.name)) {
                        long val = Long.parseLong(value.value);
                        if (val > 0) {
                            if (report.id.contains("send")) {
                                ns += val;
                            }
                            else {
                                nr += val;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // No new loss since the previous round: the escalation count restarts and nothing is
        // reported.
        if (ns == sendLost && nr == recvLost) {
            if (auto > 0) auto = 0;
            lock = false;
            return;
        }

        // Deltas since the previous round; they are negative if the cumulative counters drop, and
        // such rounds do not report.
        long cs = ns - sendLost;
        long cr = nr - recvLost;
        Logger.t("RTC", String.format("sendLost: %d, recvLost: %d", cs, cr), Logger.LEVEL_WARN);

        // Divides to a per-round average, e.g. base 3 with 9 new sent losses gives 3, which
        // exceeds 2 and reports -3.
        if (base > 1) { //是在多次是上比较
            cs /= base;
            cr /= base;
        }

        // Over ten consecutive rounds whose combined delta exceeds 10, the first nine report -3
        // and the tenth reports -4 and restarts the count; a reporting round with 3 to 10 losses
        // resets the count.
        if ((cs > 0 || cr > 0) && cs + cr > 2) { //丢包数大于2则激活断开流程
            int code = -3;
            if (cs + cr > 10) { //这里直接按总数算
                if (auto == 9) {
                    code = -4;
                    auto = 0;
                }
                else {
                    auto += 1;
                }
            }
            else {
                if (auto > 0) auto = 0;
            }
            RtcUtil.callStatus(code, peerId);
        }
        else {
            if (auto > 0) auto = 0;
        }

        // The new totals become the baseline even when nothing was reported.
        sendLost = ns;
        recvLost = nr;
        lock = false;
    }

    /**
     * Returns -1 for a missing or empty value, so absent frame sizes print as -1, while loss and
     * rate treat it as zero.
     */
    private long getLong(HashMap<String,String> info, String key) {
        String val = info.get(key);
        if (val == null || val.length() == 0) return -1;
        return Long.parseLong(val);
    }

    private String calcLost(HashMap<String,String> info, boolean isSend) {
        // E.g. 3 lost of 200 gives "L: 1.5%"; a missing or zero count gives "L: 0.0%".
        long lost = getLong(info, "packetsLost");
        long total = getLong(info, isSend ? "packetsSent" : "packetsReceived");
        String str;
        if (lost <= 0 || total <= 0) {
            str = "L: 0.0%";
        }
        else {
            double val = lost * 100.0 / total;
            str = String.format("L: %.1f%%", val);
        }
        return str;
    }

    private String calcRate(HashMap<String,String> info, boolean isSend) {
        // Non-zero byte counts are formatted by AssistUtil.toByteUnit; zero or missing gives "F:
        // 0.0B".
        long bytes = getLong(info, isSend ? "bytesSent" : "bytesReceived");
        String str;
        if (bytes <= 0) {
            str = "F: 0.0B";
        }
        else {
            str = AssistUtil.toByteUnit("F: %.1f%s", bytes);
        }
        return str;
    }

    private String calcVideo(HashMap<String,String> info, boolean isSend) {
        // Produces "V: width*height/fps" from the goog frame fields of the given direction.
        long imageW = getLong(info, isSend ? "googFrameWidthSent" : "googFrameWidthReceived");
        long imageH = getLong(info, isSend ? "googFrameHeightSent" : "googFrameHeightReceived");
        long frameRate = getLong(info, isSend ? "googFrameRateSent" : "googFrameRateReceived");
        return String.format("V: %d*%d/%d", imageW, imageH, frameRate);
    }

    private void onInfoStatsV2(StatsReport[] reports) {
        onInfoStatsV2(reports, null);
    }
    /**
     * Legacy-report variant that writes one tab-terminated 7-field row per ssrc report into an
     * info slot; a given uid labels every row, otherwise each row's peer is found from its
     * googTrackId through RtcUtil.
     */
    private void onInfoStatsV2(StatsReport[] reports, String uid) {
        if (info == null) { //因为没有开锁
            info = new String[1];
        }
        int u = -1, c = 0, i;
        for (i = 0; i < info.length; i++) {
            if (info[i] != null) {
                c++;
            }
            else if (u == -1) {
                u = i;
                c++; //不能省略，因为要等待有关信息回来
            }
        }

        HashMap<String,String> map = new HashMap<>();
        StringBuilder buf = new StringBuilder();
        /**[7]
         * 1) 对端标记；
         * 2) 本地通道：true-发送；false-接收；
         * 3) 媒介类型：audio，video；
         * 4) 媒介宽高或者编码类型；
         * 5) 下行流：总接收流量；
         *    上行流：总发送流量；
         * 6) 丢包比例；
         * 7) 音量级别：0-100；
         * */
        for (StatsReport report: reports) {
            if ("ssrc".equals(report.type)) {
                map.clear();
                // Direction comes from the report id, which contains "send" for local outgoing
                // streams.
                boolean isSend = report.id.contains("send");
                StatsReport.Value[] group = report.values;
                for (i = 0; i < group.length; i++) {
                    StatsReport.Value cell = group[i];
                    map.put(cell.name, cell.value);
                }
                //对端
                if (uid != null) {
                    buf.append(uid).append("\t");
                }
                else {
                    String peerId = RtcUtil.getPeerIdByTrackId(map.get("googTrackId"));
                    buf.append(peerId).append("\t");
                }

                //本端
                buf.append(isSend).append("\t");
                String type = map.get("mediaType");
                buf.append(type).append("\t");
                if (TextUtils.equals(type, "video")) {
                    long imageW = getLong(map, isSend ? "googFrameWidthSent" : "googFrameWidthReceived");
                    long imageH = getLong(map, isSend ? "googFrameHeightSent" : "googFrameHeightReceived");
                    buf.append(String.format("%d*%d", imageW, imageH)).append("\t");
                } else {
                    buf.append(map.get("googCodecName")).append("\t");
                }
                // Bytes are shown in KiB with two decimals; a missing value reads as -1 and prints
                // as -0.00.
                long trans = getLong(map, isSend ? "bytesSent" : "bytesReceived");
                buf.append(String.format(Locale.US, "%.2f", trans/1024.0)).append("\t");
                long lost = getLong(map, "packetsLost");
                long total = getLong(map, isSend ? "packetsSent" : "packetsReceived");
                if (lost <= 0 || total <= 0) {
                    buf.append("0.0%").append("\t");
                }
                else {
                    double val = lost * 100.0 / total;
                    buf.append(String.format("%.1f%%", val)).append("\t");
                }
                // The level is scaled from 0..32767 to 0..100 with integer division, e.g. 16384
                // gives 50; video rows and missing levels give 0.
                int audioLevel = 0;
                if (TextUtils.equals(type, "audio") && map.containsKey(isSend ? "audioInputLevel" : "audioOutputLevel")) {
                    audioLevel = Integer.parseInt(map.get(isSend ? "audioInputLevel" : "audioOutputLevel"));
                    audioLevel = audioLevel * 100/32767;
                }
                buf.append(audioLevel).append("\t");
            }
        }

        if (u >= 0 && u < info.length) {
            info[u] = buf.toString();
        }

        // Slots are concatenated without a separator, because every row already ends with a tab.
        if (c == info.length) { //已收齐所有用户流量，开始汇总
            buf.setLength(0);
            for (i = 0; i < info.length; i++) {
                buf.append(info[i]);
            }
            RtcUtil.callStatus(-7, buf.toString());
            lock = false;
        }
    }

    /**
     * Readable summary with one line per ssrc, such as ">> V: 640*480/30, L: 0.0%, F: ..." or "<<
     * A, ...".
     */
    private void onInfoStats(StatsReport[] reports) {
        if (info == null) { //因为没有开锁
            info = new String[1];
        }
        int u = -1, c = 0, i;
        for (i = 0; i < info.length; i++) {
            if (info[i] != null) {
                c++;
            }
            else if (u == -1) {
                u = i;
                c++; //不能省略，因为要等待有关信息回来
            }
        }

        HashMap<String,String> map = new HashMap<>();
        StringBuilder buf = new StringBuilder();
        /**
         * 每行：方向（>>发送，<<接收），视频宽高帧率或 A（音频），丢包比例，流量
         * */
        for (StatsReport report: reports) {
            if ("ssrc".equals(report.type)) {
                map.clear();
                boolean isSend = report.id.contains("send");
                StatsReport.Value[] group = report.values;
                for (i = 0; i < group.length; i++) {
                    StatsReport.Value cell = group[i];
                    map.put(cell.name, cell.value);
                }
                buf.append("\n");
                buf.append(isSend? ">>" : "<<").append(" ");
                if ("video".equals(map.get("mediaType"))) {
                    buf.append(calcVideo(map, isSend));
                }
                else {
                    buf.append("A");
                }
                buf.append(", ").append(calcLost(map, isSend));
                buf.append(", ").append(calcRate(map, isSend));
            }
        }

        // With no free slot the text is only logged, prefixed with [?], and not stored.
        if (u < 0 || u >= info.length) {
            buf.insert(0, "[?] ");
            Logger.t("RTC", buf.toString(), Logger.LEVEL_INFO);
        }
        else {
            info[u] = buf.toString();
        }

        if (c == info.length) { //已收齐所有用户流量，开始汇总
            buf.setLength(0);
            for (i = 0; i < info.length; i++) {
                if (i > 0) buf.append("\n");
                // Slots are numbered from 1 in the logged and reported text.
                buf.append("[").append(i+1).append("] ").append(info[i]);
            }
            Logger.t("RTC", buf.toString(), Logger.LEVEL_INFO);
            RtcUtil.callStatus(-7, buf.toString());
            lock = false;
        }
    }

    public boolean isLock() {
        return lock;
    }

    public long getSendLost() {
        return sendLost;
    }

    /**
     * Callers can set the baseline; the next onLostStats measures new loss from these values.
     */
    public void setSendLost(long sendLost) {
        this.sendLost = sendLost;
    }

    public long getRecvLost() {
        return recvLost;
    }

    public void setRecvLost(long recvLost) {
        this.recvLost = recvLost;
    }

    public boolean isGatherInfo() {
        return gatherInfo;
    }

    public void setGatherInfo(boolean gatherInfo) {
        this.gatherInfo = gatherInfo;
    }

    /**
     * Starts one stats round for the signaling connection or for peerId; nothing happens while
     * lock is held or when no connection exists.
     */
    public void check(PeerManager pm) {
        if (lock) {
            return;
        }
        PeerConnection pc;
        if (peerId == null) { //是连接本信令
            pc = pm.getPeerConnection();
        }
        else { //是连接某个对端
            pc = pm.getPeerConnection(peerId);
        }
        if (pc != null) {
            lock = true;
            // A fresh single slot lets onLostStats build the traffic summary for this round.
            if (gatherInfo) info = new String[1];
            // Answers arrive in onComplete; a false result means no answer will come, so lock is
            // cleared at once.
            boolean b = PeerConnFactoryMock.getStats(pc, this, null);
            if (!b) { //在getStats之前已经失败了，不用再等返回回调了
                Logger.t("RTC", "check peer stats error", Logger.LEVEL_WARN);
                lock = false;
            }
        }
    }

    /**
     * Requests stats from every peer PeerManager lists and combines all answers into one -7
     * report.
     */
    public void checkAll(PeerManager pm) {
        if (lock) return;
        if (!gatherInfo) return; //没有信息流时，不用检查，因为没有丢包率检测

        // Forces onComplete onto the info path instead of loss detection.
        if (base > 0) base = 0;
        Set<String> set = pm.getAllPeers();
        // Works on a copy so range filtering leaves PeerManager's set untouched; range 1 drops ids
        // with the v: prefix.
        Set<String> copy = new HashSet<>(set.size());
        copy.addAll(set);
        if (range == 1) {
            Iterator<String> iterator = copy.iterator();
            while (iterator.hasNext()) {
                String peerId = iterator.next();
                if (peerId.startsWith("v:")) {
                    iterator.remove();
                }
            }
        }
        // No peers remain: an empty -7 report is sent and no round starts, so lock stays clear.
        if (copy.isEmpty()) { //因为没有peer连接，所以状态不好
            RtcUtil.callStatus(-7, "");
            return;
        }

        lock = true;
        String[] peers = copy.toArray(new String[copy.size()]);
        info = new String[copy.size()];
        int started = 0;
        for (int i = 0; i < peers.length; i++) {
            PeerConnection pc = pm.getPeerConnection(peers[i]);
            if (pc != null) {
                if (mode == 2) {
                    // Mode 2 uses the standard stats API, with a per-peer RTCStatsCallback reused
                    // from earlier rounds.
                    RTCStatsCallback cb;
                    String peer = peers[i];
                    if (mStatsMap.containsKey(peers[i])) {
                        cb = mStatsMap.get(peer);
                    }
                    else {
                        cb = new RTCStatsCallback(peer);
                        mStatsMap.put(peer, cb);
                    }
                    PeerConnFactoryMock.getStats(pc, cb);
                    // mode 2 counts every call as started.
                    started += 1;
                    continue;
                }
                StatsObserver observer = null;
                if (mode == 1) {
                    if (reportMap.containsKey(peers[i])) {
                        observer = reportMap.get(peers[i]);
                    }
                    if (observer == null) {
                        observer = new StatsReportObserver(peers[i]);
                        reportMap.put(peers[i], (StatsReportObserver)observer);
                    }
                }
                // Modes other than 1 deliver to this object's onComplete, which, with base at 0,
                // calls onInfoStats.
                observer = (mode == 1)? observer : this;
                boolean b = PeerConnFactoryMock.getStats(pc, observer, null);
                if (b) {
                    started += 1;
                    continue;
                }
            }
            // A missing connection or a failed request marks its slot as done with empty text, so
            // the summary does not wait for it.
            info[i] = "";
            Logger.t("RTC", "check peer stats error: " + peers[i], Logger.LEVEL_WARN);
        }

        Iterator<String> iterator = null;
        // Removes cached observers of peers no longer listed; the unfiltered set is used, so
        // observers of v: peers are kept.
        if (mode == 1) {
            iterator = reportMap.keySet().iterator();
        }
        else if (mode == 2) {
            iterator = mStatsMap.keySet().iterator();
        }
        if (iterator != null) {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!set.contains(key)) {
                    iterator.remove();
                }
            }
        }

        // No request started, so no callback will clear lock; an empty report is sent and lock is
        // cleared here instead.
        if (started == 0) { //全部都失败了，不用再等返回回调了
            RtcUtil.callStatus(-7, "");
            lock = false;
        }
    }

}
