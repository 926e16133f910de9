package net.pelratra.android.townshop_ja.download;

import org.json.JSONObject;

/**
 * The server's answer: {"code": 0 when taken, "status", "detail"}.
 */
public class ApiResponse {
    public int code;
    public String status;
    public String statusDetail;

    ApiResponse(JSONObject json) {
        code = json.optInt("code", -1);
        status = json.optString("status");
        statusDetail = json.optString("detail");
    }
}
