/*
 * Carries one talk-back message between TalkBackDBOper, ChatAdapter and broadcasts; being
 * Serializable lets ChatActivity receive a list of them as an intent extra. Most members are plain
 * accessors. getMsgTime turns the date text into epoch milliseconds, and command and playing have
 * no column in TalkBackDBHelper's table, so they last only as long as the object.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 对讲消息（语音或文字），对应 TalkBackDBOper 的一行。
 * Equality is identity: lists find and remove the very instance they hold.
 */
public class ChatBean implements Serializable {
	/**
	 * Fixed at 1L so the serialization runtime does not derive a version from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**date 的格式；按字符串排序即按时间排序*/
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**本地数据库 id*/
	private String id;
	/**服务器消息 id*/
	private String serviceId;
	/**消息时间，DATE_FORMAT*/
	private String date;
	/**语音时长（秒）*/
	private int duration;
	/**1 未播放，0 已播放*/
	private int status;
	private String headPath;
	private String url;
	private String sn;
	private String userId;
	/**发送者：用户 id 或手表 sn*/
	private String senderId;
	private int type;
	/**0 上传中，1 上传失败，其他 已完成*/
	private int uploadstatus;
	/**1 语音，2 文字*/
	private int infoType;
	private String text;
	/**推送命令，如 watch_leave_start；不入库*/
	private String command;
	/**正在播放；不入库*/
	private boolean playing;
	/**界面行（不序列化）*/
	private transient Object tag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The message time in milliseconds, read from date; 0 when date is missing or malformed.
	 */
	public long getMsgTime() {
		// A missing date gives 0 without attempting a parse.
		if (date == null) {
			return 0;
		}
		try {
			// Parsed in the device's default time zone, so the same text gives different
			// milliseconds on differently set devices; the formatter is lenient, so an
			// out-of-range field rolls over instead of failing, and text after the seconds is
			// ignored.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHeadPath() {
		return headPath;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUploadstatus() {
		return uploadstatus;
	}

	public void setUploadstatus(int uploadstatus) {
		this.uploadstatus = uploadstatus;
	}

	public int getInfoType() {
		return infoType;
	}

	public void setInfoType(int infoType) {
		this.infoType = infoType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * This class has no setter for it, and as the field is transient a bean read back from
	 * serialization returns null.
	 */
	public Object getTag() {
		return tag;
	}

	@Override
	public String toString() {
		// Leaves out headPath, type, uploadstatus, command and playing.
		return "ChatBean[id=" + id + ", serviceId=" + serviceId + ", date=" + date + ", sn=" + sn
				+ ", userId=" + userId + ", senderId=" + senderId + ", infoType=" + infoType
				+ ", duration=" + duration + ", status=" + status + ", url=" + url + ", text=" + text + "]";
	}
}
