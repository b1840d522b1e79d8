package com.quarirex.vbaby.entity;

/**
 * 心愿（Gson 读取，字段名即 JSON 键）
 */
public class WishBean {
	public String id;
	public String createTime;
	public String voiceUrl;
	/**语音播放状态，仅界面使用*/
	public boolean voicePlayStatus = false;
}
