/*
 * Subclasses fix one push type at construction; MsgDistribute keys them by getMsgType, one
 * receiver per type.
 */
package com.torteren.datacenter.msgdistribute;

/**
 * 某一类型推送消息的接收者 (可能在非主线程回调)
 */
public abstract class ReceiveMessageListener {
    private final int mMsgType;

    public ReceiveMessageListener(int msgType) {
        mMsgType = msgType;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public abstract void receive(MsgInfo msg);
}
