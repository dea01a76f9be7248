package com.almelia.yidudao.common;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编解码工具：请求/应答的base64编码，密码的MD5摘要
 */
public class CyptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * MD5摘要，32位小写十六进制
     */
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static char[] base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
    }

    /**
     * 不是base64的内容（如上传接口直接返回的JSON）原样返回其字节
     */
    public static byte[] base64Decode(char[] data) {
        String str = new String(data);
        try {
            return Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return str.getBytes(UTF_8);
        }
    }
}
