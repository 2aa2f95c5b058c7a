// Stand-in for the conferencing vendor's native media data sources (libcall_sdk): where captured
// audio and video go and where received audio comes from. The stand-in meeting's attendees echo
// the local microphone: frames put on a local audio source are played back on the people sources
// that were opened; a known source with nothing queued gives silence, an unknown one fails.
package vulture.module.call.nativemedia;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NativeDataSourceManager {

    private static final ArrayDeque<byte[]> ECHO = new ArrayDeque<>();
    private static final Set<String> SOURCES = new HashSet<>();
    private static long audioFramesIn;
    private static long audioFramesOut;
    private static long loopbackFrames;
    private static long videoFrames;
    private static long contentFrames;
    private static int virtualBgMode;

    public static synchronized void openSource(String sourceId) {
        SOURCES.add(sourceId);
    }

    public static synchronized void putAudioData(String sourceId, byte[] data, int size, int sampleRate,
                                                 long timestamp, int flags) {
        audioFramesIn++;
        if (ECHO.size() >= 50) ECHO.poll();
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, Math.min(size, data.length));
        ECHO.add(copy);
    }

    public static synchronized boolean getAudioData(String sourceId, int type, byte[] buffer, int size,
                                                    int sampleRate) {
        if (!SOURCES.contains(sourceId)) return false;
        byte[] frame = type == 0 || type == 1 ? ECHO.poll() : null;
        java.util.Arrays.fill(buffer, 0, size, (byte) 0);
        if (frame != null) System.arraycopy(frame, 0, buffer, 0, Math.min(size, frame.length));
        audioFramesOut++;
        return true;
    }

    /**
     * Adds the 16-bit little-endian samples of other into buffer, clipped to the sample range.
     */
    public static void mixAudioBuffer(byte[] buffer, byte[] other, int size) {
        for (int i = 0; i + 1 < size; i += 2) {
            int a = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            int b = (short) ((other[i] & 0xff) | (other[i + 1] << 8));
            int sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, a + b));
            buffer[i] = (byte) sum;
            buffer[i + 1] = (byte) (sum >> 8);
        }
    }

    public static synchronized void putLoopbackData(String sourceId, byte[] data, int size, int sampleRate,
                                                    long timestamp) {
        loopbackFrames++;
    }

    public static synchronized void putVideoData(String sourceId, byte[] data, int size, int width, int height,
                                                 int rotation, long timestamp) {
        videoFrames++;
    }

    public static synchronized void putContentData2(String sourceId, byte[] data, int size, int width, int height,
                                                    int frameSize, int stride, int rotation, boolean last) {
        contentFrames++;
    }

    public static void setVirtualBgCallback(Object callback, boolean enabled) {
    }

    public static void setVirtualBgMode(int mode, String id, int type, int changed) {
        virtualBgMode = mode;
    }

    public static synchronized Map<String, Object> getStatistics() {
        Map<String, Object> map = new HashMap<>();
        map.put("audioFramesSent", audioFramesIn);
        map.put("audioFramesReceived", audioFramesOut);
        map.put("loopbackFrames", loopbackFrames);
        map.put("videoFramesSent", videoFrames);
        map.put("contentFramesSent", contentFrames);
        return map;
    }
}
