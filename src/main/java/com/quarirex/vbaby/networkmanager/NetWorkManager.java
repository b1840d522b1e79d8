/*
 * Sends each business request as a form POST to the configured business address and brings the
 * reply back on the main thread. A public method turns its arguments into name/value pairs. The
 * varargs post builds the HttpParam list, and the list post adds the token, builds the URL with
 * join and hands the request to NetworkCenterProxy. deliver then posts the callback through a
 * main-looper Handler. setNetProxy must be called first: until the proxy and a non-empty biz
 * address are both set, each call answers at once with callingId 0, reNet -1 and null data.
 */
package com.quarirex.vbaby.networkmanager;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 业务接口: 每个方法 POST <biz_ip>/<方法名> (表单, 加 token), 结果在主线程回调;
 * 没有应答或还没有 setNetProxy 时 data 为 null
 */
public class NetWorkManager {
	private static NetWorkManager sInstance;
	/**
	 * Volatile so a setNetProxy call on one thread is seen by requests sent from another; each
	 * post reads it into a local once.
	 */
	private volatile NetworkCenterProxy mNetProxy;
	private volatile HashMap<String, String> mProps;

	public static synchronized NetWorkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetWorkManager();
		}
		return sInstance;
	}

	/**
	 * Replaces both references. A request reads them once when it starts, so a later call here
	 * affects only later requests.
	 */
	public void setNetProxy(NetworkCenterProxy proxy, HashMap<String, String> props) {
		mNetProxy = proxy;
		mProps = props;
	}

	// 设备离线等状态
	public void changeDevice(String sn, String status, int userId, NetResult result) {
		// Values go through String.valueOf, so userId 7 is sent as "7", and a null sn or status is
		// sent as "".
		post("changeDevice", result, "sn", sn, "status", status, "userId", userId);
	}

	public void updateAddressBook(List<HttpParam> params, NetResult result) {
		post("updateAddressBook", params, result);
	}

	public void queryAddressBook(String sn, NetResult result) {
		post("queryAddressBook", result, "sn", sn);
	}

	public void getBindRole(String imei, int userId, NetResult result) {
		post("getBindRole", result, "imei", imei, "userId", userId);
	}

	public void sendSMS(String adminPhone, NetResult result) {
		post("sendSMS", result, "adminPhone", adminPhone);
	}

	public void queryCallLog(String sn, NetResult result) {
		post("queryCallLog", result, "sn", sn);
	}

	public void getWishList(String wishingTreeId, NetResult result) {
		post("getWishList", result, "wishingTreeId", wishingTreeId);
	}

	// status "2": 愿望已实现
	public void updateWishStatus(String id, String status, NetResult result) {
		post("updateWishStatus", result, "id", id, "status", status);
	}

	// 获取短信验证码
	public void verifyMobile(String phone, String type, NetResult result) {
		post("verifyMobile", result, "phone", phone, "type", type);
	}

	public void compareVerifyCode(String phone, String code, NetResult result) {
		post("compareVerifyCode", result, "phone", phone, "code", code);
	}

	public void queryRemind(String sn, int userId, NetResult result) {
		post("queryRemind", result, "sn", sn, "userId", userId);
	}

	public void deleteRemind(String id, NetResult result) {
		post("deleteRemind", result, "id", id);
	}

	public void updateRemind(List<HttpParam> params, NetResult result) {
		post("updateRemind", params, result);
	}

	public void searchFence(String sn, NetResult result) {
		post("searchFence", result, "sn", sn);
	}

	public void deleteFence(int userId, int fenceId, String sn, NetResult result) {
		post("deleteFence", result, "userId", userId, "fenceId", fenceId, "sn", sn);
	}

	// type 1 当前, 2 历史
	public void getWishTree(String sn, int userId, int type, NetResult result) {
		post("getWishTree", result, "sn", sn, "userId", userId, "type", type);
	}

	public void getTaskList(String sn, int userId, String wishingTreeId, NetResult result) {
		post("getTaskList", result, "sn", sn, "userId", userId, "wishingTreeId", wishingTreeId);
	}

	// status 3 未完成, 4 完成
	public void updateTaskStatus(String sn, String taskId, int status, NetResult result) {
		post("updateTaskStatus", result, "sn", sn, "taskId", taskId, "status", status);
	}

	// 让手表拨打 phone (监听)
	public void monitorDevice(int userId, String sn, String phone, NetResult result) {
		post("monitorDevice", result, "userId", userId, "sn", sn, "phone", phone);
	}

	public void qryFriendRankingStep(List<HttpParam> params, NetResult result) {
		post("qryFriendRankingStep", params, result);
	}

	public void loadDeviceInfo(String sn, String userId, NetResult result) {
		post("loadDeviceInfo", result, "sn", sn, "userId", userId);
	}

	public void queryWearningCatagory(String sn, NetResult result) {
		post("queryWearningCatagory", result, "sn", sn);
	}

	// ids: 逗号分隔的对讲消息 id
	public void updateChatInfo(String ids, NetResult result) {
		post("updateChatInfo", result, "ids", ids);
	}

	// data: {"lat","lon","online"}
	public void queryDeviceLocation(String sn, int userId, NetResult result) {
		post("queryDeviceLocation", result, "sn", sn, "userId", userId);
	}

	/**
	 * 文件地址: http(s) 开头的原样返回, 否则 <file_ip>/path
	 */
	public String getFileUrl(String path) {
		// Read once into a local so a concurrent setNetProxy cannot swap the map between the null
		// check and the lookup.
		HashMap<String, String> props = mProps;
		String base = props != null ? props.get(Utils.KEY_FILE_IP) : null;
		if (path == null || path.startsWith("http://") || path.startsWith("https://")
				|| base == null || base.length() == 0) {
			return path;
		}
		return join(base, path);
	}

	private void post(String method, NetResult result, Object... nameValues) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		// Reads the arguments in pairs; the i + 1 bound drops a trailing name that has no value.
		// Each name must be a String, or the cast throws ClassCastException.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			Object value = nameValues[i + 1];
			params.add(new HttpParam((String) nameValues[i], value != null ? String.valueOf(value) : ""));
		}
		post(method, params, result);
	}

	private void post(String method, List<HttpParam> params, final NetResult result) {
		NetworkCenterProxy proxy = mNetProxy;
		HashMap<String, String> props = mProps;
		String base = props != null ? props.get(Utils.KEY_BIZ_IP) : null;
		// Even this early answer goes through deliver, so a caller gets onResult on the main
		// thread here too, and nothing is sent.
		if (proxy == null || base == null || base.length() == 0) {
			deliver(result, 0, -1, null);
			return;
		}
		// Copied so that adding the token leaves the caller's list, such as the params of
		// updateAddressBook, unchanged.
		List<HttpParam> form = new ArrayList<HttpParam>(params);
		form.add(new HttpParam("token", props.get(Utils.KEY_BIZ_TOKENKEY)));
		proxy.httpPostRequest(join(base, method), form, new INetResult() {

			@Override
			public IBinder asBinder() {
				// Implemented in-process here, so no binder is returned.
				return null;
			}

			@Override
			public void onNetResult(int callId, int nRet, byte[] data) {
				// deliver moves the result to the main thread, whichever thread the proxy calls
				// back on.
				deliver(result, callId, nRet, data);
			}
		});
	}

	// 回到主线程
	private static void deliver(final NetResult result, final int callingId, final int reNet, final byte[] data) {
		// With no callback the reply is simply dropped.
		if (result == null) {
			return;
		}
		// A new Handler on the main looper each time, so deliver works from any thread, including
		// threads that have no looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				result.onResult(callingId, reNet, data);
			}
		});
	}

	private static String join(String base, String path) {
		// The loops remove every repeated slash, so exactly one "/" separates the parts: "a//" and
		// "//b" give "a/b".
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return base + "/" + path;
	}
}
