// Stand-in for the RongCloud IM SDK's io.rong.imlib.RongIMClient: the client side of the IM
// connection (registered message types, the local message store, the listeners). The IM server
// is played through broadcasts to the app:
//   io.rong.imlib.server.connect  "userId" accepts the pending connect, "errorCode" refuses it;
//   io.rong.imlib.server.message  "conversationType" (PRIVATE, GROUP...), "targetId",
//                                 "senderUserId" (default targetId), "objectName", "content" (JSON);
//   io.rong.imlib.server.status   "status", a ConnectionStatus name.
package io.rong.imlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RongIMClient {
    public static final String ACTION_SERVER_CONNECT = "io.rong.imlib.server.connect";
    public static final String ACTION_SERVER_MESSAGE = "io.rong.imlib.server.message";
    public static final String ACTION_SERVER_STATUS = "io.rong.imlib.server.status";
    /** The server's answer to a token it does not know. */
    public static final int TOKEN_INCORRECT = 31004;

    private static RongIMClient instance;
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    private final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    /**
     * Messages live only in this map and the counter below, so history is lost with the process
     * and IDs restart at 1; the SDK keeps its messages in a local database.
     */
    private final Map<String, List<Message>> store = new HashMap<>();
    private Context app;
    private ConnectCallback pendingConnect;
    private String currentUserId;
    private int lastMessageId;

    public static abstract class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public static class ErrorCode {
        private final int value;
        private final String message;

        public ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT,
            TOKEN_INCORRECT, SERVER_INVALID
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (instance != null && instance.app == app) return;
        instance = new RongIMClient();
        instance.app = app;
        IntentFilter filter = new IntentFilter(ACTION_SERVER_CONNECT);
        filter.addAction(ACTION_SERVER_MESSAGE);
        filter.addAction(ACTION_SERVER_STATUS);
        app.registerReceiver(new ServerReceiver(), filter);
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    /** Asks the server to connect with the token; the answer reaches the callback. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        if (TextUtils.isEmpty(token)) {
            callback.onTokenIncorrect();
            return instance;
        }
        instance.pendingConnect = callback;
        changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        return instance;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        instance.types.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    /** The stored messages of one conversation, oldest first. */
    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        List<Message> messages = store.get(type + "/" + targetId);
        return messages == null ? new ArrayList<Message>() : new ArrayList<>(messages);
    }

    /** Stores an outgoing message as sent by the current user and hands it out. */
    public Message sendMessage(Message message) {
        // This only stores the message locally, so nothing reaches a server or another client. The
        // SDK's sendMessage sends the message over the IM connection and reports the outcome
        // through callbacks.
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(currentUserId);
        message.setSentTime(System.currentTimeMillis());
        return save(message);
    }

    private Message save(Message message) {
        message.setMessageId(++lastMessageId);
        String key = message.getConversationType() + "/" + message.getTargetId();
        if (!store.containsKey(key)) store.put(key, new ArrayList<Message>());
        store.get(key).add(message);
        return message;
    }

    private static void changeStatus(ConnectionStatusListener.ConnectionStatus status) {
        if (statusListener != null) statusListener.onChanged(status);
    }

    private static class ServerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SERVER_CONNECT.equals(action)) {
                ConnectCallback callback = instance.pendingConnect;
                instance.pendingConnect = null;
                if (callback == null) return;
                String userId = intent.getStringExtra("userId");
                if (userId != null) {
                    instance.currentUserId = userId;
                    changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                    callback.onSuccess(userId);
                    return;
                }
                int code = Integer.parseInt(intent.getStringExtra("errorCode"));
                if (code == TOKEN_INCORRECT) callback.onTokenIncorrect();
                else callback.onError(new ErrorCode(code, "connect refused"));
            } else if (ACTION_SERVER_STATUS.equals(action)) {
                ConnectionStatusListener.ConnectionStatus status =
                        ConnectionStatusListener.ConnectionStatus.valueOf(intent.getStringExtra("status"));
                if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                        && status != ConnectionStatusListener.ConnectionStatus.CONNECTING) {
                    instance.currentUserId = null;
                }
                changeStatus(status);
            } else if (ACTION_SERVER_MESSAGE.equals(action)) {
                if (instance.currentUserId == null) {
                    Log.d("RongIMClient", "not connected: message dropped");
                    return;
                }
                receive(intent);
            }
        }

        private void receive(Intent intent) {
            Class<? extends MessageContent> type = instance.types.get(intent.getStringExtra("objectName"));
            if (type == null) {
                Log.d("RongIMClient", "unregistered message type " + intent.getStringExtra("objectName"));
                return;
            }
            MessageContent content;
            try {
                content = type.getConstructor(byte[].class)
                        .newInstance((Object) intent.getStringExtra("content").getBytes(StandardCharsets.UTF_8));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            String typeName = intent.getStringExtra("conversationType");
            String targetId = intent.getStringExtra("targetId");
            String sender = intent.getStringExtra("senderUserId");
            Message message = Message.obtain(targetId, Conversation.ConversationType.valueOf(
                    typeName == null ? "PRIVATE" : typeName.toUpperCase(Locale.ROOT)), content);
            message.setMessageDirection(Message.MessageDirection.RECEIVE);
            message.setSenderUserId(sender == null ? targetId : sender);
            message.setSentTime(System.currentTimeMillis());
            message.setReceivedTime(System.currentTimeMillis());
            instance.save(message);
            // Here left is always 0 and the listener's return value is ignored. In the SDK, left
            // counts the messages of the current batch that are still to arrive.
            if (receiveListener != null) receiveListener.onReceived(message, 0);
        }
    }
}
