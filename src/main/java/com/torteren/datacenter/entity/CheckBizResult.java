/*
 * Check-in reply fields filled by HttpParse.paserCheckIn; absent strings stay null, absent userId
 * -1.
 */
package com.torteren.datacenter.entity;

/**
 * 签入(check-in)结果, mRet == 238 表示成功
 */
public class CheckBizResult {
    public int mRet;
    public String mBusiIP;
    public String mPort;
    public String mSessionId;
    public String mTeaKey;
    public int userId;
}
