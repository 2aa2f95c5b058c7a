/*
 * Wraps android.util.Base64 with two variants. BASE64URL_FLAGS is used by encode, both
 * encodeToString overloads by default, decode and decodeToString. The standard alphabet is used by
 * the decodeDefault methods and the bitmap helpers. bitmap2String compresses a bitmap to PNG and
 * encodes it with DEFAULT, and string2Bitmap reverses that, returning null when either step fails.
 */
package com.zentafen.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * BASE64编码解码
 */
@SuppressWarnings("unused")
public class Base64Utils {

    /**
     * URL-safe alphabet with '-' and '_' in place of '+' and '/', no '=' padding and no line
     * breaks; one input byte encodes to 2 characters instead of 4.
     */
    public static final int BASE64URL_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * bitmap 转 string
     *
     * @param bitmap bitmap
     * @return String
     */
    public static String bitmap2String(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // DEFAULT pads with '=' and inserts line breaks, so this text differs from the URL-safe
        // encoders below.
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * BASE64解码
     *
     * @param base64 base64字符串
     * @return 字节流
     */
    public static byte[] decode(String base64) {
        // Decodes with the URL-safe flags, so text using '+' or '/' from a DEFAULT encoding is
        // rejected with an IllegalArgumentException rather than decoded.
        return decode(base64.getBytes());
    }

    public static byte[] decodeDefault(String base64) {
        return Base64.decode(base64.getBytes(), Base64.DEFAULT);
    }

    /**
     * 以URL安全格式编码为字符串
     */
    public static String decodeToString(byte[] input) {
        // Encodes rather than decodes: the result is URL-safe text identical to
        // encodeToString(byte[]).
        return Base64.encodeToString(input, BASE64URL_FLAGS);
    }

    /**
     * BASE64字节码加码
     *
     * @param binaryData 字节流
     * @return 字节流
     */
    public static byte[] encode(byte[] binaryData) {
        return Base64.encode(binaryData, BASE64URL_FLAGS);
    }

    /**
     * BASE64字符串加码
     *
     * @param binaryData 字节流
     */
    public static String encodeToString(byte[] binaryData) {
        return encodeToString(binaryData, BASE64URL_FLAGS);
    }

    /**
     * String to bitmap
     *
     * @param string String
     * @return Bitmap
     */
    public static Bitmap string2Bitmap(byte[] string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;

        try {
            // Bad Base64 throws IllegalArgumentException, and bytes that are not an image make
            // decodeByteArray return null; both cases end with a null return.
            byte[] byteArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                    byteArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * BASE64解码
     *
     * @param input 字节码
     * @return 字节码
     */
    public static byte[] decode(byte[] input) {
        return Base64.decode(input, BASE64URL_FLAGS);
    }

    public static byte[] decodeDefault(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * Lets callers choose any Base64 flag combination; the single-argument overload fixes it to
     * BASE64URL_FLAGS.
     */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    /**
     * String to bitmap
     *
     * @param string String
     * @return Bitmap
     */
    public static Bitmap string2Bitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;

        try {
            // Same as the byte[] overload, but the Base64 text is passed as a String.
            byte[] byteArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                    byteArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
