package com.torteren.datacenter.aidl;

/**
 * 网络错误回调: 251 登出, 252 重新登录, 其他为网络错误 (如 0xF0 连接断开)
 */
public interface IErrorRespone {
    void onErrorRespone(int errDeal);
}
