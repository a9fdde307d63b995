package com.dorrobex.vuieasechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.domain.IntentData;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.ChatListActivity;
import com.dorrobex.vuieasechat.ui.ContactsActivity;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.dorrobex.vuieasechat.ui.dialog.VideoCallDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMConversationListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupInfo;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAMessage;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module object for one webview. Its fields hold the JS callbacks that the SDK listeners report
 * to, so one instance both receives requests and relays events. The conference id and password
 * fields are shared between invite handling and groupInvite.
 */
public class UzUIEaseChat extends UZModule {

    /**
     * Log tag used by the message and conference listeners. Some conference logs use the literal
     * "ConfTag" instead.
     */
    private static final String TAG = UzUIEaseChat.class.getSimpleName();
    /**
     * Callback for connection state. It is set by addConnectionListener and read by
     * ConnectionListener. While it is null, connected and disconnected events are dropped inside
     * connCallBack.
     */
    private UZModuleContext mConnectCallBack;
    /**
     * Callback for account events. It is set by addAccountListener and receives only the "remove"
     * and "otherLogin" event types that onDisconnected derives from its error code.
     */
    private UZModuleContext mAccountCallBack;
    /**
     * One listener instance serves both the connection and the account callbacks.
     * addConnectionListener and addAccountListener each hand this same object to the SDK, and it
     * reads whichever contexts are stored when an event arrives.
     */
    private ConnectionListener mConnectionListener = new ConnectionListener();
    /**
     * Guards init so the SDK options, providers, listeners and call receiver are set up only once
     * per module instance. It is set only after EaseUI init reports success, so a failed attempt
     * is retried on the next entry point call.
     */
    private boolean mIsInit = false;
    /**
     * Receiver for the SDK's incoming-call broadcast. It is created lazily in addCallReceiver,
     * registered during the first successful init, and unregistered and cleared in onClean.
     */
    private CallVReceiver callReceiver;
    /**
     * Conference id of the most recent invite, taken from onReceiveInvite, goConference or
     * groupInvite. It is passed to the conference screen as the confId extra.
     */
    private String mConfid;
    /**
     * Password of the most recently received conference invite. Only onReceiveInvite and
     * goConference write it. groupInvite sends whatever value is stored here, which is null if no
     * invite has arrived yet.
     */
    private String mPwd;


    /**
     * Callback for received messages, stored under the listener name "receive". onMessageReceived
     * forwards each batch here after any conference invites in it have been opened.
     * removeMessageListener sets it back to null.
     */
    private UZModuleContext mReceiveCallBack;
    /**
     * Callback registered under "callDidReceive" by addCallEventListener. inActivity reports the
     * caller and call type here after it starts an incoming call screen.
     */
    private UZModuleContext mCallDidReceive;
    /**
     * Callback registered under "didRecvInvite" by addCallEventListener. goConference reports the
     * conference id and creator here after it opens the conference screen.
     */
    private UZModuleContext mDidReceive;
    /**
     * Callbacks for command messages ("cmdReceive") and for read acknowledgements ("read"), each
     * fed a {messages:[...]} payload by msgListCallBack.
     */
    private UZModuleContext mCmdReceiveCallBack;
    private UZModuleContext mReadCallBack;
    /**
     * Callbacks for delivery acknowledgements ("deliver") and for changed messages ("msgChange").
     * A changed message is wrapped in a one-element list so its payload has the same shape as the
     * other message events.
     */
    private UZModuleContext mDeliverCallBack;
    private UZModuleContext mMsgChangeCallBack;
    /**
     * Callbacks stored under "msgAttachmentChange" and "conversationListDidUpdate". The second one
     * is fired by mConvListener whenever the SDK reports a conversation update.
     */
    private UZModuleContext mMsgAttachmentChangeCallBack;
    private UZModuleContext mConversationListDidUpdateCallBack;
    /**
     * Broadcast action that MyReceiver filters on for call-end reports. Whoever broadcasts those
     * reports must use exactly this string, or the event never reaches the JS listener.
     */
    public static final String UIEASECHAT_ACTION = "com.dorrobex.uieasechat.callendlistener";
    /**
     * Call-end receiver, registered at most once by addCallEndListener. It is unregistered and
     * cleared both after a successful logout and in onClean, which allows a later
     * addCallEndListener to register a fresh one.
     */
    private MyReceiver myReceiver;

    /**
     * The webview is handed to UZModule, which supplies context(), makeRealPath, getFeatureValue
     * and startActivity to the methods below.
     */
    public UzUIEaseChat(UZWebView webView) {
        super(webView);
    }

    /**
     * Lazy setup shared by the entry points. It always records the caller's context, then, on the
     * first call only, builds EMOptions from the "UIEaseChat" feature values and starts EaseUI.
     * Listeners are attached only when EaseUI accepts the options.
     */
    private void init(UZModuleContext moduleContext) {
        // The latest non-null caller context replaces the stored one on every call, even after
        // setup. The incoming call and conference handlers use it both as a gate, since they do
        // nothing while it is null, and for makeRealPath on backgrounds and avatars.
        if (moduleContext != null) {
            Configs.mAlwaysContext = moduleContext;
        }
        if (!mIsInit) {
            EMLog.debugMode = false;
            // Each server and push setting comes from the module's feature configuration. An
            // absent value is empty and is skipped below, which leaves the SDK's own default in
            // EMOptions.
            String enableDnsConfig = getFeatureValue("UIEaseChat", "enableDnsConfig");
            String chatPort = getFeatureValue("UIEaseChat", "chatPort");
            String chatServer = getFeatureValue("UIEaseChat", "chatServer");
            String restServer = getFeatureValue("UIEaseChat", "restServer");
            String dnsURL = getFeatureValue("UIEaseChat", "dnsURL");
            String miAppId = getFeatureValue("UIEaseChat", "miAppId");
            String miAppKey = getFeatureValue("UIEaseChat", "miAppKey");
            EMOptions options = new EMOptions();
            // Mi push is configured only when both the app id and the key are present. One of them
            // without the other is ignored.
            if (!TextUtils.isEmpty(miAppId) && !TextUtils.isEmpty(miAppKey)){
                options.setMipushConfig(miAppId, miAppKey);
            }
            if (!TextUtils.isEmpty(enableDnsConfig)) {
                // Boolean.valueOf is true only for "true", ignoring case. Any other non-empty
                // text, such as "yes" or "1", turns DNS configuration off.
                options.enableDNSConfig(Boolean.valueOf(enableDnsConfig));
            }
            if (!TextUtils.isEmpty(chatPort)) {
                // Integer.parseInt throws on a non-numeric port such as "52x17". That exception
                // leaves init before EaseUI starts, so mIsInit stays false and the next entry
                // point tries the whole setup again.
                options.setImPort(Integer.parseInt(chatPort));
            }
            if (!TextUtils.isEmpty(chatServer)) {
                options.setIMServer(chatServer);
            }
            if (!TextUtils.isEmpty(restServer)) {
                options.setRestServer(restServer);
            }
            if (!TextUtils.isEmpty(dnsURL)){
                options.setDnsUrl(dnsURL);
            }
            // Friend invitations wait for approveFriendRequest or declineFriendRequest, and read
            // and delivery acknowledgements are requested so the "read" and "deliver" message
            // listeners have events to relay.
            options.setAcceptInvitationAlways(false);
            options.setRequireAck(true);
            options.setRequireDeliveryAck(true);
            // Setup continues only if EaseUI accepts the options. The notification provider and
            // the message and conversation listeners come first, then the conference and group
            // listeners, then the incoming-call receiver, which needs the SDK's call manager for
            // its broadcast action.
            if (EaseUI.getInstance().init(context(), options)) {
                mIsInit = true;
                setEaseUIProviders();
                setGlobalListeners();
                addCallReceiver(context());
            }
        }
    }

    /**
     * Passes the Huawei push app id and token to the SDK as given. Unlike the other entry points
     * it does not call init, so it relies on an earlier call having set up the SDK.
     */
    public void jsmethod_sendHMSPushTokenToServer(UZModuleContext moduleContext) {
        String token = moduleContext.optString("token");
        String appid = moduleContext.optString("appid");
        EMClient.getInstance().sendHMSPushTokenToServer(appid, token);
    }

    /**
     * The filter uses whatever incoming-call action the SDK's call manager reports. The receiver
     * object is created once and reused if this runs again.
     */
    private void addCallReceiver(Context context) {
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        if (callReceiver == null) {
            callReceiver = new CallVReceiver();
        }
        //注册通话广播接收者
        context.registerReceiver(callReceiver, callFilter);
    }

