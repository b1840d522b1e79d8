package com.quarirex.vbaby.pushmsg;

/**
 * 推送提示的按钮点击
 */
public interface PushViewEventListener {
	/**
	 * @param postion the button clicked: 0 the first (confirm) button, 1 the second
	 */
	void onListener(int postion);
}
