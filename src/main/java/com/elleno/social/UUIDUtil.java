/*
 * Builds 16-byte version 1 UUIDs from the clock, a 14-bit clock sequence and a 48-bit node chosen
 * once by init. createAsBytes calls init(null) itself when no node is set, so calling init first
 * with a MAC only decides which node is used. lastTime is shared between calls, so two ids made in
 * the same millisecond still differ.
 */
package com.elleno.social;

import java.security.SecureRandom;

/**
 * 基于时间的 UUID（版本 1）：节点取设备 MAC 地址，时钟序列随机；消息 id（cid）由此生成。
 */
public class UUIDUtil {
    /** 1582-10-15 到 1970-01-01 之间的 100 纳秒数 */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;

    /**
     * -1 marks the uninitialised state that isInit and createAsBytes test.
     */
    private static long node = -1;
    private static int clockSeq;
    private static long lastTime;

    public static boolean isInit() {
        return node != -1;
    }

    /**
     * mac 形如 "aa:bb:cc:dd:ee:ff"；无法解析时使用随机节点（带多播位）。
     */
    public static synchronized void init(String mac) {
        SecureRandom random = new SecureRandom();
        long nd = 0;
        String hex = mac != null ? mac.replaceAll("[^0-9a-fA-F]", "") : "";
        if (hex.length() == 12) {
            nd = Long.parseLong(hex, 16);
        } else {
            // Keeps 48 random bits and sets the multicast bit of the first octet.
            nd = (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
        }
        node = nd;
        clockSeq = random.nextInt() & 0x3FFF;
    }

    public static synchronized byte[] createAsBytes() {
        if (node == -1) init(null);
        long time = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
        // Time counts in 100-ns units. If the clock has not advanced past the last value, the
        // value is bumped by one, so consecutive ids are strictly increasing.
        if (time <= lastTime) time = lastTime + 1;
        lastTime = time;
        // Rearranges time into the low, mid and high fields. The 0x1000 puts version 1 in bits 12
        // to 15.
        long msb = (time << 32) | ((time & 0xFFFF00000000L) >>> 16) | 0x1000 | ((time >>> 48) & 0x0FFF);
        // The 0x8000 sets the variant bits above the 14-bit sequence, and the node fills the low
        // 48 bits.
        long lsb = ((long) (clockSeq | 0x8000) << 48) | node;
        byte[] bytes = new byte[16];
        writeLong(bytes, 0, msb);
        writeLong(bytes, 8, lsb);
        return bytes;
    }

    /** 大端序读取 8 字节 */
    public static long readLong(byte[] bytes, int offset) {
        long val = 0;
        for (int i = 0; i < 8; i++) {
            val = (val << 8) | (bytes[offset + i] & 0xFF);
        }
        return val;
    }

    private static void writeLong(byte[] bytes, int offset, long val) {
        for (int i = 7; i >= 0; i--) {
            bytes[offset + i] = (byte) val;
            val >>>= 8;
        }
    }

    /** 十六进制串转字节（忽略 '-'） */
    public static byte[] parseHex(String hex) {
        hex = hex.replace("-", "");
        // An odd trailing digit is dropped because the length is halved. A pair that is not hex
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
