/*
 * Static helpers that read a key=value configuration file into a map and return a slice of an MD5
 * hex digest. The KEY_ constants name the entries that callers look up in that map.
 */
package com.torteren.datacenter.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Utils {
    // AppConfig.prop 中的键
    public static final String KEY_CHECKIN_IP = "checkin_ip";
    public static final String KEY_SOCKET_IP = "socket_ip";
    public static final String KEY_SOCKET_PORT = "socket_port";
    public static final String KEY_BIZ_IP = "biz_ip";
    public static final String KEY_BIZ_TOKENKEY = "biz_tokenkey";
    public static final String KEY_FILE_IP = "file_ip";

    /**
     * 读取配置文件: 每行 key=value, '#' 开头为注释
     */
    public static HashMap<String, String> parseConfigFile(File file) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int idx = line.indexOf('=');
                // Lines are trimmed first, so indented '#' lines are comments too. A line with no
                // '=', or one that starts with '=' and so has an empty key, is skipped.
                if (line.startsWith("#") || idx <= 0) {
                    continue;
                }
                // Only the first '=' splits the line, so "a=b=c" maps a to "b=c". A key that
                // appears again overwrites its earlier value.
                map.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
            }
        } finally {
            // The finally block closes the reader even when a read throws.
            reader.close();
        }
        return map;
    }

    /**
     * MD5 小写十六进制串的 [start, end) 部分
     */
    public static String getMD5Str(String s, int start, int end) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            // The hex string is always 32 characters long, so the arguments must satisfy 0 <=
            // start <= end <= 32 or substring throws. For example, (s, 8, 24) returns the middle
            // 16 characters.
            return sb.substring(start, end);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
