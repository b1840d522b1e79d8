/*
 * Holds one wishing tree as read by Gson, Serializable so it can be passed between screens. The
 * counts, level and nextStep are plain ints, so a missing JSON key leaves them 0.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 心愿树（Gson 读取，字段名即 JSON 键）
 */
public class WishTreeBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	/**已完成任务数*/
	public int finishTaskNumber;
	/**任务总数*/
	public int taskNumber;
	public int wishCount;
	/**1-5 树的大小*/
	public int level;
	/**2、3 表示进入实现心愿*/
	public int nextStep;
	public String finishTime;
	public String voiceUrl;
	/**语音播放状态，仅界面使用*/
	public boolean voicePlayStatus = false;
}
