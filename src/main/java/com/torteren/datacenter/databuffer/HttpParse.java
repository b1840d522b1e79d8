/*
 * Parses a check-in reply body into a CheckBizResult through one shared instance. "ret" is
 * required, while the other fields are optional.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.entity.CheckBizResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * HTTP 应答解析
 */
public class HttpParse {
    private static final HttpParse sInstance = new HttpParse();

    public static HttpParse getInstance() {
        return sInstance;
    }

    /**
     * 解析签入应答, 无法解析时返回 null
     */
    public CheckBizResult paserCheckIn(byte[] body) {
        // A null body gives null, the same as unparsable JSON.
        if (body == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(new String(body, StandardCharsets.UTF_8));
            CheckBizResult result = new CheckBizResult();
            // getInt throws when "ret" is missing or not numeric, so the whole result becomes
            // null.
            result.mRet = jo.getInt("ret");
            result.mBusiIP = jo.optString("ip", null);
            result.mPort = jo.optString("port", null);
            result.mSessionId = jo.optString("sessionId", null);
            result.mTeaKey = jo.optString("teaKey", null);
            // Example: {"ret":1} gives mRet 1, null strings and userId -1.
            result.userId = jo.optInt("userId", -1);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