    /**
     * Receives the SDK's incoming-call broadcast and passes the broadcast context and intent
     * straight to inActivity, which decides whether to open a call screen.
     */
    private class CallVReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            inActivity(context, intent);
        }
    }

    /**
     * Opens the incoming one-to-one call screen. This happens only when a context has been stored
     * by init and the top activity is not already one of the four call or conference screens,
     * compared by simple class name. The screen's nickname, background and avatars come from the
     * current call session's JSON extension.
     */
    private void inActivity(Context context, Intent intent) {
        try {
            if (Configs.mAlwaysContext != null && (EaseUI.getInstance().getTopActivity() == null || !(EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")))) {
                // The caller id and the call type come from the broadcast extras. Any type other
                // than "video" is treated as a voice call below.
                String from = intent.getStringExtra("from");
                String type = intent.getStringExtra("type");
                // The call extension must be a JSON object string. If it is not, or if there is no
                // current session, the exception is caught at the end and no screen is opened for
                // this call.
                String callExt = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
                JSONObject extJson = new JSONObject(callExt);
                // When the extension has no createrNickname, the caller id is shown instead.
                String createrNickname = extJson.optString("createrNickname",from);
                String avatar = extJson.optString("avatar");
                String bg = extJson.optString("bg");
                boolean isPic = false;
                if (!extJson.isNull("isPic")) {
                    isPic = extJson.optBoolean("isPic",false);
                    if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/") || bg.startsWith("file://")) {
                        bg = Configs.mAlwaysContext.makeRealPath(bg);
                    }
                } else {
                    if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                        bg = Configs.mAlwaysContext.makeRealPath(bg);
                        isPic = true;
                    }
                }
                // The avatar field is itself a JSON string nested in the extension, with "local"
                // and "remote" entries. Both entries are resolved. When the avatar is absent, the
                // screen receives "{}".
                JSONObject callAvatar = new JSONObject();
                if (!TextUtils.isEmpty(avatar)) {
                    JSONObject avatarJson = new JSONObject(avatar);
                    String local = avatarJson.optString("local");
                    callAvatar.put("local", Configs.mAlwaysContext.makeRealPath(local));
                    String remote = avatarJson.optString("remote");
                    callAvatar.put("remote", Configs.mAlwaysContext.makeRealPath(remote));
                }
                // The same extras go to both screens. isComingCall true tells the screen it is
                // answering a call rather than placing one.
                if ("video".equals(type)) {
                    //跳转到视频通话界面
                    Intent video_intent = new Intent(context, VideoCallActivity.class);
                    video_intent.putExtra("username", from);
                    video_intent.putExtra("isComingCall", true);
                    video_intent.putExtra("isPic_in", isPic);
                    video_intent.putExtra("bg_in", bg);
                    video_intent.putExtra("avatar_in", callAvatar.toString());
                    video_intent.putExtra("createrNickname",createrNickname);
                    // NEW_TASK is needed because the context here is the receiver's context, not
                    // an activity. SINGLE_TOP keeps a call screen already on top from being
                    // stacked twice.
                    video_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(video_intent);
                } else {
                    //跳转到语音通话界面
                    Intent voice_intent = new Intent(context, VoiceCallActivity.class);
                    voice_intent.putExtra("username", from);
                    voice_intent.putExtra("isComingCall", true);
                    voice_intent.putExtra("isPic_in", isPic);
                    voice_intent.putExtra("bg_in", bg);
                    voice_intent.putExtra("avatar_in", callAvatar.toString());
                    voice_intent.putExtra("createrNickname",createrNickname);
                    voice_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(voice_intent);
                }
                // JS is told about the call only after the screen has been started. The type is
                // normalized to "video" or "voice", whatever the broadcast carried.
                if (mCallDidReceive != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("caller", from);
                    ret.put("type", "video".equals(type) ? "video" : "voice");
                    mCallDidReceive.success(ret, false);
                }
                EMLog.d("CallReceiver", "app received a incoming call");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays SDK connection changes to the connection callback and selected disconnect reasons to
     * the account callback. Both callbacks are read at event time, so a later
     * addConnectionListener or addAccountListener call redirects future events.
     */
    private class ConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
            connCallBack(mConnectCallBack, "connected");
        }

        /**
         * Every disconnect is reported as "disconnected" first. Error 207 then adds an account
         * event "remove" and 206 adds "otherLogin". Other codes produce only the connection event.
         */
        @Override
        public void onDisconnected(int error) {
            connCallBack(mConnectCallBack, "disconnected");
            if (error == 207) {
                accountCallBack(mAccountCallBack, "remove");
            } else if (error == 206) {
                accountCallBack(mAccountCallBack, "otherLogin");
            }
        }
    }

    /**
     * Installs the notification text and launch-intent provider on the EaseUI notifier, then
     * registers the message and conversation listeners with the chat manager. It runs once, from
     * init, after EaseUI has started.
     */
    private void setEaseUIProviders() {
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
            @Override
            public String getTitle(EMMessage message) {
                //you can update title here
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                //you can update icon here
                return 0;
            }

            // Builds the intent a notification opens. By default it is the host's
            // EntranceActivity, carrying api_arguments {"type":1,"value":<message JSON>} and the
            // chat target. While a video or voice call is flagged in Configs, it is replaced by a
            // bare intent for that call screen, without the flags or extras set above.
            @Override
            public Intent getLaunchIntent(EMMessage message) {
                //set launch intent
                Intent intent = new Intent(context(), EntranceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                JSONObject json = new JSONObject();
                // If msg2Json fails, the arguments keep only type 1 and no value, and the
                // notification still opens.
                try {
                    json.put("type", 1);
                    json.put("value", msg2Json(message));
                } catch (Exception e) {

                }
                intent.putExtra("api_arguments", json.toString());
                if (Configs.isVideoCalling){
                    intent = new Intent(context(), VideoCallActivity.class);
                } else if (Configs.isVoiceCalling){
                    intent = new Intent(context(), VoiceCallActivity.class);
                }else {
                    // The chatType codes match jsmethod_chat: 1 single, 2 group, 3 chat room. For
                    // single chats the peer is the sender. For group and room messages the target
                    // is the message's recipient, which is the group or room id.
                    EMMessage.ChatType chatType = message.getChatType();
                    if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                        intent.putExtra("userId", message.getFrom());
                        intent.putExtra("chatType", 1);
                    } else { // 群聊信息
                        // message.getTo()为群聊id
                        intent.putExtra("userId", message.getTo());
                        if (chatType == EMMessage.ChatType.GroupChat) {
                            intent.putExtra("chatType", 2);
                        } else {
                            intent.putExtra("chatType", 3);
                        }
                    }
                }
                return intent;
            }

            // Returns the text body for text messages and a localized label string for other
            // types. Image, voice, location and video have their own labels, and file, command and
            // any other type fall back to "mo_message". The two count arguments are not used.
            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                EMMessage.Type msgType = message.getType();
                String text;
                if (msgType == EMMessage.Type.TXT) {
                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                    text = txtBody.getMessage();
                } else {
                    text = msgType == EMMessage.Type.IMAGE ? UZResourcesIDFinder.getString("picture")
                            : (msgType == EMMessage.Type.VOICE ? UZResourcesIDFinder.getString("voice_prefix") : ( msgType == EMMessage.Type.LOCATION ? UZResourcesIDFinder.getString("mo_location") : (msgType == EMMessage.Type.VIDEO ? UZResourcesIDFinder.getString("video")
                            : UZResourcesIDFinder.getString("mo_message"))));
                }
                return text;
            }

            // Uses the same type-to-label rule as getLatestText for the notification bar text, so
            // a text message shows its body and a picture shows the "picture" string.
            @Override
            public String getDisplayedText(EMMessage message) {
                // be used on notification bar, different text according the message type.
                EMMessage.Type msgType = message.getType();
                String text;
                if (msgType == EMMessage.Type.TXT) {
                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                    text = txtBody.getMessage();
                } else {
                    text = msgType == EMMessage.Type.IMAGE ? UZResourcesIDFinder.getString("picture") :
                            (msgType == EMMessage.Type.VOICE ? UZResourcesIDFinder.getString("voice_prefix") : (msgType == EMMessage.Type.LOCATION ? UZResourcesIDFinder.getString("mo_location") : (msgType == EMMessage.Type.VIDEO ? UZResourcesIDFinder.getString("video")
                                    : UZResourcesIDFinder.getString("mo_message"))));
                }
                return text;
            }

        });

        // The listeners are registered here, not at field creation, so they attach only after
        // EaseUI has started successfully.
        EMClient.getInstance().chatManager().addMessageListener(mMsgListener);
        EMClient.getInstance().chatManager().addConversationListener(mConvListener);
    }

    /**
     * Relays SDK message events to the JS callbacks stored by addMessageListener. Received
     * messages are also used to raise notifications and to open conference screens for conference
     * invites.
     */
    private EMMessageListener mMsgListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {

            // With msgNotify on, each message raises a full notification. Otherwise, while the
            // global conversationTop flag is set nothing is signalled, and when it is clear each
            // message only vibrates and plays a tone. conversationTop is one shared flag, not a
            // per-conversation check.
            if (Configs.msgNotify){
                for (EMMessage message : messages) {
                    //通知接收到消息
                    EaseUI.getInstance().getNotifier().notify(message);
                }
            }else {
                if (Configs.conversationTop){
                    //置顶会话不提醒
                }else {
                    for (EMMessage message : messages) {
                        EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
                    }
                }
            }

            //判断是否是会议邀请消息
            for (EMMessage message : messages) {
                EMLog.d(TAG, "onMessageReceived id : " + message.getMsgId());
                String confId = message.getStringAttribute("conferenceId", "");
                if (!"".equals(confId)) {
                    String password = message.getStringAttribute("password","");
                    String ext = message.getStringAttribute("msg_extension","");
                    goConference(confId, password, ext);
                }
            }
            // The whole batch, including invite messages, is forwarded to the "receive" callback
            // after any conference screens have been started.
            msgListCallBack(mReceiveCallBack, messages);
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            msgListCallBack(mCmdReceiveCallBack, messages);
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
            msgListCallBack(mReadCallBack, messages);
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
            msgListCallBack(mDeliverCallBack, messages);
        }

        // The SDK reports one changed message at a time. Wrapping it keeps the {messages:[...]}
        // payload shape, and the change object itself is not forwarded.
        @Override
        public void onMessageChanged(EMMessage messages, Object change) {
            List<EMMessage> msgList = new ArrayList<>();
            msgList.add(messages);
            msgListCallBack(mMsgChangeCallBack, msgList);
        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {

        }
    };

    /**
     * Fires the "conversationListDidUpdate" callback on any conversation update. The conversation
     * value is null, and org.json's put with a null value removes the key, so JS receives an empty
     * object.
     */
    private EMConversationListener mConvListener = new EMConversationListener() {
        @Override
        public void onCoversationUpdate() {
            convCallBack(mConversationListDidUpdateCallBack, null);
        }
    };

    /**
     * Registers the conference listener and the group change listener once, from init. Most
     * conference events are only logged, while an invite can open a conference screen. Every
     * relayed group event goes to Configs.mGroupListenerContext, read when the event arrives, and
     * is dropped while that context is null.
     */
    private void setGlobalListeners(){
        //设置会议成员事件监听
        EMClient.getInstance().conferenceManager().addConferenceListener(new EMConferenceListener(){
            @Override
            public void onMemberJoined(EMConferenceMember member) {
                // Logs the member name and the member count the conference manager reports after
                // the change.
                EMLog.i(TAG, "member joined username: " + member.memberName + ", member: " + EMClient.getInstance().conferenceManager().getConferenceMemberList().size());
            }

            @Override
            public void onMemberExited(EMConferenceMember member) {
                EMLog.i(TAG, "member exited username: " + member.memberName + ", member size: " + EMClient.getInstance().conferenceManager().getConferenceMemberList().size());
            }

            // Stream events only log the stream fields and the counts of available and subscribed
            // streams. No JS callback is fired for them.
            @Override
            public void onStreamAdded(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b"
                        , stream.getStreamId(), stream.getStreamName(), stream.getMemberName(), stream.getUsername()
                        , stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i(TAG, "Conference stream subscribable: " + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }

            @Override
            public void onStreamRemoved(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream removed streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b"
                        , stream.getStreamId(), stream.getStreamName(), stream.getMemberName(), stream.getUsername()
                        , stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i("ConfTag", "Conference stream subscribable: " + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }

            @Override
            public void onStreamUpdate(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b"
                        , stream.getStreamId(), stream.getStreamName(), stream.getMemberName(), stream.getUsername()
                        , stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i("ConfTag", "Conference stream subscribable:" + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }

            @Override
            public void onStreamSetup(String streamId) {
                EMLog.i(TAG, String.format("Stream id - %s", streamId));
            }

            @Override
            public void onSpeakers(List<String> speakers) {

            }

            // Opens the conference screen for an SDK conference invite, under the same gate as
            // incoming calls: a stored context and no call or conference screen on top. The
            // conference id and password are kept in mConfid and mPwd for later groupInvite calls.
            // Unlike goConference, no didRecvInvite event is sent.
            @Override
            public void onReceiveInvite(String confId, String password, String extension) {
                try {
                    if (Configs.mAlwaysContext != null && (EaseUI.getInstance().getTopActivity() == null || !(EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") ||
                            EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2") ||
                            EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") ||
                            EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")))) {
                        mConfid = confId;
                        mPwd = password;
                        // The extension must be a JSON object, and its avatarInfo must itself be a
                        // JSON object string. An empty avatarInfo makes new JSONObject throw, and
                        // a missing userList makes userArray null. Either case ends in the catch
                        // below with no screen.
                        JSONObject exJson = new JSONObject(extension);
                        String type = exJson.optString("type", "voice");
                        String creater = exJson.optString("creater");
                        String createrNickname = exJson.optString("createrNickname");
                        JSONArray userArray = exJson.optJSONArray("userList");
                        String bg = exJson.optString("callbg");
                        String avatarString = exJson.optString("avatarInfo");
                        String groupId = exJson.optString("groupId","");
                        JSONObject avatarInfo = new JSONObject(avatarString);

                        Intent intent;
                        // "video" opens the video conference screen. "voice" and any other value,
                        // including a missing type, open the group voice screen.
                        if (TextUtils.equals("voice", type)) {
                            intent = new Intent(context(), GroupVoiceActivity.class);
                        } else if (TextUtils.equals("video", type)) {
                            intent = new Intent(context(), ConferenceActivity2.class);
                        } else {
                            intent = new Intent(context(), GroupVoiceActivity.class);
                        }
                        intent.putExtra("groupId",groupId);
                        ArrayList<String> userList = new ArrayList<>();
                        for (int i = 0; i < userArray.length(); i++) {
                            userList.add(userArray.getString(i));
                        }
                        intent.putStringArrayListExtra("userList", userList);
                        // Here http and file-prefixed backgrounds also count as pictures and are
                        // passed through makeRealPath, which is wider than the one-to-one call
                        // check in inActivity.
                        if (bg.startsWith("file") || bg.startsWith("http") || bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                            intent.putExtra("isPic", true);
                            intent.putExtra("bg", makeRealPath(bg));
                        } else {
                            intent.putExtra("isPic", false);
                            intent.putExtra("bg", bg);
                        }
                        JSONObject aj = new JSONObject();
                        Iterator<String> iteratorAvatar = avatarInfo.keys();
                        while (iteratorAvatar.hasNext()) {
                            String key = iteratorAvatar.next();
                            aj.put(key,makeRealPath(avatarInfo.getString(key)));
                        }
                        intent.putExtra("avatar", aj.toString());
                        intent.putExtra("creater", creater);
                        intent.putExtra("confId", mConfid);
                        intent.putExtra("password", mPwd);
                        // The invited side is never the creator, so the screen is told is_creator
                        // false.
                        intent.putExtra("is_creator", false);
                        intent.putExtra("createrNickname",createrNickname);
                        context().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRoleChanged(EMConferenceManager.EMConferenceRole role) {

            }

            @Override
            public void onStreamStatistics(EMStreamStatistics statistics) {

            }

            // Passive leave and conference state changes are only logged. The state is logged as
            // its ordinal number.
            @Override
            public void onPassiveLeave(int error, String message) {
                EMLog.i("ConfTag", "passive leave code: " + error + ", message: " + message);
            }

            @Override
            public void onConferenceState(ConferenceState state) {
                EMLog.i("ConfTag", "State code=" + state.ordinal());
            }
        });


        // Each relayed group event carries a state name and the groupId, plus user and
        // receiveReason where the SDK supplies them. The payload is sent through the stored group
        // context without ending it, so the same callback can receive later events.
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","groupInvitationDidReceive");
                        ret.put("user",inviter);
                        ret.put("groupId",groupId);
                        ret.put("receiveReason",reason);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A join request for a group that needs approval is reported as "joinGroupReceive",
            // with the applicant as user. The group name is not forwarded.
            @Override
            public void onRequestToJoinReceived(String groupId, String groupName, String applicant, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","joinGroupReceive");
                        ret.put("user",applicant);
                        ret.put("groupId",groupId);
                        ret.put("receiveReason",reason);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Acceptance and rejection of this user's own join request carry only the groupId. The
            // accepter, the decliner and the reason are not forwarded.
            @Override
            public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","joinGroupApprove");
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","joinGroupDecline");
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The answer to an invitation this user sent is reported as "groupInvitationDidAccept"
            // or "groupInvitationDidDecline", with the invitee as user. Only the decline carries
            // the reason.
            @Override
            public void onInvitationAccepted(String groupId, String inviter, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","groupInvitationDidAccept");
                        ret.put("user",inviter);
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","groupInvitationDidDecline");
                        ret.put("user",invitee);
                        ret.put("groupId",groupId);
                        ret.put("receiveReason",reason);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Being removed from a group and the group being destroyed are reported with only the
            // groupId, under "receiveLeavedGroup" and "groupDestruction".
            @Override
            public void onUserRemoved(String groupId, String groupName) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","receiveLeavedGroup");
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","groupDestruction");
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An invitation the SDK accepted on the user's behalf is reported as "didJoinGroup",
            // with the inviter and the invitation message.
            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","didJoinGroup");
                        ret.put("user",inviter);
                        ret.put("groupId",groupId);
                        ret.put("receiveReason",inviteMessage);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The muted user ids are copied into a muteMembers array. The mute expiry time is not
            // forwarded.
            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","muteMember");
                        ret.put("groupId",groupId);
                        JSONArray ar = new JSONArray();
                        for (int i=0;i<mutes.size();i++){
                            ar.put(mutes.get(i));
                        }
                        ret.put("muteMembers",ar);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The unmuted ids go out under "unmuteMembers", a different key from the mute event,
            // so JS must read the key that matches the state.
            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","unmuteMember");
                        ret.put("groupId",groupId);
                        JSONArray ar = new JSONArray();
                        for (int i=0;i<mutes.size();i++){
                            ar.put(mutes.get(i));
                        }
                        ret.put("unmuteMembers",ar);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdminAdded(String groupId, String administrator) {

            }

            @Override
            public void onAdminRemoved(String groupId, String administrator) {

            }

            @Override
            public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {

            }

            // Other members joining or leaving are reported as "userJoin" and "userLeave". Only
            // these two handlers catch just JSONException, unlike the other group handlers, which
            // catch any Exception.
            @Override
            public void onMemberJoined(String groupId, String member) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","userJoin");
                        ret.put("user",member);
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMemberExited(String groupId, String member) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("state","userLeave");
                        ret.put("user",member);
                        ret.put("groupId",groupId);
                        Configs.mGroupListenerContext.success(ret,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnnouncementChanged(String s, String s1) {

            }

            @Override
            public void onSharedFileAdded(String s, EMMucSharedFile emMucSharedFile) {

            }

            @Override
            public void onSharedFileDeleted(String s, String s1) {

            }

        });
    }

    /**
     * Creates an account with the given username and password. createAccount blocks until the
     * server answers, so it runs on a new thread, and the callback is answered from that thread
     * with status, or with the SDK error code and message.
     */
    public void jsmethod_easeRegister(final UZModuleContext moduleContext) {
        init(moduleContext);
        String username = moduleContext.optString("username");
        String password = moduleContext.optString("password");

        new Thread(new Runnable() {
            public void run() {
                try {
                    // call method in SDK
                    EMClient.getInstance().createAccount(username, password);
                    callBack(moduleContext, true, 0, null);
                } catch (final HyphenateException e) {
                    callBack(moduleContext, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Logs in through the SDK's asynchronous login. Conversations and groups are loaded into
     * memory before success is reported, so conversation and group reads made right after login
     * see stored data.
     */
    public void jsmethod_login(final UZModuleContext moduleContext) {
        init(moduleContext);

        String username = moduleContext.optString("username");
        String password = moduleContext.optString("password");
        // call login method
        EMClient.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                EMClient.getInstance().chatManager().loadAllConversations();
                EMClient.getInstance().groupManager().loadAllGroups();
                callBack(moduleContext, true, 0, null);
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                callBack(moduleContext, false, code, message);
            }
        });
    }

    /**
     * Logs out with false for the SDK's unbind-token flag. The call-end receiver is dropped only
     * on success, so a later addCallEndListener can register a new one for the next session.
     */
    public void jsmethod_logout(UZModuleContext moduleContext) {
        init(moduleContext);
        // call logout in SDK
        EMClient.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                if (myReceiver != null) {
                    UzUIEaseChat.this.context().unregisterReceiver(myReceiver);
                    myReceiver = null;
                }
                callBack(moduleContext, true, 0, null);
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                callBack(moduleContext, false, code, message);
            }
        });
    }

    /**
     * Stores the connection callback and registers the shared ConnectionListener. A second call
     * replaces the stored callback, so only the latest one receives events.
     */
    public void jsmethod_addConnectionListener(UZModuleContext moduleContext) {
        init(moduleContext);
        mConnectCallBack = moduleContext;
        EMClient.getInstance().addConnectionListener(mConnectionListener);
    }

    /**
     * Stores the account callback and registers the same shared ConnectionListener used for
     * connection events, which is where the account event types are derived.
     */
    public void jsmethod_addAccountListener(UZModuleContext moduleContext) {
        init(moduleContext);
        mAccountCallBack = moduleContext;
        EMClient.getInstance().addConnectionListener(mConnectionListener);
    }

    /**
     * Refreshes the contacts screen only if ContactsActivity currently has an instance. Otherwise
     * nothing happens and no reply is sent.
     */
    public void jsmethod_refreshContactsList(UZModuleContext moduleContext) {
        init(moduleContext);
        if (ContactsActivity.activityInstance != null)
            ContactsActivity.activityInstance.refresh();
    }

    /**
     * Sets chat screen defaults in Configs and MyConfig, then returns with no reply. Navigation
     * bar values go to the *_config fields, separate from the per-chat values jsmethod_chat
     * writes. Most other options change only when their key is present and not null, so omitted
     * keys keep earlier settings.
     */
    public void jsmethod_configureChat(UZModuleContext moduleContext) {
        init(moduleContext);

        JSONObject navigationBar = moduleContext.optJSONObject("navigationBar");

        // input is always overwritten: leaving it out resets it to false.
        Configs.inputSave = moduleContext.optBoolean("input", false);

        // When a navigationBar object is given, every field in it is overwritten. A missing title
        // or color becomes "", and a missing image is passed to makeRealPath as "".
        if (navigationBar != null) {
            String title = navigationBar.optString("title");
            Configs.chat_title_config = title;
            String titleColor = navigationBar.optString("titleColor");
            Configs.chat_titleColor_config = titleColor;
            String bgColor = navigationBar.optString("bgColor");
            Configs.chat_bgColor_config = bgColor;
            boolean statusBarAppearance = navigationBar.optBoolean("statusBarAppearance", false);
            Configs.statusBarAppearance_config = statusBarAppearance;
            String navigationBarBg = navigationBar.optString("navigationBarBg");
            Configs.navigationBarBg_config = makeRealPath(navigationBarBg);
            String backImg = navigationBar.optString("backImg");
            Configs.backImg_config = makeRealPath(backImg);
            // The back button size defaults to 40 by 40 when the navigation bar omits backWide or
            // backHigh.
            int backWide = navigationBar.optInt("backWide", 40);
            MyConfig.getInstance().setBackWide(backWide);
            int backHigh = navigationBar.optInt("backHigh",40);
            MyConfig.getInstance().setBackHigh(backHigh);
        }
        // The isNull check means a missing or JSON null key keeps the previous value. The
        // optBoolean default applies only when the key holds something that is not a boolean.
        if (!moduleContext.isNull("msgNotify")) {
            boolean msgNotify = moduleContext.optBoolean("msgNotify",true);
            Configs.msgNotify = msgNotify;
        }
        if (!moduleContext.isNull("msgVoice")) {
            boolean msgVoice = moduleContext.optBoolean("msgVoice",true);
            Configs.msgVoice = msgVoice;
        }
        if (!moduleContext.isNull("msgVibrate")) {
            boolean msgVibrate = moduleContext.optBoolean("msgVibrate",true);
            Configs.msgVibrate = msgVibrate;
        }
        if (!moduleContext.isNull("rightButtonInfo")) {
            Configs.rightButtonInfoJson = moduleContext.optJSONObject("rightButtonInfo");
        }
        if (!moduleContext.isNull("hideLocation")){
            Configs.hideLocation = moduleContext.optBoolean("hideLocation",false);
        }
        // The hang-up time is stored in MyConfig and defaults to 50 only when the key is present
        // but not numeric.
        if (!moduleContext.isNull("hanguptime")) {
            int time = moduleContext.optInt("hanguptime", 50);
            MyConfig.getInstance().setHangupTime(time);
        }
        if (!moduleContext.isNull("netDisConnectedAutoExit")) {
            boolean bool = moduleContext.optBoolean("netDisConnectedAutoExit",false);
            MyConfig.getInstance().setNetDisConnectedAutoExit(bool);
        }
        if (!moduleContext.isNull("callHint")) {
            JSONObject callHint = moduleContext.optJSONObject("callHint");
            MyConfig.getInstance().setCallHint(callHint);
        }
        // Each panel icon is resolved through makeRealPath. Entries missing from panelUrls are
        // stored as the resolved form of "".
        if (!moduleContext.isNull("panelUrls")) {
            JSONObject panelUrls = moduleContext.optJSONObject("panelUrls");
            MyConfig.getInstance().setTaking(makeRealPath(panelUrls.optString("taking")));
            MyConfig.getInstance().setImage(makeRealPath(panelUrls.optString("image")));
            MyConfig.getInstance().setLocation(makeRealPath(panelUrls.optString("location")));
            MyConfig.getInstance().setVoice(makeRealPath(panelUrls.optString("voice")));
            MyConfig.getInstance().setVideo(makeRealPath(panelUrls.optString("video")));
        }
        if (!moduleContext.isNull("hideImage")) {
            MyConfig.getInstance().setHideImage(moduleContext.optBoolean("hideImage",false));
        }
        if (!moduleContext.isNull("hideTaking")) {
            MyConfig.getInstance().setHideTaking(moduleContext.optBoolean("hideTaking",false));
        }
        if (!moduleContext.isNull("hideEmoticon")) {
            MyConfig.getInstance().setHideEmoticon(moduleContext.optBoolean("hideEmoticon",false));
        }
        // The msgExt object is kept in MyConfig as given, without changes.
        if (!moduleContext.isNull("msgExt")) {
            MyConfig.getInstance().setMessageExtJSON(moduleContext.optJSONObject("msgExt"));
        }
    }

    /**
     * Stores the callback for the chat screen's right button in the static Configs, where the chat
     * screen can read it.
     */
    public void jsmethod_addRightButtonListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.rightButtonListener = moduleContext;
    }

    /**
     * Static handle that closeConversation finishes when it is not null. It is shared by every
     * module instance.
     */
    public static ChatActivity mChatActivity;

    /**
     * Opens a chat screen. The per-chat navigation bar, avatar, font, background and nickname
     * settings are written both to the intent and to static Configs fields, so other screens
     * reading Configs see the latest chat's values. An empty conversationId shows a toast and
     * returns without a reply.
     */
    public void jsmethod_chat(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            if (TextUtils.isEmpty(conversationId)) {
                Toast.makeText(context(), UZResourcesIDFinder.getString("mo_chat_id_null"), Toast.LENGTH_SHORT).show();
                return;
            }

            // These two flags are global and are also overwritten by chatList and contactsList, so
            // the most recent call of any of the three decides them.
            boolean callishidden = moduleContext.optBoolean("callishidden", false);
            Configs.callishidden = callishidden;
            boolean hideVideo = moduleContext.optBoolean("hideVideo", false);
            Configs.hideVideo = hideVideo;

            JSONObject nickname = moduleContext.optJSONObject("nickname");
            Configs.nicknameJson = nickname;

            JSONObject navigationBar = moduleContext.optJSONObject("navigationBar");
            // Without a navigationBar these stay null and go into the intent as null extras, while
            // the Configs chat_* fields keep their earlier values.
            String title = null;
            String titleColor = null;
            String bgColor = null;
            boolean statusBarAppearance = false;
            String navigationBarBg = null;
            String backImg = null;
            if (navigationBar != null) {
                title = navigationBar.optString("title");
                Configs.chat_title = title;
                titleColor = navigationBar.optString("titleColor");
                Configs.chat_titleColor = titleColor;
                bgColor = navigationBar.optString("bgColor");
                Configs.chat_bgColor = bgColor;
                statusBarAppearance = navigationBar.optBoolean("statusBarAppearance", false);
                Configs.statusBarAppearance = statusBarAppearance;
                navigationBarBg = navigationBar.optString("navigationBarBg");
                Configs.navigationBarBg = makeRealPath(navigationBarBg);
                backImg = navigationBar.optString("backImg");
                Configs.backImg = makeRealPath(backImg);
            }

            String callbg = moduleContext.optString("callbg", "");

            JSONObject avatar = moduleContext.optJSONObject("avatar");
            JSONObject callAvatar = new JSONObject();
            if (avatar != null) {
                Configs.avatarSize = avatar.optInt("size", 40);
                Configs.avaterCorner = avatar.optInt("corner", 20);
                JSONObject aj = new JSONObject();
                JSONObject sj = new JSONObject();
                String local = avatar.optString("local");
                callAvatar.put("local", makeRealPath(local));
                String remote = avatar.optString("remote");
                callAvatar.put("remote", makeRealPath(remote));
                aj.put(EMClient.getInstance().getCurrentUser(), makeRealPath(local));
                aj.put(conversationId, makeRealPath(local));
                sj.put(EMClient.getInstance().getCurrentUser(), makeRealPath(remote));
                sj.put(conversationId, makeRealPath(remote));
                Configs.revealAvatarJson = sj;
                Configs.avatarJson = aj;
            }

            // Text bubbles default to size 15 and color #000 when a text object is given without
            // them. Location labels default to 12 and #FFF.
            JSONObject text = moduleContext.optJSONObject("text");
            if (text != null) {
                Configs.txtFontSize = text.optInt("size", 15);
                Configs.txtFontColor = UZUtility.parseCssColor(text.optString("color", "#000"));
            }

            JSONObject location = moduleContext.optJSONObject("location");
            if (location != null) {
                Configs.locFontSize = location.optInt("size", 12);
                Configs.locFontColor = UZUtility.parseCssColor(location.optString("color", "#FFF"));
            }

            Intent intent = new Intent(context(), ChatActivity.class);
            intent.putExtra("userId", conversationId);
            // The chat type is mapped to the integer codes 1, 2 and 3 that the notification launch
            // intent also uses. A missing or unknown type opens a single chat.
            String chatType = moduleContext.optString("chatType", "chat");
            if (TextUtils.equals(chatType, "chat")) {
                intent.putExtra("chatType", 1);
                //默认是单聊chat
            } else if (TextUtils.equals(chatType, "groupChat")) {
                intent.putExtra("chatType", 2);
            } else if (TextUtils.equals(chatType, "chatRoom")) {
                intent.putExtra("chatType", 3);
            } else {
                intent.putExtra("chatType", 1);
            }
            intent.putExtra("title", title);
            intent.putExtra("titleColor", titleColor);
            intent.putExtra("bgColor", bgColor);
            intent.putExtra("statusBarAppearance", statusBarAppearance);
            intent.putExtra("navigationBarBg", makeRealPath(navigationBarBg) );
            intent.putExtra("backImg", makeRealPath(backImg));
            if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                intent.putExtra("isPic", true);
                Configs.chat_isPic = true;
                String bg = makeRealPath(callbg);
                Configs.chat_bg = bg;
                intent.putExtra("bg", bg);
            } else {
                intent.putExtra("isPic", false);
                Configs.chat_isPic = false;
                intent.putExtra("bg", callbg);
                Configs.chat_bg = callbg;
            }
            intent.putExtra("avatar", callAvatar.toString());
            Configs.chat_avatar = callAvatar.toString();
            // The per-member avatar map is rebuilt on every call and becomes {} when avatarInfo is
            // absent, so an earlier chat's group avatars do not carry over. A bad entry is skipped
            // on its own without aborting the chat.
            JSONObject groupJson = moduleContext.optJSONObject("avatarInfo");
            JSONObject aj = new JSONObject();
            if (groupJson != null) {
                Iterator<String> groupKeys = groupJson.keys();
                while (groupKeys.hasNext()) {
                    String key = groupKeys.next();
                    try {
                        aj.put(key, makeRealPath(groupJson.getString(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Configs.groupAvatarJson = aj;
            intent.putExtra("groupAvatar", aj.toString());
            Configs.chat_groupAvatar = aj.toString();
            // The nickname extra and Configs.chat_nickname are set only when a nickname object is
            // given, so the Configs value can still hold an earlier chat's nicknames.
            if (nickname != null) {
                intent.putExtra("nickname", nickname.toString());
                Configs.chat_nickname = nickname.toString();
            }
            context().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the chat screen held in mChatActivity, if there is one. No reply is sent either
     * way.
     */
    public void jsmethod_closeConversation(UZModuleContext moduleContext) {
        init(moduleContext);
        if (mChatActivity != null) {
            mChatActivity.finish();
        }
    }

    /**
     * Stores the callback that msgStatusCallback uses to report send success or failure for
     * messages sent through the send* entry points.
     */
    public void jsmethod_addChatListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.mChatListenerModule = moduleContext;
    }

    /**
     * Places an outgoing one-to-one call. An empty username returns silently. Given a nickname
     * object, it replaces both names, and a key missing from it becomes "" rather than falling
     * back. Example: {"maker":"Me"} gives createrNickname "Me" and an empty invitee.
     */
    public void jsmethod_makeCall(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String username = moduleContext.optString("username");
            if (TextUtils.isEmpty(username)) {
                return;
            }

            // "video" opens the video call screen. "voice" and any other value open the voice
            // screen.
            String type = moduleContext.optString("type", "voice");
            Intent intent;
            if (TextUtils.equals(type, "voice")) {
                intent = new Intent(context(), VoiceCallActivity.class);
            } else if (TextUtils.equals(type, "video")) {
                intent = new Intent(context(), VideoCallActivity.class);
            } else {
                intent = new Intent(context(), VoiceCallActivity.class);
            }

            intent.putExtra("username", username);
            intent.putExtra("isComingCall", false);
            JSONObject nickname = moduleContext.optJSONObject("nickname");
            String maker = EMClient.getInstance().getCurrentUser();
            String invitee = username;
            if (nickname != null) {
                maker = nickname.optString("maker");
                invitee = nickname.optString("invitee");
            }
            intent.putExtra("invitee", invitee);
            intent.putExtra("createrNickname",maker);
            // The avatar extra is added only when an avatar object is given, with local and remote
            // resolved.
            JSONObject avatar = moduleContext.optJSONObject("avatar");
            if (avatar != null) {
                JSONObject callAvatar = new JSONObject();
                String local = avatar.optString("local");
                callAvatar.put("local", makeRealPath(local));
                String remote = avatar.optString("remote");
                callAvatar.put("remote", makeRealPath(remote));
                intent.putExtra("avatar", callAvatar.toString());
            }
            // The background uses the same picture rule as jsmethod_chat, but it is read from "bg"
            // instead of "callbg" and is not stored in Configs.
            String callbg = moduleContext.optString("bg", "");
            if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                intent.putExtra("isPic", true);
                String bg = makeRealPath(callbg);
                intent.putExtra("bg", bg);
            } else {
                intent.putExtra("isPic", false);
                intent.putExtra("bg", callbg);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the callback for call state changes in MyConfig, where the call screens can read it.
     */
    public void jsmethod_addCallStateListener(UZModuleContext moduleContext) {
        init(moduleContext);
        MyConfig.getInstance().setCallStateModule(moduleContext);
    }

    /**
     * Stores the callbacks for the record button and avatar taps in static Configs fields, to be
     * read by the chat screens.
     */
    public void jsmethod_addRecordButtonListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.RecordButtonListener = moduleContext;
    }

    public void jsmethod_addAvatarListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.AvatarListener = moduleContext;
    }

    /**
     * Opens the conversation list screen. Title and colors are written both to the intent and to
     * the Configs chat_* fields that jsmethod_chat also uses. The title color defaults to #fff and
     * the background color to #d1d1d1 when a navigationBar is given.
     */
    public void jsmethod_chatList(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            JSONObject navigationBar = moduleContext.optJSONObject("navigationBar");
            String title = null;
            String titleColor = null;
            String bgColor = null;
            String callbg = moduleContext.optString("callbg", "");
            JSONObject avatar = moduleContext.optJSONObject("avatar");

            if (navigationBar != null) {
                title = navigationBar.optString("title");
                Configs.chat_title = title;
                titleColor = navigationBar.optString("titleColor", "#fff");
                Configs.chat_titleColor = titleColor;
                bgColor = navigationBar.optString("bgColor", "#d1d1d1");
                Configs.chat_bgColor = bgColor;
            }

            boolean callishidden = moduleContext.optBoolean("callishidden", false);
            Configs.callishidden = callishidden;
            boolean hideVideo = moduleContext.optBoolean("hideVideo", false);
            Configs.hideVideo = hideVideo;

            Intent intent = new Intent(context(), ChatListActivity.class);
            if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                intent.putExtra("isPic", true);
                String bg = makeRealPath(callbg);
                intent.putExtra("bg", bg);
            } else {
                intent.putExtra("isPic", false);
                intent.putExtra("bg", callbg);
            }
            // The avatar object is a map whose values are all resolved to real paths. It is kept
            // in Configs.chatJson and only replaced when the argument is given.
            if (avatar != null) {
                Iterator<String> keys = avatar.keys();
                JSONObject aj = new JSONObject();
                while (keys.hasNext()) {
                    String key = keys.next();
                    aj.put(key, makeRealPath(avatar.getString(key)));
                }
                Configs.chatJson = aj;
                intent.putExtra("avatar", aj.toString());
            }
            // The avatar size is forced to 40, overriding any size an earlier jsmethod_chat set.
            Configs.avatarSize = 40;
            JSONObject nickname = moduleContext.optJSONObject("nickname");
            if (nickname != null) {
                Configs.chatListNicknameJson = nickname;
                intent.putExtra("nickname", nickname.toString());
            }

            intent.putExtra("title", title);
            intent.putExtra("titleColor", titleColor);
            intent.putExtra("bgColor", bgColor);
            context().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the conversation list only if Configs holds an open list screen. No reply is sent.
     */
    public void jsmethod_refreshChatList(UZModuleContext moduleContext) {
        init(moduleContext);
        if (Configs.ChatListActivity != null)
            Configs.ChatListActivity.refresh();
    }

    /**
     * Opens the contacts screen with the same navigation, background and nickname handling as
     * chatList. Avatars go to Configs.contactJson instead. A bad avatar entry is skipped on its
     * own instead of aborting the whole call.
     */
    public void jsmethod_contactsList(UZModuleContext moduleContext) {
        init(moduleContext);

        JSONObject navigationBar = moduleContext.optJSONObject("navigationBar");
        String title = null;
        String titleColor = null;
        String bgColor = null;
        String callbg = moduleContext.optString("callbg", "");
        JSONObject avatar = moduleContext.optJSONObject("avatar");

        if (navigationBar != null) {
            title = navigationBar.optString("title");
            Configs.chat_title = title;
            titleColor = navigationBar.optString("titleColor", "#fff");
            Configs.chat_titleColor = titleColor;
            bgColor = navigationBar.optString("bgColor", "#d1d1d1");
            Configs.chat_bgColor = bgColor;
        }

        boolean callishidden = moduleContext.optBoolean("callishidden", false);
        Configs.callishidden = callishidden;
        boolean hideVideo = moduleContext.optBoolean("hideVideo", false);
        Configs.hideVideo = hideVideo;

        Intent intent = new Intent(context(), ContactsActivity.class);
        if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
            intent.putExtra("isPic", true);
            String bg = makeRealPath(callbg);
            intent.putExtra("bg", bg);
        } else {
            intent.putExtra("isPic", false);
            intent.putExtra("bg", callbg);
        }
        if (avatar != null) {
            Iterator<String> keys = avatar.keys();
            JSONObject aj = new JSONObject();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    aj.put(key, makeRealPath(avatar.getString(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Configs.contactJson = aj;
            intent.putExtra("avatar", aj.toString());
        }
        Configs.avatarSize = 40;

        JSONObject nickname = moduleContext.optJSONObject("nickname");
        if (nickname != null) {
            Configs.contactsListNicknameJson = nickname;
            intent.putExtra("nickname", nickname.toString());
        }

        intent.putExtra("title", title);
        intent.putExtra("titleColor", titleColor);
        intent.putExtra("bgColor", bgColor);
        context().startActivity(intent);
    }

    /**
     * Returns one conversation's id, unread count, ext field, type and latest message. The third
     * argument asks the SDK to create the conversation if it does not exist, so an unknown id
     * still yields status true with an empty conversation. An unknown type falls back to Chat.
     */
    public void jsmethod_getConversation(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type","chat");
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")){
                conversationType = EMConversation.EMConversationType.Chat;
            }else if (type.equals("chatRoom")){
                conversationType = EMConversation.EMConversationType.ChatRoom;
            }else if (type.equals("groupChat")){
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conversationId,conversationType,true);
            JSONObject ret = new JSONObject();
            JSONObject conver = new JSONObject();
            if (emConversation != null){
                ret.put("status",true);
                conver.put("conversationId",emConversation.conversationId());
                conver.put("unreadMessagesCount",emConversation.getUnreadMsgCount());
                conver.put("ext",emConversation.getExtField());
                // Unlike getAllConversations, type here is the SDK enum constant itself, not the
                // "chat", "groupChat" or "chatRoom" string.
                conver.put("type",conversationType);
                // A conversation with no messages has a null last message, which msg2Json turns
                // into an empty object.
                conver.put("latestMessage",msg2Json(emConversation.getLastMessage()));
                ret.put("conversation",conver);
            }else {
                ret.put("status",false);
            }
            moduleContext.success(ret,false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a conversation as pinned by replacing its whole ext field with {"isTop":...,
     * "bg":...}. Any other data stored in ext is lost. The conversation is created if missing,
     * isTop defaults to true, and bg defaults to "".
     */
    public void jsmethod_setConversationToTop(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            boolean isTop = moduleContext.optBoolean("isTop",true);
            String type = moduleContext.optString("type","chat");
            String bg = moduleContext.optString("bg");
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")){
                conversationType = EMConversation.EMConversationType.Chat;
            }else if (type.equals("chatRoom")){
                conversationType = EMConversation.EMConversationType.ChatRoom;
            }else if (type.equals("groupChat")){
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conversationId,conversationType,true);
            JSONObject ret = new JSONObject();
            if (emConversation != null){
                JSONObject ext = new JSONObject();
                ext.put("isTop",isTop);
                ext.put("bg",bg);
                emConversation.setExtField(ext.toString());
                ret.put("status",true);
            }else {
                ret.put("status",false);
            }
            moduleContext.success(ret,false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the messages the conversation currently holds, without creating the conversation. An
     * unknown conversation answers with an empty messages array, not an error.
     */
    public void jsmethod_getConversationsById(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type","chat");
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")){
                conversationType = EMConversation.EMConversationType.Chat;
            }else if (type.equals("chatRoom")){
                conversationType = EMConversation.EMConversationType.ChatRoom;
            }else if (type.equals("groupChat")){
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conversationId,conversationType);
            JSONObject ret = new JSONObject();
            JSONArray msgs = new JSONArray();
            List<EMMessage> messages = emConversation == null ? new ArrayList<EMMessage>() : emConversation.getAllMessages();
            if (messages != null) {
                for (int i=0;i<messages.size();i++){
                    EMMessage msg = messages.get(i);
                    msgs.put(msg2Json(msg));
                }
                ret.put("messages",msgs);
                moduleContext.success(ret,false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads up to pagesize messages, 10 by default, from local storage, starting at startMsgId. If
     * the conversation does not exist or the SDK returns null, no reply is sent at all.
     */
    public void jsmethod_loadMessageFromDB(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type","chat");
            String messageId = moduleContext.optString("startMsgId");
            int pagesize = moduleContext.optInt("pagesize",10);
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")){
                conversationType = EMConversation.EMConversationType.Chat;
            }else if (type.equals("chatRoom")){
                conversationType = EMConversation.EMConversationType.ChatRoom;
            }else if (type.equals("groupChat")){
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conversationId,conversationType);
            JSONObject ret = new JSONObject();
            JSONArray msgs = new JSONArray();
            if (emConversation != null) {
                List<EMMessage> messages =  emConversation.loadMoreMsgFromDB(messageId,pagesize);
                if (messages != null){
                    for (int i=0;i<messages.size();i++){
                        EMMessage msg = messages.get(i);
                        msgs.put(msg2Json(msg));
                    }
                    ret.put("messages",msgs);
                    moduleContext.success(ret,false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a page of server history for a conversation. fetchHistoryMessages blocks the calling
     * thread until the server answers. The cursor in the reply is meant for the next page's
     * startMsgId. The messages key is left out when the page is empty. SDK errors are answered
     * with their code and message.
     */
    public void jsmethod_fetchHistoryMessagesFromServer(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type","chat");
            String startMsgId = moduleContext.optString("startMsgId");
            int pagesize = moduleContext.optInt("pagesize",10);
            EMConversation.EMConversationType conversationType;
            if (TextUtils.equals(type,"chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (TextUtils.equals(type,"groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            } else if (TextUtils.equals(type,"chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            } else {
                conversationType = EMConversation.EMConversationType.Chat;
            }
            EMCursorResult<EMMessage> result = EMClient.getInstance().chatManager().fetchHistoryMessages(conversationId,conversationType,pagesize,startMsgId);
            if (result != null) {
                JSONObject ret = new JSONObject();
                String cursor = result.getCursor();
                ret.put("cursor",cursor);
                List<EMMessage> messages = result.getData();
                if (messages != null && messages.size() > 0) {
                    JSONArray msgs = new JSONArray();
                    for (int i = 0; i < messages.size(); i++) {
                        EMMessage msg = messages.get(i);
                        msgs.put(msg2Json(msg));
                    }
                    ret.put("messages",msgs);
                }
                moduleContext.success(ret,false);
            }
        } catch (HyphenateException e) {
            callBack(moduleContext, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks one message as read. Empty ids return without any reply. Otherwise the result goes
     * through error() with an empty err object and status true when the conversation exists, even
     * if the message id is not in it. A missing or unknown type is treated as a single chat.
     */
    public void jsmethod_markMessageAsRead(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type");
            String messageId = moduleContext.optString("messageId");
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(conversationId)){
                return;
            }
            EMConversation conversation;
            if (TextUtils.equals("chat",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
            } else if (TextUtils.equals("groupChat",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.GroupChat);
            } else if (TextUtils.equals("chatRoom",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.ChatRoom);
            } else {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
            }
            if (conversation != null) {
                conversation.markMessageAsRead(messageId);
            }
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            ret.put("status",conversation != null);
            moduleContext.error(ret,err,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every message in one conversation as read, with the same reply shape and type handling
     * as markMessageAsRead. An empty conversationId returns without a reply.
     */
    public void jsmethod_markAllMessagesAsRead(UZModuleContext moduleContext){
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type");
            if (TextUtils.isEmpty(conversationId)){
                return;
            }
            EMConversation conversation;
            if (TextUtils.equals("chat",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
            } else if (TextUtils.equals("groupChat",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.GroupChat);
            } else if (TextUtils.equals("chatRoom",type)) {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.ChatRoom);
            } else {
                conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
            }
            if (conversation != null) {
                conversation.markAllMessagesAsRead();
            }
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            ret.put("status",conversation != null);
            moduleContext.error(ret,err,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one conversation and, by default, its stored messages as well. The reply status is
     * the SDK's boolean result, and the error code is always 0.
     */
    public void jsmethod_deleteConversation(UZModuleContext moduleContext){
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        boolean isDeleteMessages = moduleContext.optBoolean("isDeleteMessages",true);
        boolean stauts = EMClient.getInstance().chatManager().deleteConversation(conversationId,isDeleteMessages);
        callBack(moduleContext,stauts, 0, null);
    }

    /**
     * Deletes each listed conversation and replies true regardless of the individual results. A
     * missing or empty id list sends no reply.
     */
    public void jsmethod_deleteConversations(UZModuleContext moduleContext){
        init(moduleContext);
        String conversationId = "";
        JSONArray ids = moduleContext.optJSONArray("conversationIds");
        boolean isDeleteMessages = moduleContext.optBoolean("isDeleteMessages",true);
        if (ids != null && ids.length() > 0){
            for (int i=0;i<ids.length();i++){
                conversationId = ids.optString(i);
                EMClient.getInstance().chatManager().deleteConversation(conversationId,isDeleteMessages);
            }
            callBack(moduleContext,true, 0, null);
        }
    }

    /**
     * Lists every conversation the chat manager has loaded, with id, unread count, ext, a type
     * string and the latest message. Each object is added to the array before it is filled, so a
     * JSONException partway through leaves a partial entry rather than dropping it.
     */
    public void jsmethod_getAllConversations(final UZModuleContext moduleContext) {
        init(moduleContext);
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        JSONArray jsonArray = new JSONArray();
        if (conversations != null && conversations.size() > 0) {
            Set<String> keys = conversations.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                JSONObject json = new JSONObject();
                jsonArray.put(json);
                EMConversation conversation = conversations.get(iter.next());
                try {
                    json.put("conversationId",conversation.conversationId());
                    json.put("unreadMessagesCount",conversation.getUnreadMsgCount());
                    json.put("ext",conversation.getExtField());
                    EMConversation.EMConversationType conversationType = conversation.getType();
                    EMMessage lastMessage = conversation.getLastMessage();
                    String type = "chat";
                    // A single chat whose latest message carries is_group_video_call or
                    // is_group_voice_call is reported as "groupChat", which lets group call
                    // records appear as group conversations. A single chat with no messages stays
                    // "chat".
                    if (conversationType == EMConversation.EMConversationType.Chat){
                        if (lastMessage != null){
                            boolean is_group_video_call = lastMessage.getBooleanAttribute("is_group_video_call",false);
                            boolean is_group_voice_call = lastMessage.getBooleanAttribute("is_group_voice_call",false);
                            if (is_group_video_call || is_group_voice_call){
                                type = "groupChat";
                            }else {
                                type = "chat";
                            }
                        }
                    }else if (conversationType == EMConversation.EMConversationType.ChatRoom){
                        type = "chatRoom";
                    }else if (conversationType == EMConversation.EMConversationType.GroupChat){
                        type = "groupChat";
                    }
                    json.put("type",type);
                    json.put("latestMessage",msg2Json(lastMessage));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        convsCallBack(moduleContext,jsonArray);
    }

    /**
     * Creates a group on a new thread, because createGroup blocks until the server answers. The
     * style defaults to public open join. "ownerInvite", "memberCanInvite" and "public" choose the
     * other three styles, and any other value keeps the default. userCount, 200 by default,
     * becomes the member limit.
     */
    public void jsmethod_createGroup(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            public void run() {
                String groupName = moduleContext.optString("name");
                String desc = moduleContext.optString("description");
                String reason = moduleContext.optString("message");
                int userCount = moduleContext.optInt("userCount", 200);
                String style = moduleContext.optString("style", "openJoin");
                boolean IsInviteNeedConfirm = moduleContext.optBoolean("IsInviteNeedConfirm", false);
                EMGroupOptions option = new EMGroupOptions();
                option.maxUsers = userCount;
                option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
                option.inviteNeedConfirm = IsInviteNeedConfirm;

                if (style != null) {
                    if (style.equals("ownerInvite")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
                    } else if (style.equals("memberCanInvite")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
                    } else if (style.equals("public")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval;
                    }
                }
                // An empty or missing invitee list is passed as null rather than as an empty
                // array.
                JSONArray inviteesJson = moduleContext.optJSONArray("invitees");
                String[] allMembers = null;
                if (inviteesJson != null) {
                    int length = inviteesJson.length();
                    if (length > 0) {
                        allMembers = new String[length];
                        for (int i = 0; i < length; i++) {
                            allMembers[i] = inviteesJson.optString(i);
                        }
                    }
                }
                try {
                    EMGroup group = EMClient.getInstance().groupManager().createGroup(groupName, desc, allMembers,
                            reason, option);
                    // A null group without an exception is reported as an error with code -1 and
                    // no message.
                    if (group != null) {
                        groupInfoCallBack(moduleContext, group, 0, null, true, style, userCount);
                    } else {
                        groupInfoCallBack(moduleContext, null, -1, null, false, style, userCount);
                    }
                } catch (final HyphenateException e) {
                    groupInfoCallBack(moduleContext, null, e.getErrorCode(), e.getMessage(), false, style, userCount);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Transfers group ownership and reports through error() in both cases: status true with an
     * empty err on success, or status false with the SDK code and message. The SDK call is already
     * asynchronous, and the new thread only starts it.
     */
    public void jsmethod_changeOwner(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            public void run() {
                String groupId = moduleContext.optString("groupId");
                String newOwner = moduleContext.optString("newOwner");
                EMClient.getInstance().groupManager().asyncChangeOwner(groupId, newOwner, new EMValueCallBack<EMGroup>() {
                    @Override
                    public void onSuccess(EMGroup emGroup) {
                        try {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            ret.put("status",true);
                            moduleContext.error(ret,err,false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        try {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            ret.put("status",false);
                            err.put("code",i);
                            err.put("msg",s);
                            moduleContext.error(ret,err,false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Destroys the group with the given id and answers through callback_group, with an empty
     * message on success.
     */
    public void jsmethod_destroyGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String id = moduleContext.optString("id");
        EMClient.getInstance().groupManager().asyncDestroyGroup(id, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });

    }

    /**
     * Reads a group from the server on a new thread, because getGroupFromServer blocks, and
     * replies with the shape built by groupInfoCallBack. A null result without an exception is
     * reported with code -1.
     */
    public void jsmethod_getGroupInfo(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            public void run() {
                String id = moduleContext.optString("id");
                try {
                    EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(id);
                    if (group != null) {
                        groupInfoCallBack(moduleContext, group, 0, null, true, null, 0);
                    } else {
                        groupInfoCallBack(moduleContext, null, -1, null, false, null, 0);
                    }
                } catch (final HyphenateException e) {
                    groupInfoCallBack(moduleContext, null, e.getErrorCode(), e.getMessage(), false, null, 0);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Mutes the listed members for muteMilliseconds. The duration is read with optInt, so it
     * cannot exceed 2147483647 ms, about 24.8 days, and a missing value gives 0. A missing list
     * mutes nobody. Success comes back through error() with status true and code 0, "OK".
     */
    public void jsmethod_muteMembers(UZModuleContext moduleContext){
        init(moduleContext);
        JSONArray muteMembers = moduleContext.optJSONArray("muteMembers");
        long muteMilliseconds = moduleContext.optInt("muteMilliseconds");
        String groupId = moduleContext.optString("groupId");
        if (muteMembers == null){
            muteMembers = new JSONArray();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0;i<muteMembers.length();i++){
            list.add(muteMembers.optString(i));
        }
        EMClient.getInstance().groupManager().aysncMuteGroupMembers(groupId, list, muteMilliseconds, new EMValueCallBack<EMGroup>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject code = new JSONObject();
                    json.put("status",false);
                    code.put("code",errorCode);
                    code.put("msg",errorMsg);
                    moduleContext.error(json,code,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(EMGroup value) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject code = new JSONObject();
                    json.put("status",true);
                    code.put("code",0);
                    code.put("msg","OK");
                    moduleContext.error(json,code,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unmutes the listed members, read from the same "muteMembers" key that muteMembers uses, with
     * the same reply shape.
     */
    public void jsmethod_unmuteMembers(UZModuleContext moduleContext){
        init(moduleContext);
        JSONArray muteMembers = moduleContext.optJSONArray("muteMembers");
        String groupId = moduleContext.optString("groupId");
        if (muteMembers == null){
            muteMembers = new JSONArray();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0;i<muteMembers.length();i++){
            list.add(muteMembers.optString(i));
        }
        EMClient.getInstance().groupManager().asyncUnMuteGroupMembers(groupId, list, new EMValueCallBack<EMGroup>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject code = new JSONObject();
                    json.put("status",false);
                    code.put("code",errorCode);
                    code.put("msg",errorMsg);
                    moduleContext.error(json,code,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(EMGroup value) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject code = new JSONObject();
                    json.put("status",true);
                    code.put("code",0);
                    code.put("msg","OK");
                    moduleContext.error(json,code,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a friend request with a message. addContact runs on the calling thread and blocks
     * until the SDK returns. The reply echoes the name on success or carries the error code and
     * message.
     */
    public void jsmethod_addContact(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name");
        String message = moduleContext.optString("message");
        try {
            EMClient.getInstance().contactManager().addContact(name, message);
            contCallBack(moduleContext, name, true, 0, null);
        } catch (final HyphenateException e) {
            contCallBack(moduleContext, name, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Accepts a friend request on a new thread, because acceptInvitation blocks, and replies
     * through contCallBack from that thread.
     */
    public void jsmethod_approveFriendRequest(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String name = moduleContext.optString("name");

        new Thread() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().acceptInvitation(name);
                    contCallBack(moduleContext, name, true, 0, null);
                } catch (final HyphenateException e) {
                    contCallBack(moduleContext, name, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Declines a friend request on a new thread, replying like approveFriendRequest.
     */
    public void jsmethod_declineFriendRequest(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String name = moduleContext.optString("name");
        new Thread() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().declineInvitation(name);
                    contCallBack(moduleContext, name, true, 0, null);
                } catch (final HyphenateException e) {
                    contCallBack(moduleContext, name, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Removes a contact on the calling thread, replying through contCallBack.
     */
    public void jsmethod_deleteContact(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name");
        try {
            EMClient.getInstance().contactManager().deleteContact(name);
            contCallBack(moduleContext, name, true, 0, null);
        } catch (final HyphenateException e) {
            contCallBack(moduleContext, name, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the SDK's single contact listener. A later call replaces the earlier listener, so only
     * the latest callback receives friendship events, each tagged with a state name and the
     * username.
     */
    public void jsmethod_addContactListener(final UZModuleContext moduleContext) {
        init(moduleContext);
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(String username) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("state", "friendshipDidAddByUser");
                    ret.put("username", username);
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onContactDeleted(String username) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("state", "friendshipDidRemoveByUser");
                    ret.put("username", username);
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An incoming friend request is the only contact event that also forwards the request
            // message.
            @Override
            public void onContactInvited(String username, String reason) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("state", "friendRequestDidReceiveFromUser");
                    ret.put("username", username);
                    ret.put("message", reason);
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFriendRequestAccepted(String username) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("state", "friendRequestDidApproveByUser");
                    ret.put("username", username);
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFriendRequestDeclined(String username) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("state", "friendRequestDidDeclineByUser");
                    ret.put("username", username);
                    moduleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Changes the SDK option for auto-accepting friend invitations after init has run. It defaults
     * to true when the argument is absent and sends no reply.
     */
    public void jsmethod_setAutoAcceptFriendInvitation(UZModuleContext moduleContext) {
        init(moduleContext);
        EMClient.getInstance().getOptions().setAcceptInvitationAlways(moduleContext.optBoolean("isAutoAcceptFriendInvitation", true));
    }

    /**
     * Adds users to a group directly. The names array must be present, because a missing array
     * makes newmembers.length() throw before the SDK is called.
     */
    public void jsmethod_addMembersToGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        JSONArray newmembers = moduleContext.optJSONArray("names");
        String[] members = new String[newmembers.length()];
        for (int i = 0; i < newmembers.length(); i++) {
            members[i] = newmembers.optString(i);
        }
        EMClient.getInstance().groupManager().asyncAddUsersToGroup(groupId, members, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });

    }

    /**
     * Shared reply for group operations. status goes in ret, and code and msg are added to err
     * only on failure. Both objects are sent through error(), so JS receives ret and err in the
     * same callback either way.
     */
    private void callback_group(UZModuleContext moduleContext,boolean status,int code,String msg){
        try {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            ret.put("status", status); //成功
            if (!status){
                err.put("code",code);
                err.put("msg",msg);
            }
            moduleContext.error(ret,err,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invites users into a group with a message, replying through callback_group. As with
     * addMembersToGroup, the names array is required.
     */
    public void jsmethod_inviteUser(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        JSONArray newmembers = moduleContext.optJSONArray("names");
        String reason = moduleContext.optString("message");
        String[] members = new String[newmembers.length()];
        for (int i = 0; i < newmembers.length(); i++) {
            members[i] = newmembers.optString(i);
        }
        EMClient.getInstance().groupManager().asyncInviteUser(groupId, members, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /**
     * Removes only the first name in the names array. An empty array passes "" to the SDK, and a
     * missing array throws before the call.
     */
    public void jsmethod_removeMembersFromGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        JSONArray username = moduleContext.optJSONArray("names");
        EMClient.getInstance().groupManager().asyncRemoveUserFromGroup(groupId, username.optString(0), new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /* changeGroup*/
    public void jsmethod_changeGroupSubject(UZModuleContext moduleContext) {
        // Renames a group through the SDK's asynchronous call and replies through callback_group.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String groupName = moduleContext.optString("groupName");
        EMClient.getInstance().groupManager().asyncChangeGroupName(groupId, groupName, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /**
     * Changes a group description on a new thread, because changeGroupDescription blocks until the
     * server answers.
     */
    public void jsmethod_changeGroupDescription(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        final String description = moduleContext.optString("description");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().groupManager().changeGroupDescription(groupId, description);
                    callback_group(moduleContext,true,0,"");
                } catch (HyphenateException e) {
                    callback_group(moduleContext,false,e.getErrorCode(),e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /* leaveGroup*/
    public void jsmethod_leaveGroup(UZModuleContext moduleContext) {
        // Leaves the group asynchronously and replies through callback_group.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        EMClient.getInstance().groupManager().asyncLeaveGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /* joinPublicGroup*/
    public void jsmethod_joinPublicGroup(UZModuleContext moduleContext) {
        // Joins a group that accepts members without approval.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        EMClient.getInstance().groupManager().asyncJoinGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /* requestToJoinPublicGroup*/
    public void jsmethod_requestToJoinPublicGroup(UZModuleContext moduleContext) {
        // Applies to join a group that needs approval, sending aMessage as the application text.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String aMessage = moduleContext.optString("aMessage");
        EMClient.getInstance().groupManager().asyncApplyJoinToGroup(groupId, aMessage, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /* approveJoinGroupRequest*/
    public void jsmethod_approveJoinGroupRequest(UZModuleContext moduleContext) {
        // Approves a join application. The SDK takes the applicant first and the group id second.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        EMClient.getInstance().groupManager().asyncAcceptApplication(username, groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /* declineJoinGroupRequest*/
    public void jsmethod_declineJoinGroupRequest(UZModuleContext moduleContext) {
        // Rejects a join application, passing the reason on to the applicant through the SDK.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        String reason = moduleContext.optString("reason");
        EMClient.getInstance().groupManager().asyncDeclineApplication(username, groupId, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /*acceptInvitationFromGroup*/
    public void jsmethod_acceptInvitationFromGroup(UZModuleContext moduleContext) {
        // Accepts an invitation to a group. username is the inviter, passed after the group id.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        EMClient.getInstance().groupManager().asyncAcceptInvitation(groupId, username, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup value) {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onError(int error, String errorMsg) {
                callback_group(moduleContext,false,error,errorMsg);//错误
            }
        });
    }

    /* declineGroupInvitation*/
    public void jsmethod_declineGroupInvitation(UZModuleContext moduleContext) {
        // Declines an invitation to a group, with the inviter and a reason.
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        String reason = moduleContext.optString("reason");
        EMClient.getInstance().groupManager().asyncDeclineInvitation(groupId, username, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext,true,0,""); //成功
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext,false,i,s);//错误
            }
        });
    }

    /**
     * Changes the SDK option for auto-accepting group invitations, true by default, and always
     * replies with status true.
     */
    public void jsmethod_setAutoAcceptGroupInvitation(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            boolean isAutoAcceptGroupInvitation = moduleContext.optBoolean("isAutoAcceptGroupInvitation",true);
            EMClient.getInstance().getOptions().setAutoAcceptGroupInvitation(isAutoAcceptGroupInvitation);
            JSONObject ret = new JSONObject();
            ret.put("status",true);
            moduleContext.success(ret,false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up one message in a conversation without marking it read. A missing conversation
     * answers status false. A missing message answers status true with an empty message object,
     * because msg2Json returns {} for null.
     */
    public void jsmethod_loadMessageWithId(UZModuleContext moduleContext) {
        init(moduleContext);
        String type = moduleContext.optString("type","chat");
        String conversationId = moduleContext.optString("conversationId");
        String messageId = moduleContext.optString("messageId");
        EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
        if (type.equals("chatRoom")){
            conversationType = EMConversation.EMConversationType.ChatRoom;
        }else if (type.equals("groupChat")){
            conversationType = EMConversation.EMConversationType.GroupChat;
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId,conversationType);
        if (conversation == null) {
            msgCallBackFail(moduleContext);
            return;
        }
        EMMessage emMessage = conversation.getMessage(messageId, false);

        try {
            msgCallBack(moduleContext, msg2Json(emMessage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply wrapper for single-message answers, built as {"status":true,"message":<msg2Json
     * result>}.
     */
    private void msgCallBack(UZModuleContext moduleContext, JSONObject json) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("message", json);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the contact list from the server on the calling thread. On failure the reply has
     * status false and no list.
     */
    public void jsmethod_getContacts(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            List<String> contacts = EMClient.getInstance().contactManager().getAllContactsFromServer();
            getContCallBack(moduleContext, contacts, true);
        } catch (final HyphenateException e) {
            getContCallBack(moduleContext, null, false);
            e.printStackTrace();
        }
    }

    /**
     * Starts a group voice or video call as its creator. userList must be present, or the loop
     * throws and the catch leaves the call unstarted. http backgrounds count as pictures here. The
     * creator nickname defaults to the current user id.
     */
    public void jsmethod_groupChat(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String type = moduleContext.optString("type", "voice");
            Intent intent;
            if (TextUtils.equals(type, "voice")) {
                intent = new Intent(context(), GroupVoiceActivity.class);
            } else if (TextUtils.equals(type, "video")) {
                intent = new Intent(context(), ConferenceActivity2.class);
            } else {
                intent = new Intent(context(), GroupVoiceActivity.class);
            }
            JSONArray userList = moduleContext.optJSONArray("userList");
            String callbg = moduleContext.optString("bg", "");

            if (callbg.startsWith("http") || callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                intent.putExtra("isPic", true);
                intent.putExtra("bg", makeRealPath(callbg));
            } else {
                intent.putExtra("isPic", false);
                intent.putExtra("bg", callbg);
            }


            JSONObject avatar = moduleContext.optJSONObject("avatar");
            JSONObject aj = new JSONObject();
            if (avatar != null) {
                Iterator<String> keys = avatar.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    aj.put(key, makeRealPath(avatar.getString(key)));
                }
            }


            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < userList.length(); i++) {
                list.add(userList.getString(i));
            }

            String createrNickname = moduleContext.optString("createrNickname", EMClient.getInstance().getCurrentUser());

            intent.putStringArrayListExtra("userList", list);
            intent.putExtra("avatar", aj.toString());
            intent.putExtra("is_creator", true);
            intent.putExtra("groupId", moduleContext.optString("groupId"));
            intent.putExtra("createrNickname", createrNickname);

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins an existing conference as a non-creator. confId comes from the arguments and replaces
     * mConfid, while the password is the one stored by the last received invite, or null if none
     * arrived. userList and avatar are both required, or the catch ends the call without a screen.
     */
    public void jsmethod_groupInvite(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String type = moduleContext.optString("type", "voice");
            String creater = moduleContext.optString("creater");
            JSONArray userList = moduleContext.optJSONArray("userList");
            String bg = moduleContext.optString("bg");
            JSONObject avatar = moduleContext.optJSONObject("avatar");
            mConfid = moduleContext.optString("confId");

            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < userList.length(); i++) {
                list.add(userList.getString(i));
            }

            Iterator<String> keys = avatar.keys();
            JSONObject aj = new JSONObject();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    aj.put(key, makeRealPath(avatar.getString(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent intent;
            if (TextUtils.equals(type, "voice")) {
                intent = new Intent(context(), GroupVoiceActivity.class);
            } else if (TextUtils.equals(type, "video")) {
                intent = new Intent(context(), ConferenceActivity2.class);
            } else {
                intent = new Intent(context(), GroupVoiceActivity.class);
            }
            intent.putStringArrayListExtra("userList", list);
            if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                intent.putExtra("isPic", true);
                intent.putExtra("bg", makeRealPath(bg));
            } else {
                intent.putExtra("isPic", false);
                intent.putExtra("bg", bg);
            }
            intent.putExtra("avatar", aj.toString());
            intent.putExtra("creater", creater);
            intent.putExtra("confId", mConfid);
            intent.putExtra("password",mPwd);
            intent.putExtra("is_creator", false);
            intent.putExtra("groupId", moduleContext.optString("groupId"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a call screen marked as incoming for the given user. For "video" it also shows a
     * VideoCallDialog, which requires context() to be an Activity, before starting the video
     * screen.
     */
    public void jsmethod_chatInvite(UZModuleContext moduleContext) {
        init(moduleContext);
        String type = moduleContext.optString("type", "voice");
        String username = moduleContext.optString("username");
        String bg = moduleContext.optString("bg");
        Intent intent;
        if (TextUtils.equals(type, "voice")) {
            intent = new Intent(context(), VoiceCallActivity.class);
        } else if (TextUtils.equals(type, "video")) {
            intent = new Intent(context(), VideoCallActivity.class);
            IntentData data = new IntentData();
            data.setUsername(username);
            data.setComingCall(true);
            data.setBg(bg);
            VideoCallDialog dialog = new VideoCallDialog((Activity) context(),data);
            dialog.show();
        } else {
            intent = new Intent(context(), VoiceCallActivity.class);
        }
        intent.putExtra("isComingCall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("username", username);

        startActivity(intent);
    }

    /**
     * Sends a close instruction to the call screen on top, and only when one of the four call or
     * conference screens is showing. chatType "chat" uses the one-to-one action. Otherwise the
     * action depends on whether the group voice or the video conference screen is on top. type and
     * methods are passed for the receiving screen to act on.
     */
    public void jsmethod_closeCall(UZModuleContext moduleContext) {
        init(moduleContext);
        boolean isCall = false;
        if (EaseUI.getInstance().getTopActivity() != null && (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity"))) {
            isCall = true;
        }
        if (isCall) {
            String chatType = moduleContext.optString("chatType", "chat");
            String type = moduleContext.optString("type", "voice");
            String methods = moduleContext.optString("methods", "hangup");
            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("chatType", chatType);
            intent.putExtra("methods", methods);
            if (TextUtils.equals(chatType, "chat")) {
                intent.setAction("com.dorrobex.easeChat.chatCall");
            } else {
                if (EaseUI.getInstance().getTopActivity() != null && EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity")) {
                    intent.setAction("com.dorrobex.easeChat.groupVoice");
                } else if (EaseUI.getInstance().getTopActivity() != null && EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")) {
                    intent.setAction("com.dorrobex.easeChat.groupVideo"); //视频会议广播接收者
                }
            }
            context().sendBroadcast(intent);
        }
    }

    /**
     * Toggles the speaker. During a call it broadcasts to the screen on top, using the group
     * voice, video conference or one-to-one handsfree action. With no call showing it only records
     * the preference in MyConfig.
     */
    public void jsmethod_setHandsFreeEnable(UZModuleContext moduleContext) {
        init(moduleContext);
        boolean enable = moduleContext.optBoolean("enable",true);
        //判断是否为通话状态，若处于通话状态则通知正在通话的页面
        if (EaseUI.getInstance().getTopActivity() != null && (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") ||
                EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity"))) {
            Intent intent = new Intent();
            intent.putExtra("enable", enable);
            if (EaseUI.getInstance().getTopActivity() != null && EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity")) {
                intent.setAction("com.dorrobex.easeChat.groupVoice.handsfree");
            } else if (EaseUI.getInstance().getTopActivity() != null && EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")) {
                intent.setAction("com.dorrobex.easeChat.groupVideo.handsfree"); //视频会议广播接收者
            } else {
                intent.setAction("com.dorrobex.easeChat.handsfree");
            }
            context().sendBroadcast(intent);

        } else { //若未处于通话状态则调用环信方法设置免提
            MyConfig.getInstance().setHandsfreeEnable(enable);
        }
    }

    /**
     * Pause and resume are broadcast whether or not a call screen is showing. Nothing here reports
     * whether a screen received them.
     */
    public void jsmethod_pauseCall(UZModuleContext moduleContext) {
        init(moduleContext);
        Intent intent = new Intent();
        intent.setAction("com.dorrobex.easeChat.chatPause");
        context().sendBroadcast(intent);
    }

    public void jsmethod_resumeCall(UZModuleContext moduleContext) {
        init(moduleContext);
        Intent intent = new Intent();
        intent.setAction("com.dorrobex.easeChat.chatResume");
        context().sendBroadcast(intent);
    }

    /**
     * Stores the call background in Configs exactly as given, without passing it through
     * makeRealPath.
     */
    public void jsmethod_setCallStyles(UZModuleContext moduleContext) {
        init(moduleContext);
        String bg = moduleContext.optString("bg");
        Configs.bg = bg;
    }

    public void jsmethod_setCallAvatar(UZModuleContext moduleContext) {
        init(moduleContext);
        JSONObject avatar = moduleContext.optJSONObject("avatar");
        Iterator<String> keys = avatar.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, avatar.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores the callback for "callDidReceive" or "didRecvInvite". Any other name is ignored
     * without a reply.
     */
    public void jsmethod_addCallEventListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name");
        switch (name) {
            case "callDidReceive":
                mCallDidReceive = moduleContext;
                break;
            case "didRecvInvite":
                mDidReceive = moduleContext;
                break;
        }
    }

    /**
     * Sends a text message and replies at once with its JSON, before the send has finished. from
     * defaults to the current user, and to defaults to the conversation id and overrides the
     * recipient set at creation. An unknown chatType leaves the SDK's default chat type. Send
     * success or failure is reported later through addMsgStatusCallback.
     */
    public void jsmethod_sendText(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String text = moduleContext.optString("text");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createTxtSendMessage(text, conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the ext JSON string into message attributes, keeping booleans, strings, ints, longs,
     * arrays and objects typed and storing anything else as text. Example:
     * {"a":1,"b":2.5,"c":true} sets int a=1, string b="2.5" and boolean c=true. Invalid JSON is
     * printed and skipped, and the message is still sent without attributes.
     */
    private void setMsgExt(EMMessage message, String ext){
        try {
            if (!TextUtils.isEmpty(ext)){
                JSONObject extJson = new JSONObject(ext);
                if (extJson != null){
                    Iterator<String> keys = extJson.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        Object obj = extJson.opt(key);
                        if (obj instanceof Boolean){
                           message.setAttribute(key,(Boolean) obj);
                        }else if (obj instanceof String){
                            message.setAttribute(key,(String) obj);
                        }else if (obj instanceof Integer){
                            message.setAttribute(key,(Integer) obj);
                        }else if (obj instanceof JSONArray){
                            message.setAttribute(key,(JSONArray) obj);
                        }else if (obj instanceof JSONObject){
                            message.setAttribute(key,(JSONObject) obj);
                        }else if (obj instanceof Long){
                            message.setAttribute(key,(Long) obj);
                        }else {
                            message.setAttribute(key,obj.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an image from a host path resolved through makeRealPath. The true argument sends the
     * original image. The reply and the status callback follow the same pattern as sendText.
     */
    public void jsmethod_sendImage(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createImageSendMessage(makeRealPath(path), true, conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);

        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a location with latitude, longitude and an address label, using the same sender,
     * recipient, ext and chat type handling as sendText.
     */
    public void jsmethod_sendLocation(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String address = moduleContext.optString("address");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        double latitude = moduleContext.optDouble("latitude");
        double longitude = moduleContext.optDouble("longitude");
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createLocationSendMessage(latitude, longitude, address, conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);

        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a voice file resolved through makeRealPath, with the given length, defaulting to 0.
     */
    public void jsmethod_sendVoice(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        int length = moduleContext.optInt("length");
        String ext = moduleContext.optString("ext");


        EMMessage message = EMMessage.createVoiceSendMessage(makeRealPath(path), length, conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);

        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a video with its thumbnail, both resolved through makeRealPath, and the given length.
     */
    public void jsmethod_sendVideo(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String thumbPath = moduleContext.optString("thumbPath");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        int length = moduleContext.optInt("length");
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createVideoSendMessage(makeRealPath(path), makeRealPath(thumbPath), length, conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);

        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends any file from a resolved path.
     */
    public void jsmethod_sendFile(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createFileSendMessage(makeRealPath(path), conversationId);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);

        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a command message, whose body is only the action string. It is built with
     * createSendMessage, so the recipient comes only from "to", which defaults to the conversation
     * id.
     */
    public void jsmethod_sendCmd(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String action = moduleContext.optString("action");
        String chatType = moduleContext.optString("chatType","chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to",conversationId);
        String ext = moduleContext.optString("ext");

        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);

        message.addBody(cmdBody);

        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message,ext);

        if (TextUtils.equals(chatType,"chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        }else if (TextUtils.equals(chatType,"groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }else if (TextUtils.equals(chatType,"chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }

        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recalls a sent message found by id. The reply goes through error(): status true with an
     * empty err on success, or status false with code -1 and "error" when the message is unknown
     * or recallMessage throws.
     */
    public void jsmethod_recallMessage(final UZModuleContext moduleContext) {
        init(moduleContext);
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type","chat");
            EMAMessage.EMAChatType chatType = EMAMessage.EMAChatType.SINGLE;
            if (type.equals("chat")) {
                chatType = EMAMessage.EMAChatType.SINGLE;
            }else if (type.equals("chatRoom")){
                chatType = EMAMessage.EMAChatType.CHATROOM;
            }else if (type.equals("groupChat")){
                chatType = EMAMessage.EMAChatType.GROUP;
            }
            String messageId = moduleContext.optString("messageId");

            //通过messageid获取EMMessage
            EMMessage message = EMClient.getInstance().chatManager().getMessage(messageId);
            if (message == null){
                ret.put("status",false);
                err.put("code",-1);
                err.put("msg","error");
                moduleContext.error(ret,err,false);
            }else {
                EMClient.getInstance().chatManager().recallMessage(message);
                ret.put("status",true);
                moduleContext.error(ret,err,false);
            }

        } catch (Exception e){
            e.printStackTrace();
            try {
                ret.put("status",false);
                err.put("code",-1);
                err.put("msg","error");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }
    }

    /**
     * Attaches the SDK status callback to a sent message. On success the message itself is
     * reported. On error only the failure flag is, because msgStatusCallback adds the message only
     * when state is true.
     */
    private void addMsgStatusCallback(final EMMessage message){
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                msgStatusCallback(true,message);
            }

            @Override
            public void onError(int code, String error) {
                msgStatusCallback(false,null);
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Reports a send result to the chat listener as {"reason":"message","state":...}, adding the
     * message JSON only for successes. Nothing is sent while no chat listener is stored.
     */
    private void msgStatusCallback(boolean state,EMMessage msg){
        try {
            if (Configs.mChatListenerModule != null) {
                JSONObject ret = new JSONObject();
                ret.put("reason","message");
                ret.put("state",state);
                if (state){
                    ret.put("message",msg2Json(msg));
                }
                Configs.mChatListenerModule.success(ret,false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thumbnail download for the message with the given id and replies with the message
     * JSON. The reply shows whatever download status the body has when the call returns.
     */
    public void jsmethod_downloadMessageThumbnail(UZModuleContext moduleContext) {
        init(moduleContext);
        String messageId = moduleContext.optString("messageId");
        EMMessage msg = EMClient.getInstance().chatManager().getMessage(messageId);
        EMClient.getInstance().chatManager().downloadThumbnail(msg);
        try {
            msgCallBack(moduleContext, msg2Json(msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an attachment download and replies with the message JSON, like
     * downloadMessageThumbnail.
     */
    public void jsmethod_downloadMessageAttachments(UZModuleContext moduleContext) {
        init(moduleContext);
        String messageId = moduleContext.optString("messageId");
        EMMessage msg = EMClient.getInstance().chatManager().getMessage(messageId);
        EMClient.getInstance().chatManager().downloadAttachment(msg);
        try {
            msgCallBack(moduleContext, msg2Json(msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a read acknowledgement for one message. Any failure, including an SDK exception,
     * answers status false. A message id the chat manager cannot find answers status true with an
     * empty message object.
     */
    public void jsmethod_sendMessageReadAck(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String messageId = moduleContext.optString("messageId");
        try {
            EMClient.getInstance().chatManager().ackMessageRead(conversationId, messageId);
            EMMessage msg = EMClient.getInstance().chatManager().getMessage(messageId);
            msgCallBack(moduleContext, msg2Json(msg));
        } catch (Exception e) {
            msgCallBackFail(moduleContext);
            e.printStackTrace();
        }
    }

    /**
     * Stores a message event callback under its name, "receive" by default. A later call with the
     * same name replaces the earlier callback, and an unknown name is ignored.
     */
    public void jsmethod_addMessageListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name", "receive");
        if (name.equals("receive")) {
            mReceiveCallBack = moduleContext;
        } else if (name.equals("cmdReceive")) {
            mCmdReceiveCallBack = moduleContext;
        } else if (name.equals("read")) {
            mReadCallBack = moduleContext;
        } else if (name.equals("deliver")) {
            mDeliverCallBack = moduleContext;
        } else if (name.equals("msgChange")) {
            mMsgChangeCallBack = moduleContext;
        } else if (name.equals("msgAttachmentChange")) {
            mMsgAttachmentChangeCallBack = moduleContext;
        } else if (name.equals("conversationListDidUpdate")) {
            mConversationListDidUpdateCallBack = moduleContext;
        }
    }

    /**
     * Clears the callback for the given name, so the matching SDK events are dropped until a new
     * one is added.
     */
    public void jsmethod_removeMessageListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name", "receive");
        if (name.equals("receive")) {
            mReceiveCallBack = null;
        } else if (name.equals("cmdReceive")) {
            mCmdReceiveCallBack = null;
        } else if (name.equals("read")) {
            mReadCallBack = null;
        } else if (name.equals("deliver")) {
            mDeliverCallBack = null;
        } else if (name.equals("msgChange")) {
            mMsgChangeCallBack = null;
        } else if (name.equals("msgAttachmentChange")) {
            mMsgAttachmentChangeCallBack = null;
        } else if (name.equals("conversationListDidUpdate")) {
            mConversationListDidUpdateCallBack = null;
        }
    }

    /**
     * Stores the group event callback in Configs, where the group listener installed by init reads
     * it.
     */
    public void jsmethod_addGroupListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.mGroupListenerContext = moduleContext;
    }

    /**
     * Fetches the joined groups page by page, starting at page 1. pageSize defaults to -1 and is
     * passed to the SDK unchanged. Both outcomes are sent through error(): errors with only the
     * code, and successes with a groups array of id, subject, description, member count, owner and
     * flags.
     */
    public void jsmethod_getGroupsListFromServer(UZModuleContext moduleContext){
        init(moduleContext);
        int pageNum = moduleContext.optInt("pageNum",1);
        int pageSize = moduleContext.optInt("pageSize",-1);
        EMClient.getInstance().groupManager().asyncGetJoinedGroupsFromServer(pageNum, pageSize, new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    ret.put("status",false);
                    err.put("code",errorCode);
                    moduleContext.error(ret,err,false);
                }catch (Exception e){

                }
            }

            @Override
            public void onSuccess(List<EMGroup> emGroups) {
                try {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    ret.put("status",true);
                    JSONArray groups = new JSONArray();
                    for (int i=0;i<emGroups.size();i++){
                        EMGroup group = emGroups.get(i);
                        JSONObject json = new JSONObject();
                        json.put("groupId",group.getGroupId());
                        json.put("subject",group.getGroupName());
                        json.put("description",group.getDescription());
                        json.put("memberCount",group.getMemberCount());
                        json.put("owner",group.getOwner());
                        json.put("isPublic",group.isPublic());
                        json.put("isBlocked",group.isMsgBlocked());
                        groups.put(json);
                    }
                    ret.put("groups",groups);
                    moduleContext.error(ret,err,false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches public groups by cursor. pageNum is passed as the cursor string, "0" by default, and
     * the reply's cursor is the value for the next page. Each group is listed with only its id and
     * subject.
     */
    public void jsmethod_getAllPublicGroups(UZModuleContext moduleContext){
        init(moduleContext);
        String pageNum = moduleContext.optString("pageNum","0");
        int pageSize = moduleContext.optInt("pageSize",-1);
        EMClient.getInstance().groupManager().asyncGetPublicGroupsFromServer(pageSize, pageNum, new EMValueCallBack<EMCursorResult<EMGroupInfo>>(){
            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    ret.put("status",false);
                    err.put("code",errorCode);
                    moduleContext.error(ret,err,false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(EMCursorResult<EMGroupInfo> emGroups) {
                try {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    ret.put("status",true);
                    ret.put("cursor",emGroups.getCursor());
                    JSONArray groups = new JSONArray();
                    List<EMGroupInfo> lists = emGroups.getData();
                    for (int i=0;i<lists.size();i++){
                        EMGroupInfo group = lists.get(i);
                        JSONObject json = new JSONObject();
                        json.put("groupId",group.getGroupId());
                        json.put("subject",group.getGroupName());
                        groups.put(json);
                    }
                    ret.put("groups",groups);
                    moduleContext.error(ret,err,false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers the call-end receiver with this call's context. While one is registered, later
     * calls keep the first context and their own context is ignored.
     */
    public void jsmethod_addCallEndListener(UZModuleContext moduleContext) {
        init(moduleContext);
        if (myReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UIEASECHAT_ACTION);
            myReceiver = new MyReceiver(moduleContext);
            this.context().registerReceiver(myReceiver, filter);
        }
    }

    /**
     * Opens the conference screen for an invite that arrived as a chat message. It uses the same
     * gate, extension fields and extras as onReceiveInvite, then reports the conference id and
     * creator to the didRecvInvite callback. Missing userList or avatarInfo data ends in the catch
     * with no screen and no event.
     */
    public void goConference(String confId, String password, String extension) {
        Log.i("ConfExtTag", "extension - " + extension);
        try {
            if (Configs.mAlwaysContext != null && (EaseUI.getInstance().getTopActivity() == null || !(EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") ||
                    EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")))) {
                mConfid = confId;
                mPwd = password;
                JSONObject exJson = new JSONObject(extension);
                String type = exJson.optString("type", "voice");
                String creater = exJson.optString("creater");
                String createrNickname = exJson.optString("createrNickname");
                JSONArray userArray = exJson.optJSONArray("userList");
                String bg = exJson.optString("callbg");
                String avatarString = exJson.optString("avatarInfo");
                String groupId = exJson.optString("groupId","");
                JSONObject avatarInfo = new JSONObject(avatarString);
                Intent intent;
                if (TextUtils.equals("voice", type)) {
                    intent = new Intent(context(), GroupVoiceActivity.class);
                } else if (TextUtils.equals("video", type)) {
                    intent = new Intent(context(), ConferenceActivity2.class);
                } else {
                    intent = new Intent(context(), GroupVoiceActivity.class);
                }
                intent.putExtra("groupId",groupId);
                ArrayList<String> userList = new ArrayList<>();
                for (int i = 0; i < userArray.length(); i++) {
                    userList.add(userArray.getString(i));
                }
                intent.putStringArrayListExtra("userList", userList);
                // http and file-prefixed backgrounds count as pictures here, as in
                // onReceiveInvite.
                if (bg.startsWith("file") || bg.startsWith("http") || bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                    intent.putExtra("isPic", true);
                    intent.putExtra("bg", makeRealPath(bg));
                } else {
                    intent.putExtra("isPic", false);
                    intent.putExtra("bg", bg);
                }
                JSONObject aj = new JSONObject();
                Iterator<String> iteratorAvatar = avatarInfo.keys();
                while (iteratorAvatar.hasNext()) {
                    String key = iteratorAvatar.next();
                    aj.put(key,makeRealPath(avatarInfo.getString(key)));
                }
                intent.putExtra("avatar", aj.toString());
                intent.putExtra("creater", creater);
                intent.putExtra("confId", mConfid);
                intent.putExtra("password", mPwd);
                intent.putExtra("is_creator", false);
                intent.putExtra("createrNickname", createrNickname);

                context().startActivity(intent);
                if (mDidReceive != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("confId", confId);
                    ret.put("creater", creater);
                    mDidReceive.success(ret, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"messages":[...]} to the given callback, or nothing when the callback is null. This
     * is how every message listener event is delivered.
     */
    private void msgListCallBack(UZModuleContext moduleContext, List<EMMessage> messages) {
        if (moduleContext != null) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("messages", msgs2Json(messages));
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failure reply for single-message lookups, sent as {"status":false}.
     */
    private void msgCallBackFail(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", false);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a message list for JS. A message that fails conversion is skipped, so the array can
     * be shorter than the list. A null or empty list gives [].
     */
    private JSONArray msgs2Json(List<EMMessage> messages) {
        JSONArray msgs = new JSONArray();
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                try {
                    msgs.put(msg2Json(messages.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return msgs;
    }

    /**
     * Static converter from an SDK message to the JSON shape used by every reply and event. A null
     * message gives {}. The status is mapped to successed, pending, delivering or failed. isRead
     * is the inverse of the SDK's unread flag. The body object is filled according to the message
     * type.
     */
    public static JSONObject msg2Json(EMMessage msg) throws JSONException {
        JSONObject msgJson = new JSONObject();
        if (msg != null){
            msgJson.put("messageId", msg.getMsgId());
            msgJson.put("conversationId", msg.conversationId());
            msgJson.put("direction", (msg.direct() == EMMessage.Direct.SEND ? "send" : "receive"));
            msgJson.put("from", msg.getFrom());
            msgJson.put("to", msg.getTo());
            msgJson.put("timestamp", msg.getMsgTime());
            msgJson.put("localTime", msg.localTime());
            msgJson.put("chatType", type(msg.getChatType()));

            EMMessage.Status status = msg.status();
            if (status == EMMessage.Status.SUCCESS) {
                msgJson.put("status", "successed");
            }else if (status == EMMessage.Status.CREATE) {
                msgJson.put("status", "pending");
            }else if (status == EMMessage.Status.INPROGRESS) {
                msgJson.put("status", "delivering");
            }else if (status == EMMessage.Status.FAIL) {
                msgJson.put("status", "failed");
            }


            msgJson.put("isReadAcked",msg.isAcked());
            msgJson.put("isDeliverAcked", msg.isDelivered());
            msgJson.put("isRead", !msg.isUnread());
            Map<String, Object> ext = msg.ext();
            // The group call flags are read through String.valueOf, so both a boolean true and the
            // string "true" count. When either flag is set, a top-level "type":"groupChat" is
            // added, which other messages do not have. All ext entries are then copied as they
            // are.
            if (ext != null && ext.size() > 0) {
                boolean isGroupVideoCall = false;
                boolean isGroupVoiceCall = false;
                if (ext.containsKey("is_group_video_call")) {
                    isGroupVideoCall = Boolean.parseBoolean(String.valueOf(ext.get("is_group_video_call")));
                }
                if (ext.containsKey("is_group_voice_call")) {
                    isGroupVoiceCall = Boolean.parseBoolean(String.valueOf(ext.get("is_group_voice_call")));
                }
                if (isGroupVoiceCall || isGroupVideoCall) {
                    msgJson.put("type", "groupChat");
                }
                Set<String> set = ext.keySet();
                Iterator<String> iterator = set.iterator();
                JSONObject extJson = new JSONObject();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    extJson.put(key, ext.get(key));
                }
                msgJson.put("ext", extJson);
            }

            // body is inserted before it is filled. This works because the JSONObject holds the
            // reference, so later puts still show up in msgJson. A message type with no branch
            // below, such as a custom one, keeps an empty body.
            JSONObject body = new JSONObject();
            msgJson.put("body", body);
            EMMessage.Type msgType = msg.getType();
            if (msgType == EMMessage.Type.CMD) {
                body.put("type", "cmd");
                body.put("action", ((EMCmdMessageBody) msg.getBody()).action());
            }else if (msgType == EMMessage.Type.FILE) {
                body.put("type", "file");
                EMFileMessageBody emFileMessageBody = (EMFileMessageBody) msg.getBody();
                body.put("displayName", emFileMessageBody.displayName());
                body.put("localPath", emFileMessageBody.getLocalUrl());
                body.put("remotePath", emFileMessageBody.getRemoteUrl());
                body.put("secretKey", emFileMessageBody.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = emFileMessageBody.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("downloadStatus", "downloading");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("downloadStatus", "successed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("downloadStatus", "failed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("downloadStatus", "pending");
                }

            }else if (msgType == EMMessage.Type.IMAGE) {
                body.put("type", "image");
                EMImageMessageBody imgbody = (EMImageMessageBody) msg.getBody();
                body.put("displayName", imgbody.displayName());
                body.put("localPath", imgbody.getLocalUrl());
                body.put("remotePath", imgbody.getRemoteUrl());
                body.put("secretKey", imgbody.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = imgbody.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("downloadStatus", "downloading");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("downloadStatus", "successed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("downloadStatus", "failed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("downloadStatus", "pending");
                }

                // Images also report the thumbnail download status, the pixel size and the
                // thumbnail paths. The size object is inserted before width and height are set,
                // relying on the same reference behavior as body.
                EMFileMessageBody.EMDownloadStatus thDownloadStatus = imgbody.thumbnailDownloadStatus();
                if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("thumbnailDownloadStatus", "downloading");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("thumbnailDownloadStatus", "successed");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("thumbnailDownloadStatus", "failed");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("thumbnailDownloadStatus", "pending");
                }

                JSONObject size = new JSONObject();
                body.put("size", size);
                size.put("width", imgbody.getWidth());
                size.put("height", imgbody.getHeight());
                body.put("thumbnailRemotePath", imgbody.getThumbnailUrl());
                body.put("thumbnailSecretKey", imgbody.getThumbnailSecret());
                body.put("thumbnailLocalPath",imgbody.thumbnailLocalPath());

            }else if (msgType == EMMessage.Type.LOCATION) {
                body.put("type", "location");
                EMLocationMessageBody locBody = (EMLocationMessageBody) msg.getBody();
                body.put("address", locBody.getAddress());
                body.put("latitude", locBody.getLatitude());
                body.put("longitude", locBody.getLongitude());
            }else if (msgType == EMMessage.Type.TXT) {
                body.put("type", "text");
                body.put("text", ((EMTextMessageBody) msg.getBody()).getMessage());
            }else if (msgType == EMMessage.Type.VIDEO) {
                body.put("type", "video");
                EMVideoMessageBody videoBody = (EMVideoMessageBody) msg.getBody();
                body.put("duration", videoBody.getDuration());
                body.put("fileLength", videoBody.getVideoFileLength());
                body.put("displayName", videoBody.displayName());
                body.put("localPath", videoBody.getLocalUrl());
                body.put("remotePath", videoBody.getRemoteUrl());
                body.put("secretKey", videoBody.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = videoBody.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("downloadStatus", "downloading");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("downloadStatus", "successed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("downloadStatus", "failed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("downloadStatus", "pending");
                }

                // Videos report duration, file length, thumbnail status and thumbnail paths. The
                // local thumbnail path comes from getLocalThumb.
                EMFileMessageBody.EMDownloadStatus thDownloadStatus = videoBody.thumbnailDownloadStatus();
                if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("thumbnailDownloadStatus", "downloading");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("thumbnailDownloadStatus", "successed");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("thumbnailDownloadStatus", "failed");
                }else if (thDownloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("thumbnailDownloadStatus", "pending");
                }

                body.put("thumbnailRemotePath", videoBody.getThumbnailUrl());
                body.put("thumbnailSecretKey", videoBody.getThumbnailSecret());
                body.put("thumbnailLocalPath",videoBody.getLocalThumb());

            }else if (msgType == EMMessage.Type.VOICE) {
                body.put("type", "voice");
                EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) msg.getBody();
                // The voice length is exposed to JS as "duration".
                body.put("duration", voiceBody.getLength());
                body.put("displayName", voiceBody.displayName());
                body.put("localPath", voiceBody.getLocalUrl());
                body.put("remotePath", voiceBody.getRemoteUrl());
                body.put("secretKey", voiceBody.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = voiceBody.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
                    body.put("downloadStatus", "downloading");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
                    body.put("downloadStatus", "successed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED){
                    body.put("downloadStatus", "failed");
                }else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING){
                    body.put("downloadStatus", "pending");
                }

            }
        }

        return msgJson;
    }

    /**
     * Maps the SDK chat type to the strings used in message JSON. A null or unknown type falls
     * back to "chat".
     */
    private static String type(EMMessage.ChatType chatType) {
        String type = "chat";
        if (chatType == EMMessage.ChatType.Chat) {
            type = "chat";
        } else if (chatType == EMMessage.ChatType.ChatRoom) {
            type = "chatRoom";
        } else if (chatType == EMMessage.ChatType.GroupChat) {
            type = "groupChat";
        }
        return type;
    }

    /**
     * Contact list reply. On success a list array is included, empty when the list is null. On
     * failure only status false is sent.
     */
    private void getContCallBack(UZModuleContext moduleContext, List<String> list, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            if (status) {
                JSONArray listJson = new JSONArray();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        listJson.put(list.get(i));
                    }
                }
                ret.put("list", listJson);
            }
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply for contact operations. It echoes the contact name on success and gives code and msg
     * through error() on failure.
     */
    private void contCallBack(UZModuleContext moduleContext, String name, boolean status, int code, String errMsg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", status);
            if (status) {
                ret.put("name", name);
                moduleContext.success(ret, true);
            } else {
                err.put("code", code);
                err.put("msg", errMsg);
                moduleContext.error(ret, err, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply for group creation and lookups. On success it sends id, subject, description, member
     * count, owner, public and blocked flags, a members array when there are members, and a
     * blackList from the group manager. A failure reading the block list only leaves blackList
     * out.
     */
    private void groupInfoCallBack(UZModuleContext moduleContext, EMGroup group, int code, String errMsg, boolean status,
                                   String style, int maxUserCount) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", status);
            if (status) {
                JSONObject groupJson = new JSONObject();
                groupJson.put("groupId", group.getGroupId());
                groupJson.put("subject", group.groupSubject());
                groupJson.put("description", group.getDescription());
                groupJson.put("memberCount", group.getMemberCount());
                groupJson.put("owner", group.getOwner());
                groupJson.put("isPublic", group.isPublic());
                groupJson.put("isBlocked", group.isMsgBlocked());

                JSONObject setting = new JSONObject();
                setting.put("style", style);
                setting.put("maxUserCount", maxUserCount);

                List<String> members = group.getMembers();
                if (members != null && members.size() > 0) {
                    JSONArray membersJson = new JSONArray();
                    for (int i = 0; i < members.size(); i++) {
                        membersJson.put(members.get(i));
                    }
                    groupJson.put("members", membersJson);
                }

                try {
                    List<String> blackMembers = EMClient.getInstance().groupManager().getBlockedUsers(group.getGroupId());
                    if (blackMembers != null && blackMembers.size() > 0) {
                        JSONArray membersJson = new JSONArray();
                        for (int i = 0; i < blackMembers.size(); i++) {
                            membersJson.put(blackMembers.get(i));
                        }
                        groupJson.put("blackList", membersJson);
                    }
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }

                ret.put("group", groupJson);
                moduleContext.success(ret, true);
            } else {
                err.put("code", code);
                err.put("msg", errMsg);
                moduleContext.error(ret, err, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic status reply: success() with {"status":true}, or error() with the status plus an err
     * object holding code and msg.
     */
    private void callBack(UZModuleContext moduleContext, boolean status, int code, String errMsg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", status);
            if (status) {
                moduleContext.success(ret, true);
            } else {
                err.put("code", code);
                err.put("msg", errMsg);
                moduleContext.error(ret, err, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection event payload {"state":...}, dropped when no callback is stored.
     */
    private void connCallBack(UZModuleContext moduleContext, String state) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", state);
            if (moduleContext != null) {
                moduleContext.success(ret, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Account event payload {"eventType":...}, dropped when no account callback is stored.
     */
    private void accountCallBack(UZModuleContext moduleContext, String eventType) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
            if (moduleContext != null) {
                moduleContext.success(ret, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Conversation update payload, dropped when no callback is stored.
     */
    private void convCallBack(UZModuleContext moduleContext, JSONObject conversation) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("conversation", conversation);
            if (moduleContext != null) {
                moduleContext.success(ret, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Conversation list reply. It always answers, with {"conversations":[]} when nothing is
     * loaded.
     */
    private void convsCallBack(UZModuleContext moduleContext, JSONArray conversations) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("conversations", conversations);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives call-end broadcasts and forwards them to the context that was stored when
     * addCallEndListener registered it.
     */
    private class MyReceiver extends BroadcastReceiver {

        private UZModuleContext moduleContext;

        public MyReceiver(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Missing integer extras become -1 and a missing isCaller becomes false. The end
                // state is sent to JS under the key "reason", together with time, call type, both
                // names and the conversation id.
                if (intent.getAction().equals(UIEASECHAT_ACTION)) {
                    int state = intent.getIntExtra("state", -1);
                    int time = intent.getIntExtra("time", -1);
                    int callType = intent.getIntExtra("callType", -1);
                    String localName = intent.getStringExtra("localName");
                    boolean isCaller = intent.getBooleanExtra("isCaller", false);
                    String remoteName = intent.getStringExtra("remoteName");
                    String conversationId = intent.getStringExtra("conversationId");
                    if (moduleContext != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("reason", state);
                        ret.put("time", time);
                        ret.put("callType", callType);
                        ret.put("localName",localName);
                        ret.put("remoteName", remoteName);
                        ret.put("isCaller", isCaller);
                        ret.put("conversationId", conversationId);
                        moduleContext.success(ret, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters both receivers when the module is cleaned up. mIsInit is left true, so a later
     * init call on this instance does not register the incoming-call receiver again.
     */
    @Override
    protected void onClean() {
        super.onClean();
        if (myReceiver != null) {
            context().unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        if (callReceiver != null) {
            context().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
    }
}
