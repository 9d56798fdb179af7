/*
 * Hashes UTF-8 text with MD5 and returns a prefix of the lowercase hex digest.
 */
package com.fennovel.jimivideoplayer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Description: MD5工具
 */
public class MD5Util {

    /**
     * 计算文本的小写十六进制MD5，并截取前length个字符
     *
     * @param text   原文
     * @param length 保留的字符数（最多32）
     * @return MD5字符串
     */
    public static String md5(String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Two hex characters per byte. The 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            // A length of 12 keeps the first 12 characters. A length above 32 or below 0 makes
            // substring throw.
            return sb.substring(0, length);
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires MD5 support, so this is reached only on a nonconforming runtime.
            throw new IllegalStateException(e);
        }
    }
}
