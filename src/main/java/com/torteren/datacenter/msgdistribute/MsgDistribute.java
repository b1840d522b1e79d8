/*
 * Routes push messages to one receiver per message type. Receivers are kept in a
 * ConcurrentHashMap, so registration from one thread and dispatch from the socket reader thread
 * can overlap. dispatch looks up msg.type; an unknown type is logged and dropped. A receiver's
 * RuntimeException is logged so the reader thread keeps running.
 */
package com.torteren.datacenter.msgdistribute;

import com.torteren.datacenter.utils.DataCenterLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 推送消息分发: 每种类型一个接收者, 后注册的替换先注册的
 */
public class MsgDistribute {
    private static final String TAG = "MsgDistribute";
    private static final MsgDistribute sInstance = new MsgDistribute();
    private final ConcurrentHashMap<Integer, ReceiveMessageListener> mListeners =
            new ConcurrentHashMap<Integer, ReceiveMessageListener>();

    public static MsgDistribute getInstance() {
        return sInstance;
    }

    public void registerMsgListen(ReceiveMessageListener listener) {
        // The key comes from the listener's own type, so registering a second listener for a type
        // drops the first.
        mListeners.put(listener.getMsgType(), listener);
    }

    /**
     * 服务销毁时调用, 之后的推送不再交给它
     */
    public void unregisterAllMsgListen() {
        mListeners.clear();
    }

    /**
     * socket 读线程收到推送 (0x0020) 后调用
     */
    public void dispatch(MsgInfo msg) {
        ReceiveMessageListener listener = mListeners.get(msg.type);
        if (listener == null) {
            DataCenterLog.i(TAG, "no listener for msg type " + msg.type);
            return;
        }
        try {
            listener.receive(msg);
        } catch (RuntimeException e) {
            DataCenterLog.e(TAG, "receive failed: " + e);
        }
    }
}
