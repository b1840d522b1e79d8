package com.quarirex.vbaby.pushmsg;

/**
 * 推送提示的种类
 */
public enum PushViewType {
	/**登录失效，重新登录*/
	RELOGIN,
	/**账号在别处登录：重新登录或退出*/
	OFFLINE,
	/**手表被解绑*/
	UNBIND,
	/**成为监护人*/
	SETGUARDIAN,
	/**成为管理员*/
	SETADMIN
}
