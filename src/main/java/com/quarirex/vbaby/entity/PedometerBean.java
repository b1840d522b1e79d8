/*
 * Holds today's step-count result for one SN, plus a progress fraction for the small progress
 * ring.
 */
package com.quarirex.vbaby.entity;

/**
	今日计步结果实体类
 */
public class PedometerBean {
	public String	id;
	public String	sn;
	/**目标步数*/
	public String   target;
	/**目前步数*/
	public int stepNum;
	/**目前里程*/
	public String stepMileage;
	/**目前热量*/
	public String calorie;
	public String stepTime;
	
	private float percentage;//小圈圈进度
	public float getPercentage() 
	{
		return percentage;
	}
	/**
	 * Clamps the value into the range 0 to 1, e.g. 1.3 is stored as 1 and -0.2 as 0.
	 */
	public void setPercentage(float percentage) 
	{
		if(percentage < 0)
		{
			percentage = 0;
		}
		else if(percentage > 1)
		{
			percentage = 1;
		}
		this.percentage = percentage;
	}
	
	
}
