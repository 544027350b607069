/*
 * Defines a chat message content type that carries three strings and an int layout selector.
 * obtain builds one for sending. encode and the byte-array constructor convert it to and from a
 * UTF-8 JSON object with keys send, receive, extra and uiType. writeToParcel, the Parcel
 * constructor and CREATOR carry it between Android components. CustomizeMessageItemProvider_03
 * parses the send and receive strings as JSON of their own.
 */
package io.rong.imkit.custom_message;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.core.L;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "MIC:BusInfoMsg", flag = 1)
public class CustomMessage_03 extends MessageContent {

    //数据 JSONObject
    private String send;
    private String receive;
    private String extra;
    private int uiType;


    /**
     * Left empty for obtain, which fills every field through the setters.
     */
    protected CustomMessage_03() {
    }

    public static CustomMessage_03 obtain(String send,String receive,String extra,int uiType) {
        CustomMessage_03 model = new CustomMessage_03();
        model.setSend(send);
        model.setReceive(receive);
        model.setExtra(extra);
        model.setUiType(uiType);
        return model;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: send, receive, extra, uiType.
     * Changing one order without the other shifts every value.
     */
    public CustomMessage_03(Parcel in) {
        L.d("///////////////CustomMessage_03 2222", "CustomMessage_03 2222");
        setSend(ParcelUtils.readFromParcel(in));//该类为工具类，消息属性
        setReceive(ParcelUtils.readFromParcel(in));//该类为工具类，消息属性
        setExtra(ParcelUtils.readFromParcel(in));//该类为工具类，消息属性
        setUiType(ParcelUtils.readIntFromParcel(in));//该类为工具类，消息属性
    }

    @Override
    public byte[] encode() {
        L.d("///////////////encode", "encode");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("send", send);
            jsonObj.put("receive", receive);
            jsonObj.put("extra", extra);
            jsonObj.put("uiType", uiType);
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building or encoding the JSON throws, so the caller gets null instead
        // of bytes.
        return null;
    }

    /**
     * Keys missing from the JSON leave their fields at null or 0. uiType falls back to 0 when its
     * value cannot be read as an int, and invalid JSON leaves every field unset.
     */
    public CustomMessage_03(byte[] data) {

        String jsonStr = new String(data);
        L.d("///////////////CustomMessage_03 1111", jsonStr);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            if(jsonObj.has("send")) {
                setSend(jsonObj.optString("send"));
            }

            if(jsonObj.has("receive")) {
                setReceive(jsonObj.optString("receive"));
            }

            if(jsonObj.has("extra")) {
                setExtra(jsonObj.optString("extra"));
            }
            if(jsonObj.has("uiType")) {
                setUiType(jsonObj.optInt("uiType",0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static final Creator<CustomMessage_03> CREATOR = new Creator<CustomMessage_03>() {

        @Override
        public CustomMessage_03 createFromParcel(Parcel source) {
            L.d("///////////////createFromParcel", "createFromParcel");
            return new CustomMessage_03(source);
        }
        public CustomMessage_03[] newArray(int size) {
            L.d("///////////////newArray", "newArray");
            return new CustomMessage_03[size];
        }
    };
    public int describeContents() {
        L.d("///////////////describeContents", "describeContents");
        // Returns 0 because the parceled form holds only strings and an int, no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        L.d("///////////////writeToParcel", "writeToParcel");
        ParcelUtils.writeToParcel(dest, send);
        ParcelUtils.writeToParcel(dest, receive);
        ParcelUtils.writeToParcel(dest, extra);
        ParcelUtils.writeToParcel(dest, uiType);//该类为工具类，消息属性
    }

    public String getSend() {
        return send;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public String getReceive() {
        return receive;
    }

    public void setReceive(String receive) {
        this.receive = receive;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getUiType() {
        return uiType;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }
}
