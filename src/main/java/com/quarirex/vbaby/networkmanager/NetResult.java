package com.quarirex.vbaby.networkmanager;

/**
 * 网络请求结果回调: data 为应答体 (UTF-8 JSON), 没有应答时为 null
 */
public interface NetResult {
	void onResult(int callingId, int reNet, byte[] data);
}
