/*
 * callId is the number the request returned or its frame sequence; data may be null.
 */
package com.torteren.datacenter.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 网络请求结果回调, nRet == 0 表示成功
 */
public interface INetResult extends IInterface {
    void onNetResult(int callId, int nRet, byte[] data) throws RemoteException;
}
