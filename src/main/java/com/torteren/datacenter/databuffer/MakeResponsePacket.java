/*
 * Turns login and logout reply bodies into ack objects. Both methods start from a fresh ack with
 * its defaults and fill only what parses; an unparsable or null body returns the defaults, so
 * callers need no null check.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * 应答包体(明文 JSON)解析, 从不返回 null
 */
public class MakeResponsePacket {

    public UserLoginACK makeLoginACKObj_0x0012(byte[] data) {
        UserLoginACK ack = new UserLoginACK();
        JSONObject jo = parse(data);
        if (jo == null) {
            // Unparsed, mnRet stays -1 and cbSize stays 0.
            return ack;
        }
        ack.mnRet = jo.optInt("ret", -1);
        // cbSize is the raw body length in bytes, not a JSON field.
        ack.cbSize = data.length;
        // Time values are epoch milliseconds; a missing one becomes the current time.
        ack.time = calendar(jo.optLong("time", System.currentTimeMillis()));
        ack.userId = jo.optInt("userId", -1);
        ack.nickName = str(jo, "nickName");
        // Missing numeric fields default to 0.
        ack.sex = jo.optInt("sex");
        ack.isActive = jo.optInt("isActive");
        ack.activeDate = calendar(jo.optLong("activeDate", System.currentTimeMillis()));
        ack.signature = str(jo, "signature");
        ack.photoId = str(jo, "photoId");
        ack.cityId = jo.optInt("cityId");
        ack.carId = jo.optInt("carId");
        ack.iconPhoto = str(jo, "iconPhoto");
        ack.carPhoto = str(jo, "carPhoto");
        ack.mobileNo = str(jo, "mobileNo");
        ack.email = str(jo, "email");
        // The JSON key is "carName", although the field is named carMame.
        ack.carMame = str(jo, "carName");
        ack.nickNamepy = str(jo, "nickNamepy");
        String sn = str(jo, "sn");
        // Example: "sn":"" or a missing sn both give null, so callers test one case.
        ack.sn = sn == null || sn.length() == 0 ? null : sn;
        ack.isVisitor = jo.optBoolean("isVisitor");
        return ack;
    }

    public UserLoginOutACK makeLoginOffACKObj_0x0014(byte[] data) {
        UserLoginOutACK ack = new UserLoginOutACK();
        JSONObject jo = parse(data);
        if (jo != null) {
            ack.mnRet = jo.optInt("ret", -1);
        }
        return ack;
    }

    private static JSONObject parse(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    // JSON null 或缺失时为 null
    private static String str(JSONObject jo, String name) {
        // This differs from optString alone, which would turn a missing key into an empty string.
        return jo.isNull(name) ? null : jo.optString(name);
    }

    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}
