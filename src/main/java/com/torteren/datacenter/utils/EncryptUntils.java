/*
 * Encrypts and decrypts byte arrays with a 32-round block cipher on 8-byte blocks. encrypt pads
 * the input PKCS#5-style, then enciphers each block in place. decrypt runs the rounds backwards
 * block by block and strips the padding. Both turn a string into four 32-bit key words through
 * keyOf, and they move between bytes and big-endian ints with getInt and putInt.
 */
package com.torteren.datacenter.utils;

import java.nio.charset.StandardCharsets;

/**
 * TEA 加解密 (32 轮, 8 字节分组, PKCS#5 填充), 密钥为 teaKey 的 UTF-8 字节 (补 0 / 截断到 16 字节)
 */
public class EncryptUntils {
    // 签入时服务器下发的密钥
    public static String teaKey;

    private static final int DELTA = 0x9E3779B9;

    public static byte[] encrypt(byte[] data, String key) {
        int[] k = keyOf(key);
        int len = data == null ? 0 : data.length;
        // The pad is always 1 to 8 bytes. A 16-byte input gets a whole extra block of eight 8s,
        // and a 5-byte input gets three 3s. Null counts as empty and yields one block of eight 8s.
        int pad = 8 - len % 8;
        byte[] out = new byte[len + pad];
        if (len > 0) {
            System.arraycopy(data, 0, out, 0, len);
        }
        for (int i = len; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        for (int off = 0; off < out.length; off += 8) {
            int v0 = getInt(out, off), v1 = getInt(out, off + 4), sum = 0;
            for (int i = 0; i < 32; i++) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
            putInt(out, off, v0);
            putInt(out, off + 4, v1);
        }
        return out;
    }

    /**
     * 解密; 长度或填充不对时抛 IllegalArgumentException
     */
    public static byte[] decrypt(byte[] data, String key) {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            throw new IllegalArgumentException("bad TEA length");
        }
        int[] k = keyOf(key);
        byte[] out = data.clone();
        for (int off = 0; off < out.length; off += 8) {
            // sum starts where 32 additions leave it in encryption, since int overflow wraps the
            // same way both times. The two half-updates then undo the encryption steps in reverse
            // order.
            int v0 = getInt(out, off), v1 = getInt(out, off + 4), sum = DELTA * 32;
            for (int i = 0; i < 32; i++) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
            putInt(out, off, v0);
            putInt(out, off + 4, v1);
        }
        // The last byte gives the pad count. A value outside 1..8, including the negative values
        // from bytes of 0x80 and up, is rejected.
        int pad = out[out.length - 1];
        if (pad < 1 || pad > 8) {
            throw new IllegalArgumentException("bad TEA padding");
        }
        byte[] plain = new byte[out.length - pad];
        System.arraycopy(out, 0, plain, 0, plain.length);
        return plain;
    }

    private static int[] keyOf(String key) {
        // The key's UTF-8 bytes are zero-filled or cut to exactly 16, then split into four
        // big-endian ints.
        byte[] b = new byte[16];
        if (key != null) {
            byte[] kb = key.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(kb, 0, b, 0, Math.min(16, kb.length));
        }
        return new int[] { getInt(b, 0), getInt(b, 4), getInt(b, 8), getInt(b, 12) };
    }

    private static int getInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
