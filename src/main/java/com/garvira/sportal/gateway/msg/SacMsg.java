/*
 * Writes and reads a TLV body of big-endian ints and length-prefixed UTF-8 strings. The
 * no-argument constructor makes a writer, whose bytes toBytes returns. The byte-array constructor
 * makes a reader, whose getInt and getStr calls must follow the order in which the fields were
 * written.
 */
package com.garvira.sportal.gateway.msg;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A TLV message body: fields written in order, an int as 4 big-endian bytes and a string as its
 * 4-byte byte length followed by its UTF-8 bytes; read back in the same order.
 */
public class SacMsg {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer in;

    public SacMsg() {
    }

    public SacMsg(byte[] body) {
        in = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the four shifts emit the
     * bytes from high to low: 258 becomes 00 00 01 02.
     */
    public SacMsg putInt(int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
        return this;
    }

    /** A null string is written as an empty one. */
    public SacMsg putStr(String value) {
        // Example: "ab" becomes 00 00 00 02 followed by its two bytes. The length counts bytes,
        // not characters.
        byte[] bytes = value != null ? value.getBytes(UTF8) : new byte[0];
        putInt(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public int getInt() {
        return in.getInt();
    }

    /** The next string field; a message read as a whole JSON text gives all of it. */
    public String getStr() {
        // With no input buffer, the writer's own bytes come back as one text.
        if (in == null) return new String(out.toByteArray(), UTF8);
        // Fewer than four bytes left cannot hold a length, so the result is empty.
        if (in.remaining() < 4) return "";
        int len = in.getInt();
        // A negative length, or one longer than what remains, means the bytes are plain text. A
        // JSON text starting with '{' reads as a length far above what remains, so it lands here.
        if (len < 0 || len > in.remaining()) {
            // not a TLV string: the rest is the text itself
            in.position(in.position() - 4);
            byte[] rest = new byte[in.remaining()];
            in.get(rest);
            return new String(rest, UTF8);
        }
        byte[] bytes = new byte[len];
        in.get(bytes);
        return new String(bytes, UTF8);
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
