/*
 * Bridges a Cordova web layer to the RongCloud IM kit. JavaScript actions open private or group
 * conversations and register long-lived callbacks, and native events flow back through those
 * callbacks. Initialization starts the IM kit, registers three custom message types with their
 * display templates, and subscribes two local-broadcast receivers. One receiver connects with a
 * token taken from a broadcast and rebroadcasts success or error; the other turns
 * conversation-screen clicks, sent messages and notification taps into numbered events. Callback
 * contexts saved by onExecute are shared with those receivers, so the matching action must run
 * before its events can reach JavaScript, and the field extra carries message text into
 * notification-tap results.
 */
package com.zalrevio.plugin.rongyun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.plugin.rongyun.activity.ConversationActivity;
import com.zalrevio.plugin.rongyun.common.RongResult;
import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessage;
import com.zalrevio.plugin.rongyun.receiver.NotificationReceiver;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_01;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_02;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_03;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.mention.IMentionedInputListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.translation.TranslatedCustomMessage_01;
import io.rong.imkit.translation.TranslatedCustomMessage_02;
import io.rong.imkit.translation.TranslatedCustomMessage_03;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.push.notification.PushNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:采购定制融云.
 */
public class MRongCloudCaigou extends MCordovaPlugin {
    private static final String TAG = "MRongCloudCaigou";
    /**
     * Set in pluginInitialize and used for every register and unregister, including the ones in
     * onDestroy, which therefore relies on initialization having run.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Action names matched against the action string in onExecute; any other name makes onExecute
     * return false.
     */
    private static final String ACTION_SET_ONRECEIVEMESSAGE_LISTENER = "setOnReceiveMessageListener";
    private static final String ACTION_OPENIM = "openIm";
    private static final String ACTION_OPENGROUPIM = "openGroupIm";
    private static final String ACTION_SET_CONNECTIONSTATUS_LISTENER = "setConnectionStatusListener";
    private static final String ACTION_SET_ONSENDMESSAGE_LISTENER = "setOnSendMessageListener";
    private static final String ACTION_SET_ONNOTIFICATIONMESSAGE_CLICKED_LISTENER = "setOnNotificationMessageClickedListener";

    //监听返回按钮事件处理
    private static final int ON_GOBACK = 3;
    //显示用户详情
    private static final int ON_CLICK_USERINFO = 4;
    //点击显示业务信息操作
    private static final int ON_CLICK_BUSINFO = 5;
    //点击工具栏作图标
    private static final int ON_CLICK_TOOLBARBTN = 6;
    //点击扩展提示图标操作
    private static final int ON_CLICK_EXTRATIPBTN = 7;
    //点击欢迎语处理
    private static final int ON_CLICK_WELCOMEINFO = 8;
    //点击用户头像回调
    private static final int ON_CLICK_PORTRAIT = 9;
    /**
     * Sent when the first right-hand icon of the conversation screen is clicked; the second icon
     * uses code 11.
     */
    private static final int ON_CLICK_RIGHTICON = 10;
    //点击第二个右侧图标
    private static final int ON_CLICK_SUB_RIGHTICON = 11;


    /**
     * Codes 1 and 2 share mOpenImCallbackContext with the event codes 3 to 11, so the number is
     * what separates the open result from later click events on that channel.
     */
    private static final int ON_OPENIM_SUCCESS = 1;
    private static final int ON_OPENIM_ERROR = 2;
    /**
     * Both receivers are kept as fields so that a repeated initialization and onDestroy can
     * unregister the same instances that were registered.
     */
    private ConnectReceiver connectReceiver;
    private CustomReceiver customReceiver;
    /**
     * Saved by openIm and reused by CustomReceiver for every conversation-screen event; it stays
     * null until openIm has run.
     */
    private CallbackContext mOpenImCallbackContext;//打开会话回调
    /**
     * Set only by setOnSendMessageListener; sent-message broadcasts are reported to it.
     */
    private CallbackContext mSentMsgCallbackContext;//发送消息回调
    private CallbackContext mNotificationMessageClickedCallbackContext;//点击推送通知回调
    /**
     * Last extra text read from a message payload in callModuleSuccessWithoutStatus, later copied
     * into notification-tap results.
     */
    private String extra;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The kit must be initialized before RongIM.getInstance() is used below to register the
        // message templates.
        RongIM.init(this.getContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getActivity());

