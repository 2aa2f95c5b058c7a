/*
 * Static hub that routes messages to registered PushService instances by key and keeps one
 * undelivered message per key. Services are held in a map where a key holds either one service or
 * a PushGroup once more than one has been added. Sending wraps the text and a trailing flag
 * character into UTF-8 bytes, tries the service, and writes the bytes to the cache when there is
 * no service or it refuses. checkCache later retries a cached message. The cache can be saved and
 * restored in a length-prefixed binary form. Each map has its own lock.
 */
package com.elleno.push;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 消息推送管理
 * <p>                                                          <br/>&nbsp;
 * 用于管理PushService和发送消息                                       <br/>&nbsp;
 * 提供本地消息缓存                                                  <br/>&nbsp;
 */
public class PushManager {

    public static final Logger log = new Logger(PushManager.class);

    // 认证使用的特殊键名
    public static final String KEY_CERTIFICATE = "certificate";
    public static final String KEY_ANONYMOUS = "anonymous";

    // 消息块结束标记
    public static final String CHUNK_END = "CHUNK";

    // JSON字段名
    public static final String FIELD_KEY = "key";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_FLAG = "flag";

    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_LOCAL = "local";
    public static final String FIELD_REMOTE = "remote";

    // 基础操作
    public static final int FLAG_FIN = 0x01;
    public static final int FLAG_LIVE = 0x02;
    public static final int FLAG_TELNET = 0x03;
    public static final int FLAG_CHUNK = 0x04;
    public static final int FLAG_SEND = 0x05;
    public static final int FLAG_POST = 0x06;
    public static final int FLAG_FLIP = 0x07;
    public static final int FLAG_CLEAR = 0x08;

    // 扩展操作
    public static final int FLAG_HEAD = 0x09;
    public static final int FLAG_OPTION = 0x0A;
    public static final int FLAG_USER = 0x0B;

    public static final int FLAG_DATA = 0x0C;

