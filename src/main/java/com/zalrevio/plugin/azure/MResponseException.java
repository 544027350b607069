package com.zalrevio.plugin.azure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error a data server answers with (its errCode and errMsg) instead of a result.
 */
public class MResponseException extends Exception {
    private String errCode;
    private String errMsg;

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getMessage() {
        return errCode + ": " + errMsg;
    }

    /** {"code": errCode, "message": errMsg}, as the page receives every error. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
