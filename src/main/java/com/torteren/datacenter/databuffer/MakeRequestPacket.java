/*
 * Builds the plain JSON bodies for login and logout and wraps or unwraps them as length-prefixed
 * encrypted frames. frame encrypts the body with a key and prepends length, command and sequence;
 * readFrame reverses this from a blocking stream. The one-key overloads read EncryptUntils.teaKey
 * at call time, so frames use whatever key is set then. NetworkCenterProxy uses frame to send and
 * readFrame in its reader loop.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.utils.EncryptUntils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 请求包与 socket 帧 (客户端和服务器共用).
 * 帧格式(大端): int 长度(其后字节数), short 命令号, int 序号, 包体 = TEA(UTF-8 JSON)
 */
public class MakeRequestPacket {
    public static final short CMD_LOGIN = 0x0011;
    public static final short CMD_LOGIN_ACK = 0x0012;
    public static final short CMD_LOGOUT = 0x0013;
    public static final short CMD_LOGOUT_ACK = 0x0014;
    public static final short CMD_PUSH = 0x0020;

    /**
     * A length above this cap, 1 MiB, is rejected before the body buffer is allocated.
     */
    private static final int MAX_FRAME = 1 << 20;

    /** 一个已解密的帧 */
    public static class Frame {
        public final short cmd;
        public final int seq;
        public final byte[] body;

        public Frame(short cmd, int seq, byte[] body) {
            this.cmd = cmd;
            this.seq = seq;
            this.body = body;
        }
    }

    /**
     * 登录请求包体 (明文 JSON), 由 NetworkCenterProxy.userValidate 组帧发送
     */
    public static byte[] makeLogin_0x0011(int userId, String sessionId, byte systemType, String osVersion,
            String model, String imei, String appVersion, String appPackageLastName) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("sessionId", sessionId);
            jo.put("systemType", systemType);
            jo.put("osVersion", osVersion);
            jo.put("model", model);
            jo.put("imei", imei);
            jo.put("appVersion", appVersion);
            jo.put("pkg", appPackageLastName);
            return jo.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // JSONException is turned into an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 登出请求包体 (明文 JSON)
     */
    public static byte[] makeLoginOut_0x0013(int userId, byte systemType) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("systemType", systemType);
            return jo.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 用 EncryptUntils.teaKey 组帧 */
    public static byte[] frame(short cmd, int seq, byte[] plainJson) {
        return frame(cmd, seq, plainJson, EncryptUntils.teaKey);
    }

    public static byte[] frame(short cmd, int seq, byte[] plainJson, String key) {
        byte[] body = EncryptUntils.encrypt(plainJson, key);
        // The capacity of 10 covers the 4-byte length, 2-byte command and 4-byte sequence.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(10 + body.length);
        DataOutputStream out = new DataOutputStream(bos);
        try {
            // The length counts the command, sequence and body but not itself. Example: a 16-byte
            // encrypted body gives length 22 and a 26-byte frame.
            out.writeInt(2 + 4 + body.length);
            out.writeShort(cmd);
            out.writeInt(seq);
            out.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /** 用 EncryptUntils.teaKey 读一帧 */
    public static Frame readFrame(InputStream in) throws IOException {
        return readFrame(in, EncryptUntils.teaKey);
    }

    /**
     * 阻塞读取一帧并解密; 流结束抛 EOFException, 帧错误抛 IOException
     */
    public static Frame readFrame(InputStream in, String key) throws IOException {
        DataInputStream din = new DataInputStream(in);
        // readInt throws EOFException when the stream ends, which ends NetworkCenterProxy's reader
        // loop.
        int length = din.readInt();
        // Below 6 there is no room for the command and sequence.
        if (length < 6 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        short cmd = din.readShort();
        int seq = din.readInt();
        // Example: length 22 leaves a 16-byte body; readFully blocks until all of it arrives.
        byte[] body = new byte[length - 6];
        din.readFully(body);
        try {
            return new Frame(cmd, seq, EncryptUntils.decrypt(body, key));
        } catch (IllegalArgumentException e) {
            // A body that fails to decrypt is reported as an IOException, so readers treat it like
            // a broken stream.
            throw new IOException(e.getMessage());
        }
    }
}
