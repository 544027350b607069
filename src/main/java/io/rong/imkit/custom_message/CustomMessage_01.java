/*
 * Carries a welcome-style message payload of seven text fields and two display flags, registered
 * with the messaging library under the tag in the annotation. The fields travel two ways, and each
 * must stay in step with the field list. encode and the byte-array constructor turn them into and
 * out of a JSON object. writeToParcel and the Parcel constructor, reached through CREATOR, pass
 * them across Android Parcels. obtain builds one from values through the protected no-argument
 * constructor and the setters, so adding a field means touching all four serialization points.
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
 * <欢迎语消息模板>
 */

@MessageTag(value = "MIC:WelcomeMsg", flag = 1)
public class CustomMessage_01 extends MessageContent {

    private String title;
    private String content;
    private String image;
    private String meta;
    private String from;
    /**
     * Decides whether a sent copy of this message shows its card, and receiveshow does the same
     * for a received copy; both stay false when absent from incoming JSON.
     */
    private boolean sendshow;
    private boolean receiveshow;
    private String extra;
    private String option;

    protected CustomMessage_01() {
    }

    public static CustomMessage_01 obtain(String title, String content, String image, String meta,
                                          String from, boolean sendshow, boolean receiveshow,
                                              String extra, String option) {
        CustomMessage_01 model = new CustomMessage_01();

        model.setTitle(title);
        model.setContent(content);
        model.setImage(image);
        model.setMeta(meta);
        model.setFrom(from);
        model.setSendshow(sendshow);
        model.setReceiveshow(receiveshow);
        model.setExtra(extra);
        model.setOption(option);

        return model;
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, two ints, then two strings.
     * Changing the order on one side only shifts every later field, and each flag is true only
     * when the stored int is 1.
     */
    public CustomMessage_01(Parcel in) {
        setTitle(ParcelUtils.readFromParcel(in));
        setContent(ParcelUtils.readFromParcel(in));
        setImage(ParcelUtils.readFromParcel(in));
        setMeta(ParcelUtils.readFromParcel(in));
        setFrom(ParcelUtils.readFromParcel(in));
        setSendshow(ParcelUtils.readIntFromParcel(in) == 1);
        setReceiveshow(ParcelUtils.readIntFromParcel(in) == 1);
        setExtra(ParcelUtils.readFromParcel(in));
        setOption(ParcelUtils.readFromParcel(in));
    }

    /**
     * 描述:封装消息内容.
     *
     * @return byte[] 消息内容.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {

            // Android's JSONObject.put removes the key when the value is null, so a null string
            // field is left out of the output rather than written as JSON null.
            jsonObj.put("title", this.title);
            jsonObj.put("content", this.content);
            jsonObj.put("image", this.image);
            jsonObj.put("meta", this.meta);
            jsonObj.put("from", this.from);
            jsonObj.put("sendshow", this.sendshow);
            jsonObj.put("receiveshow", this.receiveshow);
            jsonObj.put("extra", this.extra);
            jsonObj.put("option", this.option);

        } catch (JSONException e) {
            // On a JSON error the message is logged and whatever was already put is still encoded
            // and returned.
            Log.e("JSONException", e.getMessage());
        }

        // Encoded with the platform default charset, the same one the byte-array constructor uses
        // to decode.
        return jsonObj.toString().getBytes();
    }
    /**
     * 给消息赋值。
     *
     * @param data   json 数据。
     */
    public CustomMessage_01(byte[] data) {
        String jsonStr = new String(data);
        try {
            // If the bytes are not valid JSON this throws before any setter runs, so every field
            // stays null or false. Each key is read only when present; for example, a payload
            // encoded while image was null has no image key, so image stays null here.
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("title"))
                this.setTitle(jsonObj.optString("title"));
            if (jsonObj.has("content"))
                this.setContent(jsonObj.optString("content"));
            if (jsonObj.has("image"))
                this.setImage(jsonObj.optString("image"));
            if (jsonObj.has("meta"))
                this.setMeta(jsonObj.optString("meta"));
            if (jsonObj.has("from"))
                this.setFrom(jsonObj.optString("from"));
            if (jsonObj.has("sendshow"))
                this.setSendshow(jsonObj.optBoolean("sendshow"));
            if (jsonObj.has("receiveshow"))
                this.setReceiveshow(jsonObj.optBoolean("receiveshow"));
            if (jsonObj.has("extra"))
                this.setExtra(jsonObj.optString("extra"));
            if (jsonObj.has("option"))
                this.setOption(jsonObj.optString("option"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * describeContents描述
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so the Parcelable content flags are 0.
        return 0;
    }

    /**
     * 描述:写入Parcel中.
     *
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, image);
        ParcelUtils.writeToParcel(dest, meta);
        ParcelUtils.writeToParcel(dest, from);
        // Booleans go in as ints, 1 for true and 0 for false, which the Parcel constructor turns
        // back with an equals-1 test.
        ParcelUtils.writeToParcel(dest, sendshow ? 1 : 0);
        ParcelUtils.writeToParcel(dest, receiveshow ? 1 : 0);
        ParcelUtils.writeToParcel(dest, extra);
        ParcelUtils.writeToParcel(dest, option);
    }

    /**
     * Parcelable factory the framework uses to rebuild a message through the Parcel constructor
     * and to allocate typed arrays.
     */
    public static final Creator<CustomMessage_01> CREATOR = new Creator<CustomMessage_01>() {

        @Override
        public CustomMessage_01 createFromParcel(Parcel source) {
            return new CustomMessage_01(source);
        }

        @Override
        public CustomMessage_01[] newArray(int size) {
            return new CustomMessage_01[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isSendshow() {
        return sendshow;
    }

    public void setSendshow(boolean sendshow) {
        this.sendshow = sendshow;
    }

    public boolean isReceiveshow() {
        return receiveshow;
    }

    public void setReceiveshow(boolean receiveshow) {
        this.receiveshow = receiveshow;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
