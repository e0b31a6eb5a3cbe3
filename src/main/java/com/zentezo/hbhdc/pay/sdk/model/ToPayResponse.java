/*
 * Parses a JSON reply into a success flag plus optional message, code and data strings. A reply
 * with no success key, or any JSONException, leaves success false with a fixed format-error
 * message.
 */
package com.zentezo.hbhdc.pay.sdk.model;

import com.zentezo.hbhdc.pay.sdk.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class ToPayResponse {
    public boolean success;
    public String message;
    public String data;
    public String code;

    public ToPayResponse(String rawData) {
        try {
            JSONObject jsonObject = new JSONObject(rawData);
            if (!jsonObject.has("success")) {
                success = false;
                message = "应答数据格式错误";
                return;
            }
            // Any of message, code or data that is absent stays null, so a failed reply can carry
            // a null message.
            success = jsonObject.getBoolean("success");
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            if (jsonObject.has("code")) {
                code = jsonObject.getString("code");
            }
            if (jsonObject.has("data")) {
                data = jsonObject.getString("data");
            }
        } catch (JSONException e) {
            Logger2.error("ToPayResponse", "Parse json data error");
            success = false;
            message = "应答数据格式错误";
        }
    }
}
