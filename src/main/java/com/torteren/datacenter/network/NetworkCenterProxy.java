/*
 * Runs HTTP requests and one socket connection for login, logout and pushes. HTTP calls run on a
 * cached daemon pool and report 0 with the body or -1 with null. Socket work runs in order on the
 * single sSocketWorker thread: userValidate connects, starts a reader thread and sends a framed
 * request; userLoginOut needs that connection. Sent requests wait in mPending by sequence number
 * until the reader delivers the ack, a timeout fires or the connection is lost; whichever comes
 * first removes the entry and calls back once. The static sActive keeps one connection per
 * process, because a new userValidate closes the previous one.
 */
package com.torteren.datacenter.network;

import android.content.Context;
import android.os.RemoteException;

import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络中心: HTTP 请求 (后台线程) 和 socket 长连接 (登录, 登出, 推送).
 * 回调都在后台线程.
 */
public class NetworkCenterProxy {
    private static final String TAG = "NetworkCenterProxy";
    /**
     * In milliseconds; used for HTTP connect and read, the socket connect and the wait for a
     * socket reply.
     */
    private static final int TIMEOUT = 15000;
    // socket 读出错或断开
    public static final int ERR_SOCKET_LOST = 0xF0;

    /**
     * Daemon threads do not keep the process alive when only network work is left.
     */
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DataCenterNet");
            t.setDaemon(true);
            return t;
        }
    };
    /**
     * A cached pool starts a thread per concurrent request, so a slow request does not delay
     * others.
     */
    private static final ExecutorService sHttpPool = Executors.newCachedThreadPool(DAEMON);
    // socket 连接与发送都在这个线程上
    private static final ScheduledExecutorService sSocketWorker = Executors.newSingleThreadScheduledExecutor(DAEMON);
    // 持有连接的代理, 进程内只保留一条连接
    private static NetworkCenterProxy sActive;

    /**
     * These configured values are used only when SocketManager has no business address and port
     * yet.
     */
    private final String mSocketAddr;
    private final String mSocketPort;
    private final IErrorRespone mError;
    /**
     * One counter numbers both HTTP calls and socket frames, so a callId is unique within a proxy.
     */
    private final AtomicInteger mSeq = new AtomicInteger();
    // 等待应答的回调, 按序号
    private final Map<Integer, INetResult> mPending = new ConcurrentHashMap<Integer, INetResult>();
    private Socket mSocket;
    /**
     * True only after a login ack with ret 0 on the current socket; it decides whether a lost
     * connection is reported to mError.
     */
    private boolean mLoggedIn;

    public NetworkCenterProxy(Context context, String socketAddr, String socketPort, IErrorRespone error) {
        mSocketAddr = socketAddr;
        mSocketPort = socketPort;
        // mError is called only with ERR_SOCKET_LOST, when a logged-in connection drops.
        mError = error;
    }

    /**
     * HTTP GET; 回调 nRet 0 + 应答体, 失败 -1 + null. 返回请求号.
     */
    public int httpGetRequest(String url, INetResult callback) {
        return httpRequest(url, null, callback);
    }

    /**
     * HTTP POST (application/x-www-form-urlencoded, UTF-8), 回调同 GET.
     */
    public int httpPostRequest(String url, List<HttpParam> params, INetResult callback) {
        // An empty list still makes a POST, because http sends GET only when the form is null.
        return httpRequest(url, params != null ? params : new ArrayList<HttpParam>(), callback);
    }

    public void networkStateChanged(int state) {
        DataCenterLog.i(TAG, "network state: " + state);
    }

    /**
     * 关闭连接 (不算网络错误)
     */
    public void cleanConnections(int code) {
        DataCenterLog.i(TAG, "cleanConnections " + code);
        // The socket is closed before the reader notices, so the reader sees it is no longer
        // mSocket and mError is not called.
        closeSocket();
        failPending();
    }

    /**
     * 建立 socket 连接, 发送登录包 (packet 为明文包体), 等待 0x0012 后回调:
     * nRet 0 + 包体, 被拒为应答的 ret, 失败 -1 + null
     */
    public void userValidate(final int cmdId, final byte[] packet, final INetResult callback) {
        sSocketWorker.execute(new Runnable() {
            @Override
            public void run() {
                // The previous connection, of this proxy or another one, is closed first, and its
                // waiting requests fail with -1.
                if (sActive != null) {
                    sActive.closeSocket();
                    sActive.failPending();
                }
                int seq = mSeq.incrementAndGet();
                Socket s;
                try {
                    s = connect();
                } catch (IOException e) {
                    DataCenterLog.e(TAG, "connect failed: " + e);
                    // A connect failure reports -1 under a fresh sequence number that no frame
                    // carried.
                    callback(callback, seq, -1, null);
                    return;
                }
                // The login ack arrives on the reader thread, which completes the callback through
                // mPending.
                send(s, (short) cmdId, seq, packet, callback);
            }
        });
    }

    /**
     * 发送登出 0x0013, 回调 0x0014 的包体, 然后关闭连接
     */
    public void userLoginOut(final int userId, final byte systemType, final INetResult callback) {
        sSocketWorker.execute(new Runnable() {
            @Override
            public void run() {
                Socket s;
                synchronized (NetworkCenterProxy.this) {
                    s = mSocket;
                    // Clearing mLoggedIn before sending means the connection loss after logout is
                    // not reported as an error.
                    mLoggedIn = false;
                }
                int seq = mSeq.incrementAndGet();
                if (s == null) {
                    // With no connection, the logout fails at once with -1.
                    callback(callback, seq, -1, null);
                    return;
                }
                send(s, MakeRequestPacket.CMD_LOGOUT, seq,
                        MakeRequestPacket.makeLoginOut_0x0013(userId, systemType), callback);
            }
        });
    }

    private Socket connect() throws IOException {
        NetWorkParams params = SocketManager.getInstance().getNetWorkParams();
        InetAddress host = params.getBusinessAddress();
        String port = params.mBusinessPort;
        if (host == null || port == null || port.length() == 0) {
            // 还没有签入结果, 用配置里的地址
            if (mSocketAddr == null || mSocketAddr.length() == 0) {
                throw new IOException("no socket address");
            }
            host = InetAddress.getByName(mSocketAddr);
            port = mSocketPort;
        }
        Socket s = new Socket();
        try {
            // The port string is trimmed and parsed, so " 8000 " gives 8000; a non-number becomes
            // an IOException and userValidate reports -1.
            s.connect(new InetSocketAddress(host, Integer.parseInt(String.valueOf(port).trim())), TIMEOUT);
        } catch (NumberFormatException e) {
            throw new IOException("bad socket port " + port);
        }
        synchronized (this) {
            // mSocket is set before the reader starts, so the reader's s == mSocket checks match
            // this connection.
            mSocket = s;
            mLoggedIn = false;
        }
        sActive = this;
        // Each connection gets its own reader thread, which ends when readFrame throws after the
        // socket closes.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "DataCenterReader");
        reader.setDaemon(true);
        reader.start();
        return s;
    }

    // 在 sSocketWorker 上调用
    private void send(Socket s, short cmd, final int seq, byte[] plain, INetResult callback) {
        // The callback is stored before writing, so an ack that arrives quickly still finds it.
        mPending.put(seq, callback);
        try {
            OutputStream out = s.getOutputStream();
            out.write(MakeRequestPacket.frame(cmd, seq, plain));
            out.flush();
        } catch (IOException e) {
            DataCenterLog.e(TAG, "send failed: " + e);
            // A write failure completes the request with -1 right away.
            reply(seq, -1, null);
            return;
        }
        // 超时无应答
        sSocketWorker.schedule(new Runnable() {
            @Override
            public void run() {
                if (mPending.containsKey(seq)) {
                    DataCenterLog.e(TAG, "no answer for seq " + seq);
                    reply(seq, -1, null);
                }
            }
        }, TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private void read(Socket s) {
        try {
            InputStream in = s.getInputStream();
            while (true) {
                // The loop only ends through an exception, such as EOF after a close.
                onFrame(s, MakeRequestPacket.readFrame(in));
            }
        } catch (IOException e) {
            boolean lost;
            boolean wasLoggedIn;
            synchronized (this) {
                // 不是自己关闭的连接才算断开
                lost = s == mSocket;
                wasLoggedIn = lost && mLoggedIn;
                if (lost) {
                    // closeSocket is also synchronized on this; re-entering the lock is allowed.
                    closeSocket();
                }
            }
            if (lost) {
                DataCenterLog.e(TAG, "socket lost: " + e);
                failPending();
                // Only a connection that had logged in is reported; a failure during login reaches
                // the caller through failPending instead.
                if (wasLoggedIn && mError != null) {
                    mError.onErrorRespone(ERR_SOCKET_LOST);
                }
            }
        }
    }

    private void onFrame(Socket s, MakeRequestPacket.Frame f) {
        switch (f.cmd) {
        case MakeRequestPacket.CMD_PUSH:
            try {
                // A push body needs an integer "type"; without it the frame is logged and dropped
                // and reading continues.
                JSONObject jo = new JSONObject(new String(f.body, StandardCharsets.UTF_8));
                MsgDistribute.getInstance().dispatch(new MsgInfo(jo.getInt("type"), jo.optString("content")));
            } catch (JSONException e) {
                DataCenterLog.e(TAG, "bad push: " + e);
            }
            break;
        case MakeRequestPacket.CMD_LOGIN_ACK:
            // An unparsable ack body counts as ret -1, so the login is treated as refused.
            int ret = -1;
            try {
                ret = new JSONObject(new String(f.body, StandardCharsets.UTF_8)).optInt("ret", -1);
            } catch (JSONException e) {
                DataCenterLog.e(TAG, "bad login ack: " + e);
            }
            synchronized (this) {
                // An ack from a socket that was already replaced does not change the current
                // connection's state.
                if (s == mSocket) {
                    mLoggedIn = ret == 0;
                    if (ret != 0) {
                        // 登录被拒
                        closeSocket();
                    }
                }
            }
            // The callback gets 0 on success or the server's ret, together with the frame body in
            // both cases.
            reply(f.seq, ret, f.body);
            break;
        case MakeRequestPacket.CMD_LOGOUT_ACK:
            synchronized (this) {
                if (s == mSocket) {
                    // A logout ack ends the connection; the reader's next read throws but counts
                    // as a deliberate close.
                    closeSocket();
                }
            }
            // nRet is 0 for any logout ack; the server's own ret is left in the body for
            // makeLoginOffACKObj_0x0014.
            reply(f.seq, 0, f.body);
            break;
        default:
            DataCenterLog.i(TAG, "unknown cmd " + f.cmd);
        }
    }

    /**
     * Closing the socket makes the reader's blocking read throw, which ends that reader thread.
     */
    private synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // ignore
            }
            mSocket = null;
        }
        mLoggedIn = false;
    }

    // 连接已关闭: 等待应答的请求都以失败回调
    private void failPending() {
        // A copy of the keys is iterated, because reply removes each entry.
        for (Integer seq : new ArrayList<Integer>(mPending.keySet())) {
            reply(seq, -1, null);
        }
    }

    private void reply(int seq, int nRet, byte[] data) {
        // remove hands the callback to only one caller. Of an ack, a timeout and failPending, the
        // later ones get null and callback skips them.
        callback(mPending.remove(seq), seq, nRet, data);
    }

    private static void callback(INetResult callback, int callId, int nRet, byte[] data) {
        if (callback == null) {
            return;
        }
        // Callback exceptions are logged so they cannot end the reader, worker or HTTP thread.
        try {
            callback.onNetResult(callId, nRet, data);
        } catch (RemoteException | RuntimeException e) {
            DataCenterLog.e(TAG, "callback failed: " + android.util.Log.getStackTraceString(e));
        }
    }

    private int httpRequest(final String url, final List<HttpParam> form, final INetResult callback) {
        // The callId is returned before the request runs and matches the callId passed to the
        // callback.
        final int callId = mSeq.incrementAndGet();
        sHttpPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] body = http(url, form);
                // Any 2xx body counts as success, even an empty one; null means failure.
                callback(callback, callId, body != null ? 0 : -1, body);
            }
        });
        return callId;
    }

    // form 为 null 时 GET; 返回 2xx 的应答体, 否则 null
    private static byte[] http(String url, List<HttpParam> form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (form != null) {
                // The form is encoded first so its exact length can be given to
                // setFixedLengthStreamingMode.
                byte[] out = encode(form);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(out.length);
                OutputStream os = conn.getOutputStream();
                os.write(out);
                os.close();
            }
            // Example: 204 / 100 is 2 and is accepted; 404 / 100 is 4 and returns null, so the
            // callback gets -1.
            if (conn.getResponseCode() / 100 != 2) {
                DataCenterLog.e(TAG, "http " + conn.getResponseCode() + " " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            return bos.toByteArray();
        } catch (IOException | RuntimeException e) {
            DataCenterLog.e(TAG, "http failed " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] encode(List<HttpParam> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (HttpParam p : form) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: fields ("u", "a b") and ("p", null) encode to "u=a+b&p=".
            sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.value != null ? p.value : "", "UTF-8"));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
