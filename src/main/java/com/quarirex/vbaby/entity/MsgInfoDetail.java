package com.quarirex.vbaby.entity;

/**
 * 推送的告警消息
 */
public class MsgInfoDetail {
	/**告警类型，见 WearnSetsInfo*/
	public int msgType;
	public String msgContent;
}
