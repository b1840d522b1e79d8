package com.quarirex.vbaby.networkmanager;

import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.CallRecordsBean;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.FenceAck;
import com.quarirex.vbaby.entity.FenceInfo;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.torteren.datacenter.entity.UserLoginACK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务接口返回数据的解析。每个方法上方注明它读取的 JSON 格式
 */
public class HttpResultParser {

	// data: {"dearphone":[{"alias":s,"number":s,"grade":int}],"whitephone":[...],"friendphone":[...]} (each array may also be a string holding the array)
	/**
	 * Returns the family, white and friend lists in that order; a list is null when its key is
	 * missing. Null when data is not a JSON object.
	 */
	public static List<List<AddressBookChildBean>> parseAddressBook(String data) {
		JSONObject jo = toObject(data);
		if (jo == null) {
			return null;
		}
		List<List<AddressBookChildBean>> result = new ArrayList<List<AddressBookChildBean>>();
		String[] keys = { "dearphone", "whitephone", "friendphone" };
		for (String key : keys) {
			JSONArray ja = jo.optJSONArray(key);
			if (ja == null) {
				ja = toArray(jo.optString(key, null));
			}
			List<AddressBookChildBean> list = null;
			if (ja != null) {
				list = new ArrayList<AddressBookChildBean>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject item = ja.optJSONObject(i);
					if (item != null) {
						AddressBookChildBean bean = new AddressBookChildBean();
						bean.alias = item.optString("alias", "");
						bean.number = item.optString("number", "");
						bean.grade = item.optInt("grade");
						list.add(bean);
					}
				}
			}
			result.add(list);
		}
		return result;
	}

	// data: [{"name":s,"phone":s,"createTime":s,"callTime":int seconds,"status":int (1 in, 2 out),"address":s}]
	public static List<CallRecordsBean> queryCallLog(String data) {
		List<CallRecordsBean> list = new ArrayList<CallRecordsBean>();
		JSONArray ja = toArray(data);
		if (ja == null) {
			return list;
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject item = ja.optJSONObject(i);
			if (item != null) {
				CallRecordsBean bean = new CallRecordsBean();
				bean.name = item.optString("name", "");
				bean.phone = item.optString("phone", "");
				bean.createTime = item.optString("createTime", "");
				bean.callTime = item.optInt("callTime");
				bean.status = item.optInt("status");
				bean.address = item.optString("address", "");
				list.add(bean);
			}
		}
		return list;
	}

	// data: [{"id":s,"alerttime":"HH:mm","alertdate":"0000000","remark":s,"isopen":"1"|"2"}]
	/**
	 * Never null: "" or bad JSON gives an empty list.
	 */
	public static List<RemindSetBean> parseRemindSet(String data) {
		List<RemindSetBean> list = new ArrayList<RemindSetBean>();
		JSONArray ja = toArray(data);
		if (ja == null) {
			return list;
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject item = ja.optJSONObject(i);
			if (item != null) {
				RemindSetBean bean = new RemindSetBean();
				bean.id = item.optString("id", "");
				bean.alerttime = item.optString("alerttime", "");
				bean.alertdate = item.optString("alertdate", "");
				bean.remark = item.optString("remark", "");
				bean.openFlag = item.optString("isopen", "");
				list.add(bean);
			}
		}
		return list;
	}

	// whole body: {"retCode":"0","message":s,"data":[{"fenceId":int,"radius":int,"mindType":int,"desc":s,"lat":double,"lon":double,"baidu_address":s}]}
	/**
	 * Never null: retCode is -1 when the body is not JSON or has no numeric retCode.
	 */
	public static FenceAck paserSearchFence(String body) {
		FenceAck ack = new FenceAck();
		ack.retCode = -1;
		JSONObject jo = toObject(body);
		if (jo == null) {
			return ack;
		}
		try {
			ack.retCode = Integer.parseInt(jo.optString("retCode").trim());
		} catch (NumberFormatException e) {
			return ack;
		}
		JSONArray ja = jo.optJSONArray("data");
		if (ja != null) {
			ack.data = new ArrayList<FenceInfo>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject item = ja.optJSONObject(i);
				if (item != null) {
					FenceInfo info = new FenceInfo();
					info.baseInfo.fenceId = item.optInt("fenceId", -1);
					info.baseInfo.radius = item.optInt("radius");
					info.baseInfo.mindType = item.optInt("mindType");
					info.baseInfo.desc = item.optString("desc", "");
					info.baseInfo.lat = item.optDouble("lat", 0);
					info.baseInfo.lon = item.optDouble("lon", 0);
					info.baseInfo.baidu_address = item.optString("baidu_address", "");
					ack.data.add(info);
				}
			}
		}
		return ack;
	}

	// data: {"sn":s,"nickName":s,"headIcon":s (file path or URL),"sex":int (1 boy),"phone":s}
	/**
	 * Null when data is not a JSON object.
	 */
	public static DeviceInfoBean parseDeviceInfo(String data) {
		JSONObject jo = toObject(data);
		if (jo == null) {
			return null;
		}
		DeviceInfoBean bean = new DeviceInfoBean();
		bean.setSn(jo.optString("sn", ""));
		bean.setNickName(jo.optString("nickName", ""));
		bean.setHeadIcon(jo.optString("headIcon", ""));
		bean.setSex(jo.optInt("sex"));
		bean.setPhoneNum(jo.optString("phone", ""));
		return bean;
	}

	// push content (type 2): {"msgType":int,"msgContent":s}
	/**
	 * Fills detail; content that is not JSON becomes the text as it is.
	 */
	public static void paserMsgInfoDetail(MsgInfoDetail detail, String content) {
		JSONObject jo = toObject(content);
		if (jo == null) {
			detail.msgContent = content;
			return;
		}
		detail.msgType = jo.optInt("msgType");
		detail.msgContent = jo.optString("msgContent", "");
	}

	// whole body: {"retCode":"0","message":s,"data":[{"type":int,"name":s}]}
	/**
	 * Never null: the table is empty when the body cannot be read or retCode is not "0".
	 */
	public static WearnSetsInfo paserWearningCategory(String body) {
		WearnSetsInfo info = new WearnSetsInfo();
		JSONObject jo = toObject(body);
		if (jo == null || !"0".equals(jo.optString("retCode"))) {
			return info;
		}
		JSONArray ja = jo.optJSONArray("data");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject item = ja.optJSONObject(i);
				if (item != null) {
					info.data.put(String.valueOf(item.optInt("type")), item.optString("name", ""));
				}
			}
		}
		return info;
	}

	// talkback content: {"command":"watch_leave_start","data":[{"id":s (server id),"senderId":s (watch sn or user id),"infoType":int (1 voice, 2 text),"type":int,"duration":int seconds,"url":s,"text":s,"headPath":s,"date":"yyyy-MM-dd HH:mm:ss","sn":s (optional, default the login's sn)}]}
	/**
	 * Every message is for the logged-in account (ack may be null before login), unplayed and
	 * fully uploaded; each carries the command. Empty when content cannot be read.
	 */
	public static ArrayList<ChatBean> parseTalkBack(String content, UserLoginACK ack) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		JSONObject jo = toObject(content);
		if (jo == null) {
			return list;
		}
		String command = jo.optString("command", "");
		JSONArray ja = jo.optJSONArray("data");
		if (ja == null) {
			return list;
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject item = ja.optJSONObject(i);
			if (item == null) {
				continue;
			}
			ChatBean bean = new ChatBean();
			bean.setCommand(command);
			bean.setServiceId(item.optString("id", ""));
			bean.setSenderId(item.optString("senderId", ""));
			bean.setInfoType(item.optInt("infoType", 1));
			bean.setType(item.optInt("type"));
			bean.setDuration(item.optInt("duration"));
			bean.setUrl(item.optString("url", ""));
			bean.setText(item.optString("text", ""));
			bean.setHeadPath(item.optString("headPath", ""));
			bean.setDate(item.optString("date", ""));
			bean.setSn(item.optString("sn", ack != null ? ack.sn : ""));
			bean.setUserId(ack != null ? String.valueOf(ack.userId) : "");
			bean.setStatus(1);
			bean.setUploadstatus(2);
			list.add(bean);
		}
		return list;
	}

	private static JSONObject toObject(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONArray toArray(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}
}