    /**
     * Uses reflection to list each FLAG_ field as name, value and the character '0'+value, for
     * example "FIN: 1[1]" or "OPTION: 10[:]"; getDeclaredFields returns fields in no guaranteed
     * order.
     */
    public static String getFlags() {
        StringBuilder sb = new StringBuilder();
        String flagPrefix = "FLAG_";
        Field[] fs = PushManager.class.getDeclaredFields();
        for (Field f : fs) {
            String fn = f.getName();
            if (fn.startsWith(flagPrefix)) {
                sb.append(fn.substring(flagPrefix.length()));
                sb.append(": ");
                try {
                    sb.append(f.get(null));
                    sb.append('[');
                    sb.append((char) ('0' + f.getInt(null)));
                    sb.append(']');
                } catch (Exception ex) {
                    sb.append(0);
                    log.d("get field error", ex);
                }
                sb.append(", ");
            }
        }
        // Drops the trailing ", " and leaves the result empty if no field matched.
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    // 所有推送服务，按键名索引
    private static HashMap<String, PushService> services = new HashMap<String, PushService>();

    public static void close() {
        synchronized (services) {
            Collection<PushService> pc = services.values();
            // Closes from a snapshot, so a service that removes itself during close on this
            // thread, which the reentrant lock allows, cannot disturb the loop.
            PushService[] ps = pc.toArray(new PushService[pc.size()]);
            for (PushService p : ps) {
                p.close();
            }
        }
    }

    public static PushService[] getAll() {
        synchronized (services) {
            Collection<PushService> pc = services.values();
            return pc.toArray(new PushService[pc.size()]);
        }
    }

    /**
     * Groups are expanded member by member because a group's own parent key is null; parentKey
     * must be non-null.
     */
    public static PushService[] getAll(String parentKey) {
        synchronized (services) {
            ArrayList<PushService> ps = new ArrayList<PushService>();
            for (PushService p : services.values()) {
                if (p instanceof PushGroup) {
                    PushGroup group = (PushGroup) p;
                    for (PushService i : group) {
                        if (parentKey.equals(i.getParentKey())) {
                            ps.add(i);
                        }
                    }
                    continue;
                }
                if (parentKey.equals(p.getParentKey())) {
                    ps.add(p);
                }
            }
            return ps.toArray(new PushService[ps.size()]);
        }
    }

    public static PushService get(String key) {
        synchronized (services) {
            return services.get(key);
        }
    }

    /**
     * The caller must hold the services lock. The first add stores the service directly, the
     * second wraps the old and new services in a new group, and later adds append to it, e.g. A,
     * then A+B as a group, then A+B+C.
     */
    private static void addUnsafe(String key, PushService pushService) {
        PushService push = services.get(key);
        if (push instanceof PushGroup) {
            ((PushGroup) push).add(pushService);
        } else {
            if (push != null) {
                PushGroup group = new PushGroup();
                group.add(push);
                group.add(pushService);
                services.put(key, group);
            } else {
                services.put(key, pushService);
            }
        }
    }

    public static void add(String key, PushService pushService) {
        synchronized (services) {
            addUnsafe(key, pushService);
        }
    }

    /**
     * A non-group entry is removed whatever service is passed. A group loses the first equal
     * member; with one left it is unwrapped back to that service, and with none left the key stays
     * absent.
     */
    private static void removeUnsafe(String key, PushService pushService) {
        PushService push = services.remove(key);
        if (push instanceof PushGroup) {
            PushGroup group = (PushGroup) push;
            group.remove(pushService);
            int size = group.size();
            if (size == 1) {
                services.put(key, group.get(0));
            } else if (size > 1) {
                services.put(key, group);
            }
        }
    }

    public static void remove(String key, PushService pushService) {
        synchronized (services) {
            removeUnsafe(key, pushService);
        }
    }

    /**
     * Both steps run under one lock, so no lookup sees the service missing between the two keys.
     */
    public static void replace(String key, PushService pushService, String newKey) {
        synchronized (services) {
            removeUnsafe(key, pushService);
            addUnsafe(newKey, pushService);
        }
    }

    /**
     * At most one pending message per key; a later write for the same key replaces the earlier
     * one, so only the newest undelivered message survives.
     */
    private static HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

    public static String[] getAllCacheKeys() {
        synchronized (cache) {
            Set<String> set = cache.keySet();
            return set.toArray(new String[set.size()]);
        }
    }

    public static HashMap<String, byte[]> getAllCaches() {
        // Hands out the shared map itself and takes no lock.
        return cache;
    }

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public static void resetCache(Map<String, byte[]> data) {
        synchronized (cache) {
            cache.clear();
            if (data != null) {
                cache.putAll(data);
            }
        }
    }

    public static byte[] flipCache(String key) {
        synchronized (cache) {
            // Leaves the entry in place; readCache removes it.
            return cache.get(key);
        }
    }

    public static byte[] readCache(String key) {
        synchronized (cache) {
            return cache.remove(key);
        }
    }

    public static void writeCache(String key, byte[] data) {
        synchronized (cache) {
            cache.put(key, data);
        }
    }

    public static void writeCache(String key, String text, int flag) {
        byte[] data = wrap(text, flag);
        // Nothing is stored if wrap returns null.
        if (data != null) writeCache(key, data);
    }

    public static void writeCache(String key, String text) {
        writeCache(key, text, FLAG_DATA);
    }

    public static void writeCache(Map<String, byte[]> data) {
        synchronized (cache) {
            cache.putAll(data);
        }
    }

    public static void exportCache(Map<String, byte[]> data) {
        synchronized (cache) {
            data.putAll(cache);
        }
    }

    /**
     * Format: int entry count, then per entry the int length and UTF-8 bytes of the key, then the
     * int length and bytes of the value; ints are big-endian as written by DataOutputStream.
     */
    public static boolean exportCache(OutputStream os) {
        boolean ok = false;
        synchronized (cache) {
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(os);
                dos.writeInt(cache.size());
                for (Map.Entry<String, byte[]> entry : cache.entrySet()) {
                    byte[] ba = entry.getKey().getBytes("UTF-8");
                    dos.writeInt(ba.length);
                    dos.write(ba);
                    ba = entry.getValue();
                    dos.writeInt(ba.length);
                    dos.write(ba);
                }
                ok = true;
            } catch (Exception ex) {
                log.d("export cache error", ex);
            }
            // Closing the DataOutputStream also closes the stream passed in, as
            // FilterOutputStream.close does.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return ok;
    }

    public static boolean exportCache(File file) {
        boolean rc = false;
        File par = file.getParentFile();
        // A bare file name has no parent, so it is written without creating directories.
        if (par == null || par.exists() || par.mkdirs()) {
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                rc = exportCache(os);
            } catch (Exception ex) {
                log.d("export cache error", ex);
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return rc;
    }

    /**
     * Reads the format written by exportCache, clearing the cache first. On a truncated or
     * malformed stream, entries read before the error stay and false is returned; a count of zero
     * or less leaves the cache empty and returns true.
     */
    public static boolean importCache(InputStream is) {
        synchronized (cache) {
            cache.clear();
            boolean ok = false;
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(is);
                for (int size = dis.readInt(); size > 0; size--) {
                    int head = dis.readInt();
                    byte[] ba = new byte[head];
                    dis.readFully(ba);
                    String key = new String(ba, "UTF-8");
                    head = dis.readInt();
                    ba = new byte[head];
                    dis.readFully(ba);
                    cache.put(key, ba);
                }
                ok = true;
            } catch (Exception ex) {
                log.d("export cache error", ex);
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
            return ok;
        }
    }

    public static boolean importCache(File file) {
        boolean ok = false;
        // A missing path or a directory returns false and leaves the cache untouched.
        if (file.exists() && file.isFile()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                ok = importCache(is);
            } catch (Exception ex) {
                log.d("import cache error", ex);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return ok;
    }

    public static void checkCache(String key) {
        byte[] data;
        synchronized (cache) {
            // Removed under the lock but sent outside it; if delivery fails, send writes it back,
            // so each call retries a cached message once.
            data = cache.remove(key);
        }
        if (data != null) {
            send(key, data);
        }
    }

    /**
     * Text "hi" with FLAG_DATA becomes the bytes 0x68 0x69 0x0C; null text becomes just the flag
     * byte. Flags below 0x80 encode as one UTF-8 byte, so the flag is always the final byte. Null
     * is returned only if encoding throws.
     */
    public static byte[] wrap(String text, int flag) {
        try {
            if (text != null) {
                return (text + (char) flag).getBytes("UTF-8");
            } else {
                return new byte[]{(byte) flag};
            }
        } catch (Exception ex) {
            log.d("wrap error", ex);
        }
        return null;
    }

    public static byte[] wrap(String text) {
        return wrap(text, FLAG_DATA);
    }

    // 如果发送不成功就记录入消息缓存
    public static void send(String key, byte[] data) {
        // The services lock is released before push.send runs; a message is cached when no service
        // has the key or the service returns false, replacing any message already cached there.
        PushService push = get(key);
        if (push == null || !push.send(data)) {
            synchronized (cache) {
                cache.put(key, data);
            }
        }
    }

    public static void send(String key, String text, int flag) {
        byte[] data = wrap(text, flag);
        if (data != null) {
            send(key, data);
        }
    }

    public static void send(String key, String text) {
        send(key, text, FLAG_DATA);
    }

    public static void send(String key, int flag) {
        send(key, null, flag);
    }

    public static void send(byte[] data) {
        // Converts the bytes to text through LangUtil and parses them like send(String).
        send(LangUtil.string(data, 0, 0));
    }

    // 发送JSON文本，或格式为 text@key1,key2 的数据（text为^n时表示标记n，为^{...}时表示JSON内容）
    public static void send(String data) {
        // Text that parses as JSON goes straight to send(JsonModal); otherwise it is read as
        // "text@key1,key2", split at the last '@'.
        Object obj = LangUtil.text2Json(data);
        if (obj != null) {
            send(new JsonModal(obj));
        } else {
            int dot = data.lastIndexOf('@');
            // No '@', or nothing after it, means no keys, so the input is dropped.
            if (dot == -1 || dot >= (data.length() - 1)) {
                return;
            }
            String str = data.substring(0, dot);
            if (LangUtil.isEmpty(str)) {
                return;
            }
            String[] keys = data.substring(dot + 1).split(",");
            int flag = 0;
            // "^5@a" sends flag 5 with null text to key a; "^{...}@a" sends the parsed JSON object
            // as text.
            if (str.charAt(0) == '^') {
                if (str.length() == 2) {
                    flag = str.charAt(1) - '0';
                    str = null;
                } else if (str.length() > 2) {
                    obj = LangUtil.text2Json(str.substring(1));
                    if (obj != null) {
                        JsonModal json = new JsonModal(false);
                        json.put(FIELD_KEY, keys);
                        json.putNotCast(FIELD_TEXT, obj);
                        send(json);
                        return;
                    }
                }
            }
            // A flag of 0 here is turned into FLAG_DATA by send(JsonModal), so "hello@a,b" sends
            // "hello" as FLAG_DATA to a and to b.
            JsonModal json = new JsonModal(false);
            json.put(FIELD_KEY, keys);
            json.put(FIELD_TEXT, str);
            json.put(FIELD_FLAG, flag);
            send(json);
        }
    }

    // 解析JSON发送消息，格式可以为：
    // {"key":"x", "text":"y", "flag":z}
    // [{"key":"a", "text":"b", "flag":c}, {"key":"a2", "text":"b2", "flag":c2}, ...]
    // {"key":["a", "a2", "a3"], "text":"b", "flag":c}
    public static void send(JsonModal data) {
        if (data.isObject()) {
            // Text and flag are read before asModal, while data still reads the outer object; a
            // missing or non-positive flag becomes FLAG_DATA.
            String text = data.optString(FIELD_TEXT);
            int flag = data.optInt(FIELD_FLAG);
            if (flag <= 0) flag = FLAG_DATA;
            // For the array form of key, asModal is paired with pop(); between them length() and
            // optString(i) read the key list, and empty keys are skipped.
            if (data.asModal(FIELD_KEY) != null) {
                int len = data.length();
                for (int i = 0; i < len; i++) {
                    String key = data.optString(i);
                    if (LangUtil.hasLength(key)) {
                        send(key, text, flag);
                    }
                }
                data.pop();
            } else {
                String key = data.optString(FIELD_KEY);
                if (LangUtil.hasLength(key)) {
                    send(key, text, flag);
                }
            }
        } else {
            // Each array element is entered with ofModal, handled by this same method and left
            // with pop(), so nested arrays are walked recursively.
            int len = data.length();
            for (int i = 0; i < len; i++) {
                data.ofModal(i);
                send(data);
                data.pop();
            }
        }
    }

}
