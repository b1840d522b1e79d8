/*
 * Groups a time value with a list of wish-tree tasks and defines the codes used in each task's
 * type and status fields.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

public class WishTreeTaskBean {
	/**
	 * Starts as an empty list, so readers need no null check unless the field is reassigned.
	 */
	public List<TaskBean> taskList=new ArrayList<WishTreeTaskBean.TaskBean>();
	public String time;
	public static class TaskBean{
		public String 	id;
		public String 	sn;
		public String 	userId;
		public String 	createtime;
		public int  	awardCount;
		/**任务内容*/
		public String   content;
		/**voiceUrl:语音地址，任务类型type 为1 时为null，type 为2时不为空*/
		public String   voiceUrl;
		/**type:任务类型, 0 未知 1 文字 2 语音 */
		public int  	type;
		/**语音播放状态*/
		public boolean  voicePlayStatus=false;
		
		public int      status;
		public String 	wishingTreeId;
		
	}
	/**
	 * Codes for TaskBean.type; the voiceUrl comment says it is filled only for the voice type.
	 */
	public static final int TASK_TYPE_TEXT = 1;
	public static final int TASK_TYPE_VOICE = 2;
	
	/**任务状态（0 未知 1 草稿 2 发布 3 未完成 4 已完成）*/
	public static final int TASK_STATUS_DRAFT=1;
	/**
	 * Codes for TaskBean.status; 0 means unknown and has no constant here.
	 */
	public static final int TASK_STATUS_ISSUED=2;
	public static final int TASK_STATUS_UNFINISHED=3;
	public static final int TASK_STATUS_FINISHED=4;
}
