/*
 * Converts IPv4 addresses between dotted strings, byte arrays and unsigned 32-bit values held in a
 * long, and does raw IPv4 packet work. ipToLong, longToIP, maskToLen and lenToMask feed the rule
 * parser ipRulesToPool and the CIDR splitter ipRangeToCIDR. cidrToRoute turns the SPIPCIDR results
 * into network/mask strings. The packet helpers read headers in place: getDstIP and IPHeader
 * decode fields, and fixIPPacketMSS rewrites the MSS of TCP SYN packets and recomputes their
 * checksum.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRouteItem;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SPIPUtil {

    /**
     * Returns the input unchanged when resolution fails; a host name may trigger a DNS lookup, so
     * the call can block.
     */
    public static String nameToIP(String name) {
        String ip = name;
        try {
            ip = InetAddress.getByName(name).getHostAddress();
        } catch (Exception ignored) {
        }
        return ip;
    }

    public static boolean isIPv4(String ip) {
        try {
            // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and then fails
            // in parseInt instead of passing.
            String[] parts = ip.split("\\.", -1);
            if (parts.length == 4) {
                for (String item : parts) {
                    int v = Integer.parseInt(item);
                    if (v >= 0 && v <= 0xff) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static int validateIP(String ip) {
        try {
            // Host names are resolved too, so a resolvable name yields 4 or 6; 0 means the lookup
            // failed.
            InetAddress addr = InetAddress.getByName(ip);
            if (addr instanceof Inet4Address) {
                return 4;
            } else if (addr instanceof Inet6Address) {
                return 6;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static long bytesToLong(byte[] buf) {
        if (buf != null && buf.length == 4) {
            long mask = 0xFF;
            long ip = 0;
            // The cast sign-extends each byte, so the shifted mask strips the extra bits; e.g.
            // {192,168,1,1} gives 0xC0A80101 = 3232235777.
            ip += ((long) buf[0] << 24) & (mask << 24);
            ip += ((long) buf[1] << 16) & (mask << 16);
            ip += ((long) buf[2] << 8) & (mask << 8);
            ip += (buf[3]) & 0xFF;

            // ip is already in 0..2^32-1 here, so this step returns it unchanged.
            long variance = 0x100000000L;
            return ((ip + variance) % variance);
        }
        return 0;
    }

    public static long ipToLong(String strIP) {
        long result = -1;
        try {
            String[] strIPList = strIP.split("\\.");
            result = (Long.parseLong(strIPList[0]) << 24)
                    + (Integer.parseInt(strIPList[1]) << 16)
                    + (Integer.parseInt(strIPList[2]) << 8)
                    + Integer.parseInt(strIPList[3]);
        } catch (Exception ignored) {

        }
        return result & 0xffffffffL;
    }

    public static String longToIP(long ip) {
        StringBuilder sb = new StringBuilder();
        sb.append((ip >> 24) & 0xFF).append(".");
        sb.append((ip >> 16) & 0xFF).append(".");
        sb.append((ip >> 8) & 0xFF).append(".");
        sb.append((ip) & 0xFF);
        return sb.toString();
    }

    public static int maskToLen(String mask) {
        long imask = ipToLong(mask);
        imask = imask + 0x100000000L;
        int count = 0;
        while ((imask & 0x01) == 0) {
            imask = imask >> 1;
            count++;
        }
        if (imask == (0x1FFFFFFFFL >> count)) {
            return 32 - count;
        }
        return 32;
    }

    public static String lenToMask(int len) {
        long mask = 0xFFFFFFFFL;
        mask = mask >> len;
        mask = 0xFFFFFFFFL & (~mask);
        return longToIP(mask);
    }

    public static byte[] ipToBytes(String ip) {
        // Gives one byte per dotted part, so the array length follows the input; values above 127
        // wrap to negative bytes.
        String[] ar = ip.split("\\.");
        byte[] ip_bytes = new byte[ar.length];
        for (int i = 0; i < ip_bytes.length; i++) {
            ip_bytes[i] = (byte) Integer.parseInt(ar[i]);
        }
        return ip_bytes;
    }

    /**
     * Splits the inclusive range start..end into aligned CIDR blocks, appended in ascending order
     * while recursing on the remainder. Each block is the largest power of two that divides start
     * and fits in the remaining count. Example start 4, end 10: 4/30 covers 4..7, 8/31 covers
     * 8..9, then 10/32.
     */
    public static void ipRangeToCIDR(List<SPIPCIDR> retList, long start, long end) {
        long diff = end - start + 1;
        int len = 32;
        long xlen = 1;
        // largest aligned block starting at start that fits in the range
        long shifted = start;
        while ((shifted & 0x01) == 0) {
            if ((xlen * 2) <= diff) {
                shifted = shifted >> 1;
                xlen = xlen * 2;
                len = len - 1;
            } else {
                break;
            }
        }

        retList.add(new SPIPCIDR(start, len));

        // xlen now becomes the first address after the block just added.
        xlen = start + xlen;

        if (xlen <= end) {
            ipRangeToCIDR(retList, xlen, end);
        }
    }

    public static SPIPRouteItem cidrToRoute(SPIPCIDR cidr) {
        SPIPRouteItem routeItem = new SPIPRouteItem();
        routeItem.network = longToIP(cidr.address);
        routeItem.mask = lenToMask(cidr.prefix);
        return routeItem;
    }

    public static SPIPPool ipRulesToPool(String rules, String separator) {
        SPIPPool ipPool = new SPIPPool();
        // Pattern.quote makes the separator literal, so "." or "|" split as plain text. Each
        // trimmed rule is read as ip/mask first, then ip1-ip2, else as a single address.
        String[] list = rules.split(Pattern.quote(separator));
        for (String r : list) {
            String rule = r.trim();
            if (TextUtils.isEmpty(rule)) {
                continue;
            }
            int spos = rule.indexOf("/");
            if (spos != -1) {
                String ip = rule.substring(0, spos);
                String mask = rule.substring(spos + 1);
                ipPool.pushIPMask(ip, mask);
            } else {
                spos = rule.indexOf("-");
                if (spos != -1) {
                    String ip1 = rule.substring(0, spos);
                    String ip2 = rule.substring(spos + 1);
                    ipPool.pushIPRange(ip1, ip2);
                } else {
                    // Single addresses equal to 0 or 0xFFFFFFFF are dropped, and unparsable text
                    // becomes 0xFFFFFFFF, so it is dropped too.
                    long iX = ipToLong(rule);
                    if (iX > 0 && iX < 0xffffffffL) {
                        ipPool.pushIP(iX);
                    }
                }
            }
        }
        return ipPool;
    }

    public static long getStartAddress(long address, long subnet) {
        return address & subnet;
    }

    public static long getEndAddress(long address, long subnet) {
        long inverseSubnetMask = ~subnet;
        return ((address & subnet) | inverseSubnetMask) & 0xffffffffL;
    }

    public static boolean isMulticast(long address) {
        if (address >= 0xE0000000L && address <= 0xEFFFFFFFL) {//multicast ip range : 224.0.0.0 ~ 239.255.255.255
            return true;
        }
        return false;
    }

    public static boolean isLoopback(long address) {
        if (address >= 0x7F000000L && address <= 0x7FFFFFFFL) {//loopback ip range : 127.0.0.0 ~ 127.255.255.255
            return true;
        }
        return false;
    }

    public static String logIPHead(byte[] data, int offset) {
        IPHeader info = IPHeader.parse(data, offset);
        return info.toString();
    }

    /**
     * 获取DNS
     */
    public static Set<String> getSystemDnsList() {
        Set<String> dnsList = new HashSet<>();
        try {
            // SystemProperties is a hidden platform class, so its get(String) is reached by
            // reflection, and the set stays empty if that lookup fails. Each key is read
            // separately, so one failing key does not stop the rest; blank values are skipped, and
            // the HashSet keeps no key order.
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class);
            String[] dns_keys = new String[]{
                    "net.dns1", "net.dns2",
                    "net.eth0.dns1", "net.eth0.dns2",
                    "net.rmnet0.dns1", "net.rmnet0.dns2",
                    "dhcp.tiwlan0.dns1", "dhcp.tiwlan0.dns2"};
            for (String dns_key : dns_keys) {
                try {
                    String dns_item = SPStringUtil.opt((String) method.invoke(null, dns_key));
                    if (dns_item.length() > 0 && !dnsList.contains(dns_item)) {
                        dnsList.add(dns_item);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ignored) {
        }

        return dnsList;
    }

    public static long getDstIP(byte[] buffer, int offset) {
        long[] dataNums = new long[4];
        // Bytes 16..19 of an IPv4 header hold the destination address, combined big-endian into an
        // unsigned value.
        dataNums[0] = (buffer[offset + 16] & 0xFF);
        dataNums[1] = (buffer[offset + 17] & 0xFF);
        dataNums[2] = (buffer[offset + 18] & 0xFF);
        dataNums[3] = (buffer[offset + 19] & 0xFF);

        return (dataNums[0] << 24) + (dataNums[1] << 16) + (dataNums[2] << 8) + dataNums[3];
    }


    /**
     * Edits the packet in place. Packets of 48 bytes or less, non-IPv4 packets, non-TCP packets
     * and segments without SYN are returned untouched.
     */
    public static void fixIPPacketMSS(byte[] buffer, int offset, int count) {
        //check ip packet length
        if (count <= (20 + 20 + 8)) {
            return;
        }

        // wrap keeps array indexes as buffer positions, so the absolute offsets below address the
        // same bytes, and the limit offset+count bounds the checksum loop.
        ByteBuffer ipBuf = ByteBuffer.wrap(buffer, offset, count);

        int ver = (buffer[offset] >> 4) & 0xF;
        int hdrLen = (buffer[offset] & 0xF) * 4;

        int proto = (buffer[offset + 9] & 0xFF);
        int tcpOffset = offset + hdrLen;
        // The low nibble of TCP byte 13 holds the SYN bit (0x02). hdrLen is IHL times 4 in bytes,
        // so tcpOffset skips any IP options.
        int flag = buffer[tcpOffset + 13] & 0xF;
        //check syn
        if (ver != 4 || proto != 6 || (flag & 2) <= 0) {
            return;
        }

        // Reads the two bytes at TCP offset 22, the value of an MSS option placed first among the
        // options (kind and length at 20 and 21).
        ipBuf.position(tcpOffset + 20 + 2);
        int mss = ipBuf.getShort();
        if (mss <= 1400) {
            return;
        }
        //fix mss
        ipBuf.position(tcpOffset + 20 + 2);
        // Values of 1400 or less were kept above; larger ones are lowered to 1360.
        ipBuf.putShort((short) 1360);
        //fix checksum
        ipBuf.position(tcpOffset + 16);
        // The checksum field must be zero while the new sum is computed.
        ipBuf.putShort((short) 0);
        int ip_header_off = offset + 12;
        // Summing from IP offset 12 to the end of the packet covers the source and destination
        // addresses of the pseudo-header plus the whole TCP segment.
        ipBuf.position(ip_header_off);
        short tcpcsum = checksum(ipBuf, count, hdrLen);

        ipBuf.position(tcpOffset + 16);
        ipBuf.putShort(tcpcsum);
    }

    /**
     * Sums 16-bit big-endian words from the buffer's position to its limit; an odd last byte
     * counts as the high byte of a final word.
     */
    private static short checksum(ByteBuffer b, int off, int offset) {
        int sum = 0;
        while (b.remaining() > 1) {
            int s = ((b.get() << 8) & 0xFF00) + (b.get() & 0xFF);
            sum += s;
        }
        if (b.remaining() > 0) {
            sum += (b.get() << 8) & 0xFF00;
        }

        // off minus offset is the packet count minus the IP header length, i.e. the TCP length,
        // and 6 is the TCP protocol number; both are pseudo-header words.
        sum += (off - offset + 6);

        // Folds carries back into the low 16 bits; the one's complement of the result is the
        // checksum.
        while (sum >> 16 > 0) {
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        return (short) (~sum & 0xFFFF);
    }

    public static class IPHeader {

        public int version;
        public String protocolName;
        public int headerLength;
        public int serviceType;
        public int packetLength;

        public int id;
        public int flag;
        public int offset;
        public int ttl;

        public int protocol;
        public int checksum;
        public String src_ip;
        public String dst_ip;

        public int src_port;
        public int dst_port;

        public static IPHeader parse(byte[] buffer, int offset) {
            ByteBuffer buf = ByteBuffer.allocate(24);
            // Copies at most 24 bytes, the 20-byte fixed header plus four more; missing bytes stay
            // zero because allocate zero-fills. The Buffer cast makes rewind resolve to
            // Buffer.rewind(), which exists on every runtime, rather than the ByteBuffer override
            // added in Java 9.
            buf.put(buffer, offset, Math.min(buffer.length - offset, 24));
            ((Buffer) buf).rewind();

            IPHeader info = new IPHeader();
            byte versionAndHeaderLen = buf.get();
            info.version = (versionAndHeaderLen >> 4) & 0xF;
            // headerLength keeps the raw IHL in 32-bit words, unlike fixIPPacketMSS, which
            // converts it to bytes.
            info.headerLength = (versionAndHeaderLen & 0xF);
            info.serviceType = buf.get() & 0xFF;
            info.packetLength = 0xFFFF & buf.getShort();

            info.id = 0xFFFF & buf.getShort();
            short flagAndOffset = buf.getShort();
            // flag takes the top three bits of the flags/fragment word, and offset takes the low
            // 13.
            info.flag = (flagAndOffset >> 13) & 0xF;
            info.offset = (flagAndOffset & 0x1FFF);
            info.ttl = (buf.get() & 0xFF);
            info.protocol = (buf.get() & 0xFF);

            if (info.protocol == 6) {
                info.protocolName = "TCP";
            } else if (info.protocol == 17) {
                info.protocolName = "UDP";
            } else {
                info.protocolName = String.valueOf(info.protocol);
            }

            info.checksum = (0xFFFF & buf.getShort());
            // Each ip2Str call advances the buffer by four bytes, so the source must be read
            // before the destination.
            info.src_ip = info.ip2Str(buf);
            info.dst_ip = info.ip2Str(buf);
            if (info.protocol == 6 || info.protocol == 17) {
                // These come from bytes 20..23 of the copy, which hold the ports only when the
                // header has no options.
                info.src_port = buf.getShort();
                info.dst_port = buf.getShort();
            }
            return info;
        }

        public void str2IP(ByteBuffer buf, String ip) {
            String ar[] = ip.split("\\.");
            for (int i = 0; i < 4; i++) {
                buf.put(Byte.parseByte(ar[i]));
            }
        }

        public String ip2Str(ByteBuffer buf) {
            int ip1 = buf.get() & 0xFF;
            int ip2 = buf.get() & 0xFF;
            int ip3 = buf.get() & 0xFF;
            int ip4 = buf.get() & 0xFF;
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip1, ip2, ip3, ip4);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("IPHeader[").append(protocolName).append(" ");
            sb.append(this.src_ip).append("->").append(this.dst_ip);
            sb.append("]");
            return sb.toString();
        }
    }
}
