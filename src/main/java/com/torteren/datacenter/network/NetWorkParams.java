/*
 * Business socket address and port; NetworkCenterProxy.connect uses them, falling back to its
 * configured address when missing.
 */
package com.torteren.datacenter.network;

import java.net.InetAddress;

/**
 * socket 服务器地址
 */
public class NetWorkParams {
    public String mBusinessPort;
    private InetAddress mBusinessAddress;

    public InetAddress getBusinessAddress() {
        return mBusinessAddress;
    }

    public void setBusinessAddress(InetAddress address) {
        mBusinessAddress = address;
    }
}
