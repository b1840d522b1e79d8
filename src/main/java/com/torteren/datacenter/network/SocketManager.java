/*
 * Keeps one process-wide set of socket network parameters that any caller can read or replace.
 */
package com.torteren.datacenter.network;

/**
 * 保存 socket 连接参数
 */
public class SocketManager {
    private static final SocketManager sInstance = new SocketManager();
    private volatile NetWorkParams mParams = new NetWorkParams();

    public static SocketManager getInstance() {
        return sInstance;
    }

    public NetWorkParams getNetWorkParams() {
        return mParams;
    }

    public void setNetWorkParams(NetWorkParams params) {
        // A null argument becomes a fresh default object, so getNetWorkParams never returns null.
        mParams = params != null ? params : new NetWorkParams();
    }
}
