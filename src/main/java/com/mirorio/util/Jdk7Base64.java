/*
 * Converts between byte arrays and standard Base64 text with '=' padding, returning null for null
 * input. A static initializer builds a reverse lookup from the 64-character alphabet before either
 * method runs. encode packs each group of up to three bytes into 24 bits and emits four
 * characters. decode unpacks groups of four characters back into up to three bytes, sizing its
 * output from the input length minus trailing padding.
 */
package com.mirorio.util;

/**
 * 仅支持标准 JDK 7 的 Base64 编解码实现。
 * 不依赖第三方库，也不依赖 java.util.Base64、java.util.Base64.Decoder 及 Java 8+ API。
 * 兼容 NULL 安全与标准 Base64 填充规则。
 */
public class Jdk7Base64 {
    /**
     * Base64 标准编码表
     */
    private static final char[] ENCODE_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * 解码索引表
     */
    private static final int[] DECODE_TABLE = new int[128];

    static {
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < ENCODE_TABLE.length; i++) {
            DECODE_TABLE[ENCODE_TABLE[i]] = i;
        }
        // '=' maps to 0 so padding adds only zero bits when a group is unpacked.
        DECODE_TABLE['='] = 0;
    }

    private Jdk7Base64() {
    }

    /**
     * Base64 编码（NULL 安全）
     *
     * @param src 原始字节数组
     * @return Base64 编码后的字符串，如果 src 为 null 则返回 null
     */
    public static String encode(byte[] src) {
        if (src == null) {
            return null;
        }

        int len = src.length;
        // Four characters per started triple, e.g. 4 bytes give room for 8.
        StringBuilder sb = new StringBuilder(((len + 2) / 3) * 4);
        int i = 0;
        int remain = len;

        while (remain > 0) {
            int b0 = src[i++] & 0xFF;
            // Missing bytes count as zero and their characters become '='; e.g. the single byte
            // 0x4D gives "TQ==".
            int b1 = (remain > 1) ? (src[i++] & 0xFF) : 0;
            int b2 = (remain > 2) ? (src[i++] & 0xFF) : 0;
            int bits = (b0 << 16) | (b1 << 8) | b2;

            sb.append(ENCODE_TABLE[(bits >>> 18) & 0x3F]);
            sb.append(ENCODE_TABLE[(bits >>> 12) & 0x3F]);
            sb.append((remain > 1) ? ENCODE_TABLE[(bits >>> 6) & 0x3F] : '=');
            sb.append((remain > 2) ? ENCODE_TABLE[bits & 0x3F] : '=');

            remain -= 3;
        }
        return sb.toString();
    }

    /**
     * Base64 解码（NULL 安全）
     *
     * @param base64 Base64 编码的字符串
     * @return 解码后的字节数组，如果输入为 null 则返回 null
     */
    public static byte[] decode(String base64) {
        if (base64 == null) {
            return null;
        }

        char[] src = base64.toCharArray();
        int len = src.length;

        // 统计末尾填充符数量
        int pad = 0;
        for (int i = len - 1; i >= 0 && src[i] == '='; i--) {
            pad++;
        }

        // E.g. "TQ==": 4*6/8 = 3, minus 2 padding = 1 byte.
        int rawLen = (len * 6 / 8) - pad;
        byte[] out = new byte[rawLen];

        int i = 0, op = 0;
        while (i < len) {
            int a = DECODE_TABLE[src[i++]];
            int b = i < len ? DECODE_TABLE[src[i++]] : 0;
            int c = i < len ? DECODE_TABLE[src[i++]] : 0;
            int d = i < len ? DECODE_TABLE[src[i++]] : 0;

            int bits = (a << 18) | (b << 12) | ((c & 0x3F) << 6) | (d & 0x3F);
            // The op < rawLen checks drop bytes that come only from padding.
            if (op < rawLen) out[op++] = (byte) (bits >> 16);
            if (op < rawLen) out[op++] = (byte) (bits >> 8);
            if (op < rawLen) out[op++] = (byte) (bits);
        }
        return out;
    }

}
