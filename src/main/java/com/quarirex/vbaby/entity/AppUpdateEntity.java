/*
 * Keeps update state in one lazily made instance; getInstance is synchronized so first callers
 * share it.
 */
package com.quarirex.vbaby.entity;

/**
 * 应用更新信息
 */
public class AppUpdateEntity {
	private static AppUpdateEntity instance;

	/**"0" 表示有新版本，null 表示还没有检查过*/
	public String flag;

	public static synchronized AppUpdateEntity getInstance() {
		if (instance == null) {
			instance = new AppUpdateEntity();
		}
		return instance;
	}
}
