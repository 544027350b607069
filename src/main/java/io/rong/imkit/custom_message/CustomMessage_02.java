/*
 * A custom IM message content with three strings, content, tip and portraitUri. It travels two
 * ways: as JSON bytes through encode and the byte[] constructor, and through a Parcel via
 * writeToParcel, the Parcel constructor and CREATOR.
 */
package io.rong.imkit.custom_message;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <业务相关消息>: content (HTML), tip and the sender's portrait.
 */
@MessageTag(value = "MIC:InterviewMsg", flag = 1)
public class CustomMessage_02 extends MessageContent {

    private String content;
    private String tip;
    private String portraitUri;

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing one order
     * without the other mixes the fields up.
     */
    public CustomMessage_02(Parcel in) {
        setContent(ParcelUtils.readFromParcel(in));
        setTip(ParcelUtils.readFromParcel(in));
        setPortraitUri(ParcelUtils.readFromParcel(in));
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        // With Android's JSONObject, putting a null value removes the key, so null fields are left
        // out of the JSON and stay null when decoded.
        try {
            jsonObj.put("content", this.content);
            jsonObj.put("tip", this.tip);
            jsonObj.put("portraitUri", this.portraitUri);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        return jsonObj.toString().getBytes();
    }

    public CustomMessage_02(byte[] data) {
        try {
            // Each field is set only when its key is present, so absent keys leave it null.
            // Malformed JSON prints a stack trace and leaves all three fields null.
            JSONObject jsonObj = new JSONObject(new String(data));
            if (jsonObj.has("content"))
                this.setContent(jsonObj.optString("content"));
            if (jsonObj.has("tip"))
                this.setTip(jsonObj.optString("tip"));
            if (jsonObj.has("portraitUri"))
                this.setPortraitUri(jsonObj.optString("portraitUri"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, tip);
        ParcelUtils.writeToParcel(dest, portraitUri);
    }

    /**
     * Android uses CREATOR to rebuild the message from a Parcel.
     */
    public static final Creator<CustomMessage_02> CREATOR = new Creator<CustomMessage_02>() {

        @Override
        public CustomMessage_02 createFromParcel(Parcel source) {
            return new CustomMessage_02(source);
        }

        @Override
        public CustomMessage_02[] newArray(int size) {
            return new CustomMessage_02[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }
}
