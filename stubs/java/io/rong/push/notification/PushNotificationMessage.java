// Stand-in for the RongCloud push SDK's io.rong.push.notification.PushNotificationMessage: what a
// push notification carries.
package io.rong.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.model.Conversation;

public class PushNotificationMessage implements Parcelable {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String senderId;
    private String pushContent;
    private String pushFlag;

    public PushNotificationMessage(Conversation.ConversationType conversationType, String targetId,
                                   String senderId, String pushContent, String pushFlag) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderId = senderId;
        this.pushContent = pushContent;
        this.pushFlag = pushFlag;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * The pushContent field is kept and parcelled but has no getter here, unlike the SDK's class,
     * which offers getPushContent.
     */
    public String getPushFlag() {
        return pushFlag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationType.name());
        ParcelUtils.writeToParcel(dest, targetId);
        ParcelUtils.writeToParcel(dest, senderId);
        ParcelUtils.writeToParcel(dest, pushContent);
        ParcelUtils.writeToParcel(dest, pushFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            return new PushNotificationMessage(Conversation.ConversationType.valueOf(in.readString()),
                    ParcelUtils.readFromParcel(in), ParcelUtils.readFromParcel(in),
                    ParcelUtils.readFromParcel(in), ParcelUtils.readFromParcel(in));
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
