/*
 * Connects the host app framework to the chat SDK. On app creation it builds a high-importance
 * notification channel from the module's feature values. It also holds the code that configures
 * and starts the SDK, turns incoming-call broadcasts into call screens, and listens for conference
 * and group events. Conference invites and incoming calls share one gate: a screen opens only when
 * Configs.mAlwaysContext is set and none of the four call or conference activities is on top.
 * Group events go to Configs.mGroupListenerContext as JSON objects keyed by "state", while a
 * notification provider and a message listener decide what a message notification shows and opens.
 */
package com.dorrobex.vuieasechat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends ApplicationDelegate {
    /**
     * One receiver instance is created lazily by addCallReceiver or setGlobalListeners and then
     * reused, so both methods register the same object for the incoming-call action.
     */
    private CallVReceiver callReceiver;
    private static final String TAG = "Tim";
    /**
     * The notification channel id, public and static so other code can read it. notificationSet
     * overwrites it with the androidChannelId feature value and falls back to "113" when that
     * value is empty or absent.
     */
    public static String chanleId = "113";
    /**
     * Holds the id and password of the last conference invite that passed the gate in
     * onReceiveInvite. They are copied into the screen intent there, and an invite that is blocked
     * by the gate leaves the earlier values in place.
     */
    private String mConfid;
    private String mPwd;

    /**
     * Passes every broadcast it receives to inActivity. It is only ever registered with a filter
     * for the SDK's incoming-call action.
     */
    private class CallVReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            inActivity(context, intent);
        }
    }

    /**
     * Only the notification channel is set up here. SDK start, listeners and notification
     * providers are not reached from this method.
     */
    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        notificationSet(context, appInfo);
    }
    /**
     * Reads five values from the UIEaseChat feature section and turns them into a channel.
     * Description, lights and vibration are optional, and lights and vibration are switched on
     * only when their value is exactly "1".
     */
    private void notificationSet(Context context, AppInfo appInfo){
        // The id is assigned before any check, so a missing feature value leaves chanleId null
        // until the fallback at the end of this method.
        chanleId = appInfo.getFeatureValue("UIEaseChat", "androidChannelId");
        String androidChannel = appInfo.getFeatureValue("UIEaseChat", "androidChannel");
        String androidChannelDes = appInfo.getFeatureValue("UIEaseChat", "androidChannelDes");
        String androidChannelLight = appInfo.getFeatureValue("UIEaseChat", "androidChannelLight");
        String androidChannelVibration = appInfo.getFeatureValue("UIEaseChat", "androidChannelVibration");
        // When no channel name is configured, no channel is created, yet chanleId still keeps any
        // id that was read.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && chanleId!=null && androidChannel!=null){//SDK 26以上才有
            //获取通知管理器对象
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //8.0必须创建NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(chanleId,androidChannel,NotificationManager.IMPORTANCE_HIGH);
            if(androidChannelDes!=null)
                mChannel.setDescription(androidChannelDes);
            // TextUtils.equals also accepts null, so an absent value simply leaves lights at the
            // platform default. Values such as "true" do not switch them on either.
            if(TextUtils.equals(androidChannelLight,"1"))
                mChannel.enableLights(true);
            if(TextUtils.equals(androidChannelVibration,"1")){
                mChannel.enableVibration(true);
                // The platform reads this array as alternating off and on durations in
                // milliseconds, beginning with a delay before the first vibration.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            }
            // The channel is registered under chanleId, the same id the notifier is expected to
            // post to.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // isEmpty covers both null and "". For example, when androidChannelId is absent, chanleId
        // becomes null on the first line and then "113" here.
        if(TextUtils.isEmpty(chanleId)){//未传默认值
            chanleId="113";
        }
    }

    /**
     * Builds SDK options from optional server settings; any blank setting keeps the SDK default.
     * The call receiver is registered only when EaseUI init reports success.
     */
    private void init(Context context, AppInfo appInfo) {
        // Turns off the SDK's debug logging before the client is started.
        EMLog.debugMode = false;
        String enableDnsConfig = appInfo.getFeatureValue("UIEaseChat", "enableDnsConfig");
        String chatPort = appInfo.getFeatureValue("UIEaseChat", "chatPort");
        String chatServer = appInfo.getFeatureValue("UIEaseChat", "chatServer");
        String restServer = appInfo.getFeatureValue("UIEaseChat", "restServer");
        String dnsURL = appInfo.getFeatureValue("UIEaseChat", "dnsURL");
        EMOptions options = new EMOptions();
        if (!TextUtils.isEmpty(enableDnsConfig)) {
            // Boolean.valueOf is true only for "true" in any letter case, so a value like "1"
            // turns DNS config off instead of on.
            options.enableDNSConfig(Boolean.valueOf(enableDnsConfig));
        }
        if (!TextUtils.isEmpty(chatPort)) {
            // A port that is not a number, such as "80a", makes parseInt throw
            // NumberFormatException, and nothing in this method catches it.
            options.setImPort(Integer.parseInt(chatPort));
        }
        if (!TextUtils.isEmpty(chatServer)) {
            options.setIMServer(chatServer);
        }
        if (!TextUtils.isEmpty(restServer)) {
            options.setRestServer(restServer);
        }
        if (!TextUtils.isEmpty(dnsURL)) {
            options.setDnsUrl(dnsURL);
        }
        // Group invitations are not accepted automatically, and read and delivery acknowledgements
        // are requested for messages.
        options.setAcceptInvitationAlways(false);
        options.setRequireAck(true);
        options.setRequireDeliveryAck(true);
        // The receiver needs the call manager to supply its broadcast action, so it is only
        // registered after the SDK has started.
        if (EaseUI.getInstance().init(context, options)) {
            addCallReceiver(context);
        }
    }

    /**
     * Listens for new messages and either posts full notifications or only plays a sound and
     * vibration, depending on two Configs flags. It is added to the chat manager in
     * setEaseUIProviders.
     */
    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            Log.e(TAG, "有新消息了:" + messages.size());
            // If msgNotify is true, each message gets a full notification. If it is false and
            // conversationTop is false, each message only vibrates and plays a tone. If it is
            // false and conversationTop is true, nothing happens.
            if (Configs.msgNotify) {
                for (EMMessage message : messages) {
                    EaseUI.getInstance().getNotifier().notify(message);
                }
            } else {
                if (!Configs.conversationTop) {
                    for (EMMessage message : messages) {
                        EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
                    }
                }
            }
        }

        // Command, read, delivery, recall and change events are received here but produce no
        // action.
        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {

        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {

        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {

        }

        @Override
        public void onMessageChanged(EMMessage messages, Object change) {

        }
    };

    /**
     * Listens for the SDK's incoming-call broadcast action and reuses one receiver instance across
     * calls.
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
     * Registers the same call receiver as addCallReceiver, then adds one conference listener and
     * one group listener. Every call creates new listener objects.
     */
    private void setGlobalListeners(final Context context) {
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        if (callReceiver == null) {
            callReceiver = new CallVReceiver();
        }
        //注册通话广播接收者
        context.registerReceiver(callReceiver, callFilter);
        //注册会议事件监听
        EMClient.getInstance().conferenceManager().addConferenceListener(new EMConferenceListener() {

            // The stream callbacks only log the stream fields and the current sizes of the
            // available and subscribed stream maps. No subscribing happens here.
            @Override
            public void onStreamAdded(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b", stream.getStreamId(),
                        stream.getStreamName(), stream.getMemberName(), stream.getUsername(), stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i(TAG, String.format("Conference stream subscribable: %d, subscribed: %d", EMClient.getInstance().conferenceManager().getAvailableStreamMap().size(),
                        EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size()));
            }

            @Override
            public void onStreamRemoved(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream removed streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b", stream.getStreamId(),
                        stream.getStreamName(), stream.getMemberName(), stream.getUsername(), stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i(TAG, String.format("Conference stream subscribable: %d, subscribed: %d", EMClient.getInstance().conferenceManager().getAvailableStreamMap().size(),
                        EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size()));
            }

            // Logs the same fields and counts as onStreamAdded.
            @Override
            public void onStreamUpdate(EMConferenceStream stream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b", stream.getStreamId(),
                        stream.getStreamName(), stream.getMemberName(), stream.getUsername(), stream.getExtension(), stream.isVideoOff(), stream.isAudioOff()));
                EMLog.i(TAG, String.format("Conference stream subscribable: %d, subscribed: %d", EMClient.getInstance().conferenceManager().getAvailableStreamMap().size(),
                        EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size()));
            }

            // A passive leave is only logged with its code and message. No screen is closed from
            // here.
            @Override
            public void onPassiveLeave(int error, String message) {
                EMLog.i(TAG, String.format("passive leave code: %d, message: %s", error, message));
            }

            @Override
            public void onConferenceState(ConferenceState state) {
                // Logs the state's position in the enum rather than its name, so a reordered enum
                // would change the logged number.
                EMLog.i(TAG, String.format("State code=%d", state.ordinal()));
            }

            @Override
            public void onStreamStatistics(EMStreamStatistics statistics) {

            }

            @Override
            public void onStreamSetup(String streamId) {
                EMLog.i(TAG, String.format("Stream id - %s", streamId));
            }

            @Override
            public void onSpeakers(List<String> speakers) {

            }

            // Opens the group voice or conference screen for an incoming invite, carrying the data
            // parsed from the invite extension. Exceptions thrown while parsing or starting the
            // screen are printed, and the invite is then dropped.
            @Override
            public void onReceiveInvite(String confId, String password, String extension) {
                try {
                    // Activities are matched by simple class name, so any class with one of these
                    // four names blocks the invite. An invite that arrives while VoiceCallActivity
                    // is on top is dropped, not queued. A null top activity lets the invite
                    // through.
                    if (Configs.mAlwaysContext != null &&
                            (EaseUI.getInstance().getTopActivity() == null || (
                                    !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().
                                            equals(GroupVoiceActivity.class.getSimpleName())
                                            && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().
                                            equals(ConferenceActivity2.class.getSimpleName())
                                            && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().
                                            equals(VideoCallActivity.class.getSimpleName())
                                            && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().
                                            equals(VoiceCallActivity.class.getSimpleName())
                            ))) {
                        // The id and password are stored before any parsing, so they are kept even
                        // when a later step throws.
                        mConfid = confId;
                        mPwd = password;
                        // The password is masked as "***" in both log lines.
                        EMLog.i(TAG, String.format("Receive conference invite confId: %s, password: %s, extension: %s", confId, "***", extension));
                        Log.e(TAG, String.format("Receive conference invite confId: %s, password: %s, extension: %s", confId, "***", extension));

                        // The invite extension must be a JSON object string. Any parse failure
                        // here is printed by the catch below, and the invitation is dropped
                        // without opening a screen.
                        JSONObject exJson = new JSONObject(extension);
                        // Without a "type" key the invite is treated as voice and opens
                        // GroupVoiceActivity; "video" opens ConferenceActivity2.
                        String type = exJson.optString("type", "voice");
                        String creater = exJson.optString("creater");
                        String createrNickname = exJson.optString("createrNickname");
                        JSONArray userArray = exJson.optJSONArray("userList");
                        String bg = exJson.optString("callbg");
                        String avatarString = exJson.optString("avatarInfo");
                        // groupId defaults to an empty string when the key is absent.
                        String groupId = exJson.optString("groupId", "");
                        // avatarInfo is read as text and parsed again. A nested object also works,
                        // because optString returns its JSON text, but an absent key yields "",
                        // which makes the constructor throw and the invite is dropped.
                        JSONObject avatarInfo = new JSONObject(avatarString);

                        Intent intent = null;
                        if (TextUtils.equals("voice", type))
                            intent = new Intent(context, GroupVoiceActivity.class);
                        else if (TextUtils.equals("video", type))
                            intent = new Intent(context, ConferenceActivity2.class);
                        intent.putExtra("groupId", groupId);
                        ArrayList<String> userList = new ArrayList<String>();
                        // Each element of userList is copied with getString into the list extra,
                        // keeping the order of the array.
                        for (int i = 0; i < userArray.length(); i++) {
                            userList.add(userArray.getString(i));
                        }
                        intent.putStringArrayListExtra("userList", userList);
                        if (bg.startsWith("file") || bg.startsWith("http")
                                || bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                            intent.putExtra("isPic", true);
                            intent.putExtra("bg", Configs.mAlwaysContext.makeRealPath(bg));
                        } else {
                            intent.putExtra("isPic", false);
                            intent.putExtra("bg", bg);
                        }
                        // Every avatar entry is rewritten to its resolved path under the same key,
                        // then the map is passed on as JSON text.
                        JSONObject avatarMap = new JSONObject();
                        if (avatarInfo != null) {
                            Iterator<String> keys = avatarInfo.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                avatarMap.put(key, Configs.mAlwaysContext.makeRealPath(
                                        avatarInfo.getString(key)));
                            }
                        }
                        intent.putExtra("avatar", avatarMap.toString());
                        intent.putExtra("creater", creater);
                        intent.putExtra("confId", mConfid);
                        intent.putExtra("password", mPwd);
                        // The receiving side is never marked as creator; the creator's id and
                        // nickname are passed separately.
                        intent.putExtra("is_creator", false);
                        intent.putExtra("createrNickname", createrNickname);
                        // The new-task flag is needed because the listener's context need not be
                        // an Activity, and the platform refuses such starts without it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRoleChanged(EMConferenceManager.EMConferenceRole role) {
            }

            @Override
            public void onMemberJoined(EMConferenceMember member) {
                EMLog.i(TAG, String.format("member joined username: %s, member: %d", member.memberName, EMClient.getInstance().conferenceManager().getConferenceMemberList().size()));
            }

            @Override
            public void onMemberExited(EMConferenceMember member) {
                EMLog.i(TAG, String.format("member exited username: %s, member size: %d", member.memberName, EMClient.getInstance().conferenceManager().getConferenceMemberList().size()));
            }
        });
        //注册群组事件监听
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            // Each group callback that forwards an event does nothing when
            // Configs.mGroupListenerContext is null, and it silently drops any exception. Each one
            // builds a JSON object whose "state" names the event and passes it to success with
            // false.
            @Override
            public void onInvitationReceived(final String groupId, String groupName, String inviter, String reason) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // The invite event forwards the inviter as "user" and the reason as
                        // "receiveReason"; the group name is not sent.
                        ret.put("state", "groupInvitationDidReceive");
                        ret.put("user", inviter);
                        ret.put("groupId", groupId);
                        ret.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvitationAccepted(final String groupId, String invitee, String reason) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // An accepted invite sends the invitee and the group, but not the reason.
                        ret.put("state", "groupInvitationDidAccept");
                        ret.put("user", invitee);
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        ret.put("state", "groupInvitationDidDecline");
                        ret.put("user", invitee);
                        ret.put("groupId", groupId);
                        // A declined invite does carry the reason, under the same "receiveReason"
                        // key used for received invites.
                        ret.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onUserRemoved(String groupId, String groupName) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // Being removed from a group is reported as "receiveLeavedGroup" with only
                        // the group id.
                        ret.put("state", "receiveLeavedGroup");
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }


            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // A destroyed group sends only its id; the group name is dropped.
                        ret.put("state", "groupDestruction");
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinReceived(String groupId, String groupName, String applicant,
                                                String reason) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // A join request forwards the applicant as "user" along with the reason.
                        ret.put("state", "joinGroupReceive");
                        ret.put("user", applicant);
                        ret.put("groupId", groupId);
                        ret.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // An approved join request sends only the group id; the accepter's name is
                        // not forwarded.
                        ret.put("state", "joinGroupApprove");
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinDeclined(String groupId, String groupName, String decliner,
                                                String reason) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // A declined join request sends only the group id; the decliner and the
                        // reason are dropped.
                        ret.put("state", "joinGroupDecline");
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        ret.put("state", "muteMember");
                        ret.put("groupId", groupId);
                        // The muted user ids are copied in order into a JSON array; muteExpire is
                        // not forwarded.
                        JSONArray muteMembersarray = new JSONArray();
                        for (int i = 0; i < mutes.size(); i++) {
                            muteMembersarray.put(mutes.get(i));
                        }
                        ret.put("muteMembers", muteMembersarray);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        ret.put("state", "unmuteMember");
                        ret.put("groupId", groupId);
                        // Unmuted users go under the key "unmuteMembers", not "muteMembers", so
                        // receivers must check the state before reading the list.
                        JSONArray unMuteMembersarray = new JSONArray();
                        for (int i = 0; i < mutes.size(); i++) {
                            unMuteMembersarray.put(mutes.get(i));
                        }
                        ret.put("unmuteMembers", unMuteMembersarray);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            // Admin, owner, announcement and shared-file changes are received but not forwarded.
            @Override
            public void onAdminAdded(String groupId, String administrator) {

            }

            @Override
            public void onAdminRemoved(String groupId, String administrator) {

            }

            @Override
            public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {

            }

            @Override
            public void onMemberJoined(String groupId, String member) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // Member join and leave use the states "userJoin" and "userLeave", with
                        // the member as "user".
                        ret.put("state", "userJoin");
                        ret.put("user", member);
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onMemberExited(String groupId, String member) {
                try {
                    if (null != Configs.mGroupListenerContext) {

                        JSONObject ret = new JSONObject();
                        ret.put("state", "userLeave");
                        ret.put("user", member);
                        ret.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnnouncementChanged(String groupId, String announcement) {

            }

            @Override
            public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {

            }

            @Override
            public void onSharedFileDeleted(String groupId, String fileId) {

            }

            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                try {
                    if (null != Configs.mGroupListenerContext) {
                        JSONObject ret = new JSONObject();
                        // An invitation the SDK accepted automatically is reported as
                        // "didJoinGroup", with the inviter's message as "receiveReason".
                        ret.put("state", "didJoinGroup");
                        ret.put("user", inviter);
                        ret.put("groupId", groupId);
                        ret.put("receiveReason", inviteMessage);
                        Configs.mGroupListenerContext.success(ret, false);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Builds and starts the same call screen as inActivity, with the same gate and extras;
     * CallVReceiver calls inActivity, not this method.
     */
    private void inDialog(Context context, Intent intent) {
        try {
            if (Configs.mAlwaysContext != null
                    && (EaseUI.getInstance().getTopActivity() == null
                    || (!EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(GroupVoiceActivity.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(ConferenceActivity2.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(VideoCallActivity.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(VoiceCallActivity.class.getSimpleName())))) {
                // A broadcast with type "video" opens VideoCallActivity. Any other type, including
                // a missing one, opens VoiceCallActivity.
                String from = intent.getStringExtra("from");
                String type = intent.getStringExtra("type");
                // The call extension comes from the current call session, not from the broadcast.
                // If there is no session or the extension is not JSON, the exception is printed
                // and no call screen opens.
                String callExt = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
                JSONObject extJson = new JSONObject(callExt);
                String avatarJson = "";
                String createrNickname = from;
                boolean isPic = false;// 判断通话背景是否传过来的是一个图片
                String bg = null;// 通话背景
                if (extJson != null) {
                    // When the extension has no createrNickname, the caller id from the broadcast
                    // is shown instead.
                    createrNickname = extJson.optString("createrNickname", from);
                    avatarJson = extJson.optString("avatar");
                    String bg_inx = extJson.optString("bg");
                    if (!extJson.isNull("isPic")) {
                        isPic = extJson.optBoolean("isPic", false);
                        if (bg_inx.startsWith("fs://") || bg_inx.startsWith("widget://")|| bg_inx.startsWith("/")
                        	|| bg_inx.startsWith("file://")) {
                            bg = Configs.mAlwaysContext.makeRealPath(bg_inx);
                        } else {
                            bg = bg_inx;
                        }
                    } else {// 未传isPic，全靠路径判断
                        if (bg_inx.startsWith("fs://") || bg_inx.startsWith("widget://")|| bg_inx.startsWith("/")) {
                            isPic = true;
                            bg = Configs.mAlwaysContext.makeRealPath(bg_inx);
                        } else {
                            bg = bg_inx;
                        }
                    }
                }
                //头像路径转换
                JSONObject callAvatar = new JSONObject();
                // An avatar string that is present but not valid JSON throws here, and the call
                // screen is not opened.
                if (!TextUtils.isEmpty(avatarJson)) {
                    JSONObject avatarObj = new JSONObject(avatarJson);
                    if (avatarObj != null) {
                        String avatarLocal = avatarObj.optString("local");
                        callAvatar.put("local", Configs.mAlwaysContext.makeRealPath(avatarLocal));
                        String avatarRemote = avatarObj.optString("remote");
                        callAvatar.put("remote", Configs.mAlwaysContext.makeRealPath(avatarRemote));
                    }
                }
                // The call screens read the incoming extras under names ending in _in, apart from
                // username, isComingCall and createrNickname.
                if ("video".equals(type)) {
                    context.startActivity(new Intent(context, VideoCallActivity.class)
                            .putExtra("username", from)
                            .putExtra("isComingCall", true)
                            .putExtra("isPic_in", isPic)
                            .putExtra("bg_in", bg)
                            .putExtra("avatar_in", callAvatar.toString())
                            .putExtra("createrNickname", createrNickname)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    context.startActivity(new Intent(context, VoiceCallActivity.class)
                            .putExtra("username", from)
                            .putExtra("isComingCall", true)
                            .putExtra("isPic_in", isPic)
                            .putExtra("bg_in", bg)
                            .putExtra("avatar_in", callAvatar.toString())
                            .putExtra("createrNickname", createrNickname)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                EMLog.d("CallReceiver", "app received a incoming call");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles each incoming-call broadcast: it checks that no call or conference screen is on top,
     * reads the ringing session's extension JSON, and opens the matching call screen with the
     * caller, background and avatars.
     */
    private void inActivity(Context context, Intent intent) {
        try {
            if (Configs.mAlwaysContext != null
                    && (EaseUI.getInstance().getTopActivity() == null
                    || (!EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(GroupVoiceActivity.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(ConferenceActivity2.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(VideoCallActivity.class.getSimpleName())
                    && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals(VoiceCallActivity.class.getSimpleName())))) {
                // from is the caller id used as username, and type chooses between the video and
                // voice screens.
                String from = intent.getStringExtra("from");
                String type = intent.getStringExtra("type");
                // The call extension comes from the current call session, not from the broadcast.
                // If there is no session or the extension is not JSON, the exception is printed
                // and no call screen opens.
                String callExt = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
                JSONObject extJson = new JSONObject(callExt);
                String avatarJson = "";
                String createrNickname = from;
                boolean isPic = false;// 判断通话背景是否传过来的是一个图片
                String bg = null;// 通话背景
                if (extJson != null) {
                    // The nickname comes from the session extension, with the broadcast's caller
                    // id as fallback.
                    createrNickname = extJson.optString("createrNickname", from);
                    avatarJson = extJson.optString("avatar");
                    String bg_inx = extJson.optString("bg");
                    // isNull is true both when the key is missing and when it holds JSON null. In
                    // that case isPic is guessed from the background prefix.
                    if (!extJson.isNull("isPic")) {
                        isPic = extJson.optBoolean("isPic", false);
                        // When isPic is given, it is used as is, and only the path is resolved for
                        // local-style prefixes. A value like "#ffffff" stays raw, whatever isPic
                        // says.
                        if (bg_inx.startsWith("fs://") || bg_inx.startsWith("widget://")|| bg_inx.startsWith("/")
                        	|| bg_inx.startsWith("file://")) {
                            bg = Configs.mAlwaysContext.makeRealPath(bg_inx);
                        } else {
                            bg = bg_inx;
                        }
                    } else {// 未传isPic，全靠路径判断
                        if (bg_inx.startsWith("fs://") || bg_inx.startsWith("widget://")|| bg_inx.startsWith("/")) {
                            isPic = true;
                            bg = Configs.mAlwaysContext.makeRealPath(bg_inx);
                        } else {
                            bg = bg_inx;
                        }
                    }
                }

                //头像处理
                JSONObject callAvatar = new JSONObject();

                // Only the "local" and "remote" avatar keys are carried over, and each goes
                // through makeRealPath; any other keys are dropped.
                if (!TextUtils.isEmpty(avatarJson)) {
                    JSONObject avatarObj = new JSONObject(avatarJson);
                    if (avatarObj != null) {
                        String avatarLocal = avatarObj.optString("local");
                        callAvatar.put("local", Configs.mAlwaysContext.makeRealPath(avatarLocal));
                        String avatarRemote = avatarObj.optString("remote");
                        callAvatar.put("remote", Configs.mAlwaysContext.makeRealPath(avatarRemote));
                    }
                }

                // Both screens get the same extras. Only the target activity differs, and it
                // depends solely on the broadcast type.
                if ("video".equals(type)) {
                    context.startActivity(new Intent(context, VideoCallActivity.class)
                            .putExtra("username", from)
                            .putExtra("isComingCall", true)
                            .putExtra("isPic_in", isPic)
                            .putExtra("bg_in", bg)
                            .putExtra("avatar_in", callAvatar.toString())
                            .putExtra("createrNickname", createrNickname)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    context.startActivity(new Intent(context, VoiceCallActivity.class)
                            .putExtra("username", from)
                            .putExtra("isComingCall", true)
                            .putExtra("isPic_in", isPic)
                            .putExtra("bg_in", bg)
                            .putExtra("avatar_in", callAvatar.toString())
                            .putExtra("createrNickname", createrNickname)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // Logged only after a screen was started, so a blocked or failed call leaves no
                // debug line.
                EMLog.d("CallReceiver", "app received a incoming call");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set providers
     */
    private void setEaseUIProviders(final Context context) {


        // The notifier asks this provider for each notification's title, icon, tap target and
        // text.
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
            @Override
            public String getTitle(EMMessage emMessage) {
                //修改标题,这里使用默认
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage emMessage) {
                //设置小图标，这里为默认
                return 0;
            }

            // An active video call takes priority, then an active voice call; either one opens its
            // call screen with no extras. Otherwise the chat screen opens for the message's
            // conversation.
            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // 设置点击通知栏跳转事件
                Intent intent = new Intent(context, ChatActivity.class);
                if (Configs.isVideoCalling) {
                    //开启视频通话
                    intent = new Intent(context, VideoCallActivity.class);
                } else if (Configs.isVoiceCalling) {
                    //开启语音通话
                    intent = new Intent(context, VoiceCallActivity.class);
                } else {
                    EMMessage.ChatType chatType = message.getChatType();
                    // For a one-to-one chat, the conversation is identified by the sender. For
                    // every other chat type it is the recipient, which is the group or room id.
                    if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                        intent.putExtra("userId", message.getFrom());
                        intent.putExtra("chatType", 1);
                    } else { // 群聊信息
                        intent.putExtra("userId", message.getTo());
                        // chatType is 1 for single chat, 2 for group chat and 3 for any other chat
                        // type.
                        if (chatType == EMMessage.ChatType.GroupChat) {
                            intent.putExtra("chatType", 2);
                        } else {
                            intent.putExtra("chatType", 3);
                        }
                    }
                }
                return intent;
            }


            // fromUsersNum and messageNum are ignored, so the text always describes only the
            // latest message, never a count.
            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                /** 通知栏设置 **/
                EMMessage.Type msgType = message.getType();


                String digest = "";
                if (msgType == EMMessage.Type.TXT) {
                    // The cast relies on TXT messages always carrying a text body, so the full
                    // message text is shown.
                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                } else if (msgType == EMMessage.Type.IMAGE) {
                    // Other message types show a localized label, looked up by resource name
                    // through UZResourcesIDFinder.
                    digest = UZResourcesIDFinder.getString("picture");
                } else if (msgType == EMMessage.Type.VOICE) {
                    digest = UZResourcesIDFinder.getString("voice_prefix");
                } else if (msgType == EMMessage.Type.LOCATION) {
                    digest = UZResourcesIDFinder.getString("mo_location");
                } else if (msgType == EMMessage.Type.VIDEO) {
                    digest = UZResourcesIDFinder.getString("video");
                } else {//CMD,FILE，CUSTOM
                    digest = UZResourcesIDFinder.getString("mo_message");
                }
                return digest;
            }


            // Uses the same type-to-text mapping as getLatestText, so both notification texts stay
            // the same.
            @Override
            public String getDisplayedText(EMMessage message) {
                /** 通知栏设置 **/
                EMMessage.Type msgType = message.getType();


                String digest = "";
                if (msgType == EMMessage.Type.TXT) {
                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                } else if (msgType == EMMessage.Type.IMAGE) {
                    digest = UZResourcesIDFinder.getString("picture");
                } else if (msgType == EMMessage.Type.VOICE) {
                    digest = UZResourcesIDFinder.getString("voice_prefix");
                } else if (msgType == EMMessage.Type.LOCATION) {
                    digest = UZResourcesIDFinder.getString("mo_location");
                } else if (msgType == EMMessage.Type.VIDEO) {
                    digest = UZResourcesIDFinder.getString("video");
                } else {//CMD,FILE，CUSTOM
                    digest = UZResourcesIDFinder.getString("mo_message");
                }
                return digest;
            }

        });

        // The message listener starts only here. Until this method runs, new messages trigger
        // neither notifications nor sound.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }
}
