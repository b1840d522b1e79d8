/*
 * Holds one leaderboard entry: step figures, nickname and photo, all kept as strings.
 */
package com.quarirex.vbaby.entity;

/**
    排行榜条目实体类
 */
public class RanklistBean {
	public String id;
	public String sn;
	/**目前步数*/
	public String stepNum;
	/**目前里程*/
	public String stepMileage;
	/**目前热量*/
	public String calorie;
	public String setpTime;
	public String nicname;
	public String babyPhoto;
}