        //注册监听.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrevio.imkit.connect");
        // Unregistering the old instance first keeps a repeated initialization from leaving two
        // receivers that would each connect or report the same event.
        if (connectReceiver != null) {
            localBroadcastManager.unregisterReceiver(connectReceiver);
        }
        connectReceiver = new ConnectReceiver();
        localBroadcastManager.registerReceiver(connectReceiver, intentFilter);

        // Every action added here needs a branch in CustomReceiver.onReceive; otherwise the
        // broadcast is received and ignored.
        IntentFilter customIntentFilter = new IntentFilter();
        customIntentFilter.addAction("rong.goback.action");
        customIntentFilter.addAction("rong.click.right_icon.action");
        customIntentFilter.addAction("rong.click.sub.right_icon.action");
        customIntentFilter.addAction("rong.click.userinfo.action");
        customIntentFilter.addAction("rong.click.businfo.action");
        customIntentFilter.addAction("rong.click.toolbarbtn.action");
        customIntentFilter.addAction("rong.click.extratipbtn.action");
        customIntentFilter.addAction("rong.click.welcome.action");
        customIntentFilter.addAction("sent.msg.callback.action");
        customIntentFilter.addAction("rong.click.portrai.action");
        customIntentFilter.addAction(NotificationReceiver.NOTIFICATIONMESSAGECLICKED_ACTION);

        if (customReceiver != null) {
            localBroadcastManager.unregisterReceiver(customReceiver);
        }
        customReceiver = new CustomReceiver();
        localBroadcastManager.registerReceiver(customReceiver, customIntentFilter);

        // Message classes are registered statically and their item providers on the instance, so
        // the kit can both decode and render the three custom types.
        RongIM.registerMessageType(CustomMessage_01.class);
        RongIM.registerMessageType(CustomMessage_02.class);
        RongIM.registerMessageType(CustomMessage_03.class);

        RongIM.getInstance().registerMessageTemplate(new CustomizeMessageItemProvider_01());
        RongIM.getInstance().registerMessageTemplate(new CustomizeMessageItemProvider_02());
        RongIM.getInstance().registerMessageTemplate(new CustomizeMessageItemProvider_03());

