/*
 * Converts between byte arrays and hex strings, reads a big-endian short, and parses
 * colon-separated MAC text into six bytes. Null or empty inputs give an empty or zero-filled
 * result instead of an exception.
 */
package com.baidu.trace.c;

import android.text.TextUtils;

public final class f {

    private static final byte[] a = "0123456789abcdef".getBytes();

    /**
     * Maps one hex digit to its value without validation, so 'F' and 'f' both give 15. Any other
     * character still yields some value in 0..15 because of the mask.
     */
    private static int a(char c) {
        if (c >= 'a')
            return (c - 'a' + 10) & 0x0f;
        if (c >= 'A')
            return (c - 'A' + 10) & 0x0f;
        return (c - '0') & 0x0f;
    }

    /**
     * 转换成十六进制
     * 
     * @return 十六进制字符串
     */
    public static String a(byte[] bytes) {

        if (bytes == null)
            return "";

        byte[] buf = new byte[2 * bytes.length];

        int bi = 0;

        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, so byte 0xAB gives "ab". The mask undoes the sign
            // extension that >> applies to negative bytes.
            buf[bi++] = a[(bytes[i] >> 4) & 0x0f];
            buf[bi++] = a[bytes[i] & 0x0f];
        }

        return new String(buf);
    }

    /**
     * The size argument is not read. The first two bytes form a signed big-endian value, for
     * example {0x01, 0x02} gives 258. Arrays shorter than two bytes give 0.
     */
    public static short a(byte[] bytes, int size) {

        short value = 0;

        if (bytes == null || 2 > bytes.length)
            return value;

        value = (short) ((bytes[0] << 8) | (bytes[1] & 0xff));

        return value;

    }

    public static byte[] a(String string) {
        // Uses the platform default charset.
        return string == null ? new byte[0] : string.getBytes();
    }

    public static byte[] b(String mac) {

        byte[] macBytes = new byte[6];
        String[] sbuff;

        if (!TextUtils.isEmpty(mac)) {
            try {
                sbuff = mac.split(":");
                // At most six fields are parsed. A field that fails to parse ends the loop and
                // leaves that byte and later ones zero, so "aa:bb" gives {0xaa, 0xbb, 0, 0, 0, 0}.
                int size = (6 > sbuff.length) ? sbuff.length : 6;
                for (int index = 0; index < size; index++) {
                    macBytes[index] = (byte) Integer.parseInt(sbuff[index], 16);
                }
            } catch (Exception e) {

            }
        }

        return macBytes;

    }

    /**
     * 将十六进制字符串转换成字节数组
     */
    public static byte[] c(String s) {

        byte[] bytes;

        if (TextUtils.isEmpty(s)) {
            bytes = new byte[0];
        } else {
            // Two characters make one byte, so an odd trailing character is ignored.
            bytes = new byte[s.length() / 2];

            for (int ci = 0, bi = 0; bi < bytes.length; bi++) {
                char c0 = s.charAt(ci++);
                char c1 = s.charAt(ci++);
                bytes[bi] = (byte) ((a(c0) << 4) | a(c1));
            }
        }

        return bytes;
    }

}
