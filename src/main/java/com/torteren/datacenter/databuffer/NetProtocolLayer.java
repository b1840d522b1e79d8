package com.torteren.datacenter.databuffer;

/**
 * 协议层状态
 */
public class NetProtocolLayer {
    // 签入得到的用户 id
    public static int userId;
}