        L.d(TAG, "MRongCloud init");
    }

    /**
     * Returns true for the five known actions and false otherwise. The listener actions do not
     * answer immediately; they keep their callbackContext so that later events can be delivered to
     * it.
     */
    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean result = false;
        if (action.equals(ACTION_OPENIM)) {
            mOpenImCallbackContext = callbackContext;
            // Swapped before each open so that the conversation's plugin panel offers only the
            // image plugin.
            setMyExtensionModule();

            // When the kit instance is null, nothing is opened and no success callback is sent,
            // yet the action still reports true.
            if (RongIM.getInstance() != null) {
                L.d(TAG, args.toString());
                JSONObject userInfoJson = args.getJSONObject(0);
                // Static conversation settings are reset first so that values from a previous
                // openIm call do not carry over when args[2] is absent or omits a key.
                ConversationFragment.customJson = "";
                ConversationFragment.portraitUri = "";
                ConversationActivity.subTitle = "";
                ConversationActivity.navBarJson = null;
                //是否显示自定义的扩展菜单按钮
                ConversationActivity.isShowRight = false;
                boolean closeOpenAnimation = true;
                ConversationActivity.isCloseAnim = true;
                ConversationFragment.isCloseAnim = true;
                int type = 0;
                // args[2] is optional; without it, type stays 0, a private chat opens and both
                // animation flags stay true. Example:
                // {"conversationType":1,"closeOpenAnimation":false} opens a group chat with the
                // slide-in animation.
                JSONObject keyConfig = args.optJSONObject(2);
                if (keyConfig != null) {
                    type = keyConfig.optInt("conversationType");
                    ConversationFragment.customJson = keyConfig.toString();
                    ConversationFragment.portraitUri = userInfoJson.optString("portraitUri");
                    ConversationActivity.navBarJson = keyConfig.optJSONObject("navBar");

                    ConversationActivity.subTitle = keyConfig.optString("subTitle");
                    ConversationActivity.isShowRight = keyConfig.optBoolean("isShowRightBtn");

                    // Both animation keys default to true when absent, which means the animation
                    // is turned off.
                    closeOpenAnimation = keyConfig.optBoolean("closeOpenAnimation", true);
                    //此属性同时控制会话页面和会话片段的返回动画
                    ConversationActivity.isCloseAnim = keyConfig.optBoolean("closeBackAnimation", true);
                    ConversationFragment.isCloseAnim = keyConfig.optBoolean("closeBackAnimation", true);
                }

                // args[0] is the signed-in user; getString throws JSONException if userId or name
                // is missing, which ends the call before any chat is started.
                UserInfo mUserInfo = new UserInfo(userInfoJson.getString("userId"), userInfoJson.getString("name"), Uri.parse(userInfoJson.optString("portraitUri")));
                RongIM.getInstance().setCurrentUserInfo(mUserInfo);
                //消息中携带当前用户信息
                RongIM.getInstance().setMessageAttachedUserInfo(true);

                // args[1] is the peer for a private chat or the group for a group chat, read with
                // the same userId and name keys.
                JSONObject targetInfoJson = args.getJSONObject(1);
                // Only 0 and 1 start a chat; any other conversationType skips both branches but
                // still applies the animation and reports success.
                if (type == 0) {
                    RongIM.getInstance().startPrivateChat(cordova.getActivity(), targetInfoJson.getString("userId"), targetInfoJson.getString("name"));
                } else if (type == 1) {
                    //自定义群成员用户信息
                    final List<UserInfo> memberList = new ArrayList<>();
                    if (keyConfig != null) {
                        JSONArray memberArray = keyConfig.optJSONArray("memberList");
                        if (memberArray != null) {
                            // An entry missing userId or name throws inside the loop and is
                            // skipped, so one bad entry does not drop the rest.
                            for (int i = 0; i < memberArray.length(); i++) {
                                try {
                                    JSONObject item = memberArray.getJSONObject(i);
                                    memberList.add(new UserInfo(item.getString("userId"), item.getString("name"), Uri.parse(item.optString("portraitUri"))));
                                } catch (JSONException ex) {
                                }
                            }
                        }
                    }

                    // With no members, the mention listener returning true intercepts the @ input.
                    // With members, the listener is cleared so that the kit's own picker can show
                    // the list supplied by the provider below.
                    if (memberList.size() == 0) {
                        RongMentionManager.getInstance().setMentionedInputListener(new IMentionedInputListener() {
                            @Override
                            public boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId) {
                                //不弹出成员列表
                                return true;
                            }
                        });
                    } else {
                        RongMentionManager.getInstance().setMentionedInputListener(null);
                    }
                    // The provider answers every group id with this one list, so it reflects only
                    // the group opened last.
                    RongIM.getInstance().setGroupMembersProvider(new RongIM.IGroupMembersProvider() {
                        @Override
                        public void getGroupMembers(String groupId, RongIM.IGroupMemberCallback callback) {
                            callback.onGetGroupMembersResult(memberList);
                        }
                    });
                    //为群聊定义group info
                    RongUserInfoManager.getInstance().setGroupInfo(new Group(targetInfoJson.getString("userId"), targetInfoJson.getString("name"), Uri.parse("")));

                    RongIM.getInstance().startGroupChat(cordova.getActivity(), targetInfoJson.getString("userId"), targetInfoJson.getString("name"));
                }

                // overridePendingTransition(0, 0) suppresses the activity transition. Otherwise
                // the anim resources are looked up by name at runtime, and getIdentifier yields 0,
                // meaning no animation, when a resource is absent.
                if (closeOpenAnimation) {
                    this.cordova.getActivity().overridePendingTransition(0, 0);
                } else {
                    this.cordova.getActivity().overridePendingTransition(getContext().getResources().getIdentifier("rong_right_in", "anim", getContext().getPackageName()),
                            getContext().getResources().getIdentifier("rong_left_out", "anim", getContext().getPackageName()));
                }
                // Sent on mOpenImCallbackContext, the same context CustomReceiver later uses for
                // click events.
                callback(ON_OPENIM_SUCCESS, mOpenImCallbackContext, true);
            }
            result = true;
        } else if (action.equals(ACTION_SET_ONRECEIVEMESSAGE_LISTENER)) {
            // Replaces any earlier listener. Each incoming message is wrapped, the three custom
            // types get translated content, and the result is sent to this action's
            // callbackContext, which is kept open for repeats.
            RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                /**
                 * onReceived 会话中收到消息的时候回调的方法
                 * @param message 收到的消息
                 */
                @Override
                public boolean onReceived(Message message, int left) {
                    TranslatedMessage msg = new TranslatedMessage(message);
                    if (message.getContent() instanceof CustomMessage_01) {
                        msg.setMessageContent(new TranslatedCustomMessage_01(message.getContent()));
                    } else if (message.getContent() instanceof CustomMessage_02) {
                        msg.setMessageContent(new TranslatedCustomMessage_02(message.getContent()));
                    } else if (message.getContent() instanceof CustomMessage_03) {
                        msg.setMessageContent(new TranslatedCustomMessage_03(message.getContent()));
                    }
                    // left is passed through unchanged alongside the wrapped message.
                    RongCloudLibPlugin.ReceiveMessageModel receiveMessage = new RongCloudLibPlugin.ReceiveMessageModel(left, msg);
                    // This call also refreshes extra from the serialized message content.
                    callModuleSuccessWithoutStatus(callbackContext, receiveMessage, true);
                    return false;
                }
            });
            result = true;
        } else if (action.equals(ACTION_SET_CONNECTIONSTATUS_LISTENER)) {
            // Statuses map to codes 1 to 7 on this action's context; any status not listed here
            // produces no callback.
            RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
                @Override
                public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
                    switch (connectionStatus) {
                        case NETWORK_UNAVAILABLE:
                            callback(1, callbackContext, true);
                            break;
                        case CONNECTED:
                            callback(2, callbackContext, true);
                            break;
                        case CONNECTING:
                            callback(3, callbackContext, true);
                            break;
                        case DISCONNECTED:
                            callback(4, callbackContext, true);
                            break;
                        case KICKED_OFFLINE_BY_OTHER_CLIENT:
                            // A kick also closes the tracked conversation screen, if one is open,
                            // before code 5 is sent.
                            if (ConversationActivity.mActivity != null) {
                                ConversationActivity.mActivity.onFinish();
                            }
                            callback(5, callbackContext, true);
                            L.d(TAG, "本机被踢掉线");
                            break;
                        case TOKEN_INCORRECT:
                            callback(6, callbackContext, true);
                            break;
                        case SERVER_INVALID:
                            callback(7, callbackContext, true);
                            break;
                    }
                }
            });
            result = true;
        } else if (action.equals(ACTION_SET_ONSENDMESSAGE_LISTENER)) {
            // Nothing is answered now; the context is kept for the sent-message broadcasts handled
            // in CustomReceiver.
            mSentMsgCallbackContext = callbackContext;
            result = true;
        } else if (action.equals(ACTION_SET_ONNOTIFICATIONMESSAGE_CLICKED_LISTENER)) {
            // Kept for notification-tap broadcasts; each tap later produces one result on this
            // context with keepCallback set.
            mNotificationMessageClickedCallbackContext = callbackContext;
            result = true;
        }
        return result;
    }

    /**
     * Wraps the value in RongResult, converts it to JSON through Gson and sends it with status OK
     * and the given keep flag. Along the way it reads result.message.content.extra into extra. If
     * content exists without an extra key, optString gives an empty string; if an outer level is
     * missing, the chained call throws, the exception is swallowed and extra keeps its previous
     * value.
     */
    private <T> void callModuleSuccessWithoutStatus(CallbackContext callbackContext, T result, boolean keepCallback) {
        RongResult<T> moduleResult = new RongResult<>();
        moduleResult.setResult(result);
        JSONObject resultData = getJsonObjectResult(moduleResult);
        try {
            extra = resultData.optJSONObject("result").optJSONObject("message").optJSONObject("content").optString("extra");
        } catch (Exception ex) {
        }
        PluginResult mPluginResult = new PluginResult(PluginResult.Status.OK, resultData);
        mPluginResult.setKeepCallback(keepCallback);
        callbackResult(callbackContext, mPluginResult);
    }

    /**
     * Round-trips through a Gson string because PluginResult takes an org.json object; returns
     * null when that string does not parse as a JSON object.
     */
    private final <T> JSONObject getJsonObjectResult(T result) {
        Gson gson = new Gson();

        String value = gson.toJson(result);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered so that no local broadcast reaches a destroyed plugin.
        localBroadcastManager.unregisterReceiver(connectReceiver);
        localBroadcastManager.unregisterReceiver(customReceiver);
    }

    //用只带图片插件的扩展模块替换默认扩展模块
    private void setMyExtensionModule() {
        // Only the first DefaultExtensionModule found is replaced. MyExtensionModule is itself a
        // DefaultExtensionModule, so on later openIm calls the previously installed instance
        // matches and is swapped for a fresh one instead of a second being added.
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule(new MyExtensionModule());
            }
        }
    }

    /**
     * Connects when a broadcast carrying a token extra arrives and reports the outcome as further
     * local broadcasts: a success action carrying userid, or an error action carrying errorCode.
     */
    class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getActivity());
            RongIMClient mIMClient = RongIM.connect(intent.getStringExtra("token"), new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    L.d(TAG, "onTokenIncorrect");
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.error");
                    // Token rejection goes out on the same error action as other failures, with
                    // its own fixed code in errorCode.
                    intent.putExtra("errorCode", 31004);
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onSuccess(String userId) {
                    L.d(TAG, "onSuccess:" + userId);
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.success");
                    intent.putExtra("userid", userId);
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    L.d(TAG, "onError:" + errorCode.getValue() + " " + errorCode.getMessage());
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.error");
                    intent.putExtra("errorCode", errorCode.getValue());
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            // The client returned by connect is shared through a static field of
            // RongCloudLibPlugin.
            RongCloudLibPlugin.mRongClient = mIMClient;
        }
    }

    /**
     * Dispatches on the intent action. Click events go to mOpenImCallbackContext with codes 3 to
     * 11, sent messages go to mSentMsgCallbackContext, and notification taps go to
     * mNotificationMessageClickedCallbackContext.
     */
    class CustomReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("rong.goback.action".equals(action)) {
                callback(ON_GOBACK, mOpenImCallbackContext, true);
            } else if ("rong.click.userinfo.action".equals(action)) {
                // direction defaults to -1 when the sender omits it.
                callback(ON_CLICK_USERINFO, mOpenImCallbackContext, true, intent.getIntExtra("direction", -1));
            } else if ("rong.click.businfo.action".equals(action)) {
                // The businfo extra must be a JSON object string; a missing or malformed value is
                // printed and no event is sent.
                try {
                    JSONObject result = new JSONObject(intent.getStringExtra("businfo"));
                    callback(ON_CLICK_BUSINFO, mOpenImCallbackContext, true, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("rong.click.toolbarbtn.action".equals(action)) {
                callback(ON_CLICK_TOOLBARBTN, mOpenImCallbackContext, true);
            } else if ("rong.click.extratipbtn.action".equals(action)) {
                try {
                    JSONObject result = new JSONObject(intent.getStringExtra("businfo"));
                    callback(ON_CLICK_EXTRATIPBTN, mOpenImCallbackContext, true, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("rong.click.welcome.action".equals(action)) {
                // The welcome extra follows the same rule: if it is not a JSON object string, the
                // error is printed and nothing is sent.
                try {
                    JSONObject result = new JSONObject(intent.getStringExtra("welcome"));
                    callback(ON_CLICK_WELCOMEINFO, mOpenImCallbackContext, true, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("sent.msg.callback.action".equals(action)) {
                // As in the receive listener, the content type decides whether translated content
                // replaces the default before the message goes out through
                // callModuleSuccessWithoutStatus.
                Message message = intent.getParcelableExtra("message");
                TranslatedMessage msg = new TranslatedMessage(message);
                if (message.getContent() instanceof CustomMessage_01) {
                    msg.setMessageContent(new TranslatedCustomMessage_01(message.getContent()));
                } else if (message.getContent() instanceof CustomMessage_02) {
                    msg.setMessageContent(new TranslatedCustomMessage_02(message.getContent()));
                } else if (message.getContent() instanceof CustomMessage_03) {
                    msg.setMessageContent(new TranslatedCustomMessage_03(message.getContent()));
                }
                callModuleSuccessWithoutStatus(mSentMsgCallbackContext, msg, true);
            } else if (NotificationReceiver.NOTIFICATIONMESSAGECLICKED_ACTION.equals(action)) {
                try {
                    // The payload combines sender, optional group id, conversation type value and
                    // extra. extra is the text from the last message passed through
                    // callModuleSuccessWithoutStatus, not necessarily the tapped one.
                    PushNotificationMessage pushNotificationMessage = intent.getParcelableExtra("pushNotificationMessage");
                    JSONObject result = new JSONObject();
                    result.put("senderUserId", pushNotificationMessage.getSenderId());
                    // groupId is only added when the conversation type is GROUP (value 3).
                    // senderUserId is always present.
                    if (pushNotificationMessage.getConversationType().getValue() == Conversation.ConversationType.GROUP.getValue()) {
                        result.put("groupId", pushNotificationMessage.getTargetId());
                    }
                    result.put("extra", extra);
                    result.put("conversationType", pushNotificationMessage.getConversationType().getValue());
                    PluginResult mPluginResult = new PluginResult(PluginResult.Status.OK, result);
                    mPluginResult.setKeepCallback(true);
                    callbackResult(mNotificationMessageClickedCallbackContext, mPluginResult);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("rong.click.right_icon.action".equals(action)) {
                callback(ON_CLICK_RIGHTICON, mOpenImCallbackContext, true);
            } else if ("rong.click.portrai.action".equals(action)) {
                // The JSON is sent even if a put fails, carrying whatever keys were added before
                // the failure.
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", intent.getStringExtra("userId"));
                    json.put("direction", intent.getIntExtra("direction", -1));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback(ON_CLICK_PORTRAIT, mOpenImCallbackContext, true, json);
            } else if ("rong.click.sub.right_icon.action".equals(action)) {
                callback(ON_CLICK_SUB_RIGHTICON, mOpenImCallbackContext, true);
            }
        }
    }

    /**
     * Gives every conversation type a plugin list holding only an ImagePlugin, built as a new list
     * on each call.
     */
    class MyExtensionModule extends DefaultExtensionModule {

        @Override
        public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
            List<IPluginModule> pluginModuleList = new ArrayList<>();
            pluginModuleList.add(new ImagePlugin());
            return pluginModuleList;
        }
    }
}
