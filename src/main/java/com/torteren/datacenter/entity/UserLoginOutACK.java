/*
 * Logout reply; mnRet stays -1 unless the reply body parses as JSON.
 */
package com.torteren.datacenter.entity;

/**
 * 登出应答 (0x0014)
 */
public class UserLoginOutACK {
    public int mnRet = -1;
}
