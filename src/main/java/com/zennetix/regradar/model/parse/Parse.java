/*
 * Wraps a JSON response string, exposing its status and msg fields and the parsed object. Status
 * equals OK only when the JSON has status 1; null input, unparsable text or a missing status all
 * leave it BAD (0).
 */
package com.zennetix.regradar.model.parse;

import org.json.JSONObject;

public class Parse {

    public static final int OK = 1;
    public static final int BAD = 0;
    private int status;
    private String msg;
    private JSONObject jsonObject;

    public JSONObject getData() {
        return jsonObject;
    }

    public int getResultCode() {
        return status;
    }

    public String getResultMessege() {
        return msg;
    }

    public Parse(String jsonData) {
        if (jsonData == null) {
            status = BAD;
        } else {
            try {

                jsonObject = new JSONObject(jsonData);
                status = jsonObject.optInt("status");
                msg = jsonObject.optString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
