/*
 * Push message built by NetworkCenterProxy from a push frame's type and content fields.
 */
package com.torteren.datacenter.msgdistribute;

/**
 * 推送消息: 类型 + 内容(JSON 文本)
 */
public class MsgInfo {
    public int type;
    public String content;

    public MsgInfo(int type, String content) {
        this.type = type;
        this.content = content;
    }
}
