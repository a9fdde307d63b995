/*
 * Runs a voice-only group conference screen on the Hyphenate conference manager, either as the
 * caller who creates the conference and invites members, or as an invitee who sees an
 * incoming-call panel until accepting. Intent extras supply the conference id, password,
 * background, avatar JSON, member list and creator. init builds the UI and the local tile, and the
 * activity registers itself as conference listener so stream add, update and remove events grow or
 * shrink a grid of member tiles kept in step with streamList by position. An inner receiver
 * handles hang-up and handsfree broadcasts, and on cancel or a successful exit a text record of
 * the call, chosen from callingState and the chronometer, is stored in the group conversation.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.adapter.AvatarAdapter;
import com.dorrobex.vuieasechat.ui.BaseActivity;
import com.dorrobex.vuieasechat.view.AVLoadingIndicatorView;
import com.dorrobex.vuieasechat.widget.EaseViewGroup;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMStreamParam;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupVoiceActivity extends BaseActivity implements EMConferenceListener {

    private final String TAG = this.getClass().getSimpleName();


    /**
     * Holds the conference returned by createAndJoinConference or joinConference; its id, password
     * and published stream id are read by the invite, publish and onStreamSetup code, so those run
     * after one of those callbacks has assigned it.
     */
    private EMConference conference;
    /**
     * Read from the "is_creator" extra; true takes the create-and-invite path in init, false shows
     * the incoming-call panel and waits for the accept button.
     */
    private boolean isCreator = false;
    private String confId = "";
    private String password = "";
    private EaseViewGroup callConferenceViewGroup;
    /**
     * Entries match callConferenceViewGroup children by position: index 0 is this user's entry
     * added in initConferenceViewGroup, and onStreamAdded appends each new stream together with
     * its tile, so indexOf on a stream gives the child index of its tile.
     */
    private List<EMConferenceStream> streamList = new ArrayList<EMConferenceStream>();
    /**
     * Pixel width read once in initConferenceViewGroup; the grid is a square of this side and
     * every tile size is a fraction of it.
     */
    private int screenWidth;
    /**
     * Becomes true when the first remote stream arrives; CallReceiver uses it to choose between
     * exitConference and cancel.
     */
    private boolean calling = false;

    private AudioManager audioManager;


    private View rootView;


    private RelativeLayout rl_in_calling;
    private LinearLayout ll_calling;
    private RelativeLayout mIncomingCall;

    private RelativeLayout surfaceLayout;

    private ImageView addBtn;//add
    private ImageView cancelBtn;//cancel

    private ImageView speakerSwitch;
    private ImageView micSwitch;
    private ImageView exitBtn;
    /**
     * Set to this activity inside init, added to the conference manager in onCreate and removed in
     * onDestroy with the same reference.
     */
    private EMConferenceListener conferenceListener;

    /**
     * Started when the first stream arrives; its displayed text becomes the duration written by
     * saveCallRecord.
     */
    private Chronometer mChronometer;
    private ConferenceVoiceMemberView localView;
    private View controlLayout;
    private ImageView mIv_incoming_call_avatar;


    private GridView mGridView;
    /**
     * Only set and played on the invitee path; stopped when the call is accepted or in onDestroy
     * if still playing.
     */
    protected Ringtone ringtone;
    private TextView mTvState;


    private boolean isInComingCall;
    /**
     * From the "userList" extra: the creator sends each entry an invite and also lists them all in
     * the invite extension, while the invitee passes the list to AvatarAdapter.
     */
    private List<String> mMemberList;
    /**
     * JSON object text keyed by user name, as displayAvatar reads a value with optString(name); it
     * is also handed to every tile and sent inside the invite extension.
     */
    private String mAvatar;
    /**
     * Broadcast action that ends the call from outside this screen.
     */
    public static final String CALL_GROUP_VOICE_ACTION = "com.dorrobex.easeChat.groupVoice";
    /**
     * Broadcast action carrying a boolean "enable" extra that turns the speaker button and
     * speakerphone on or off.
     */
    public static final String CALL_GROUP_VOICE_HANDSFREE = "com.dorrobex.easeChat.groupVoice.handsfree";
    private CallReceiver mCallReceiver;
    /**
     * Random id created once in init, so every call record saved by this screen instance uses the
     * same message id.
     */
    private String msgid;
    private String groupId;
    private String bg_out;
    private boolean isPic;
    /**
     * Stream settings sent by publish: normal stream type, video off, audio on at start;
     * voiceSwitch flips its audio flag and the local tile's icons are read from it.
     */
    private EMStreamParam param;
    private String createrNickname;
    private String creater;
    /**
     * Self reference set in init and used as the Context when tiles are created.
     */
    private GroupVoiceActivity activity;

    /**
     * The order matters: conferenceListener is only assigned inside init, so addConferenceListener
     * has to come after init or it would be handed a null listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_voice);
        EaseUI.getInstance().pushActivity(this);
        registerReceiver();
        init();
        EMClient.getInstance().conferenceManager().addConferenceListener(conferenceListener);

    }

    /**
     * Creates the receiver once and registers it for both broadcast actions; onDestroy unregisters
     * it and clears the field.
     */
    private void registerReceiver() {
        if (mCallReceiver == null) {
            mCallReceiver = new CallReceiver();
        }

        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(CALL_GROUP_VOICE_ACTION);
        callFilter.addAction(CALL_GROUP_VOICE_HANDSFREE);
        registerReceiver(mCallReceiver, callFilter);
    }


    private void init() {
        // A fresh id on every onCreate, so separate screen instances never share a record id.
        msgid = UUID.randomUUID().toString();
        groupId = getIntent().getStringExtra("groupId");
        activity = this;
        callConferenceViewGroup = findViewById(R.id.surface_view_group);
        rootView = findViewById(R.id.layout_root);
        controlLayout = findViewById(R.id.layout_call_control);
        surfaceLayout = findViewById(R.id.layout_surface_container);
        micSwitch = findViewById(R.id.iv_mute);
        speakerSwitch = findViewById(R.id.iv_handsfree);
        cancelBtn = findViewById(R.id.btn_cancel);
        exitBtn = findViewById(R.id.btn_exit);
        addBtn = findViewById(R.id.btn_add);//add
        mIncomingCall = findViewById(R.id.rl_incoming_call);
        mGridView = findViewById(R.id.gv_member_avatar);
        TextView incomingName = findViewById(R.id.tv_incoming_call_name);
        mChronometer = findViewById(R.id.chronometer);
        mTvState = findViewById(R.id.tv_state);
        // One shared click listener serves all five buttons and dispatches on the view id.
        micSwitch.setOnClickListener(listener);
        speakerSwitch.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        exitBtn.setOnClickListener(listener);//挂断
        addBtn.setOnClickListener(listener);//add
        mIv_incoming_call_avatar = findViewById(R.id.iv_incoming_call_avatar);
        // Must be assigned here because onCreate registers this field right after init returns.
        conferenceListener = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        ll_calling = findViewById(R.id.calling);
        rl_in_calling = findViewById(R.id.rl_in_calling);

        confId = getIntent().getStringExtra("confId");
        password = getIntent().getStringExtra("password");
        bg_out = getIntent().getStringExtra("bg");
        isPic = getIntent().getBooleanExtra("isPic", false);
        mAvatar = getIntent().getStringExtra("avatar");
        createrNickname = getIntent().getStringExtra("createrNickname");
        creater = getIntent().getStringExtra("creater");
        param = new EMStreamParam();
        param.setStreamType(EMConferenceStream.StreamType.NORMAL);
        param.setVideoOff(true);
        param.setAudioOff(false);

        // With handsfree enabled in the shared config the speaker is switched on at once;
        // otherwise the button is made unclickable and shows the disabled icon at a fixed 65 by 60
        // dp centered size, which UZUtility.dipToPix converts to pixels.
        if (MyConfig.getInstance().getHandsfreeEnable()) {
            openSpeaker();
        } else {
            speakerSwitch.setClickable(false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            speakerSwitch.setLayoutParams(lp);
            speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_off_enable);
        }
        isCreator = getIntent().getBooleanExtra("is_creator", false);
        mMemberList = getIntent().getStringArrayListExtra("userList");


        // isPic is checked first, so bg_out is read as a local image path in that case and never
        // parsed as a color; an empty or null bg_out falls back to a fixed color, and any other
        // value is parsed as a CSS color string.
        if (isPic) {


            Bitmap bitmap = UZUtility.getLocalImage(bg_out);
            rootView.setBackgroundDrawable(new BitmapDrawable(bitmap));



        } else if (TextUtils.isEmpty(bg_out)) {
            rootView.setBackgroundColor(Color.parseColor("#cc000000"));
        } else {
            rootView.setBackgroundColor(UZUtility.parseCssColor(bg_out));


        }


        // The creator builds the grid and immediately creates and joins, hiding the incoming panel
        // and the cancel and accept buttons while showing the calling layout and the state text.
        if (isCreator) {
            isInComingCall = false;
            initConferenceViewGroup();
            createAndJoinConference();
            cancelBtn.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);//add
            mIncomingCall.setVisibility(View.GONE);
            ll_calling.setVisibility(View.VISIBLE);
            rl_in_calling.setVisibility(View.GONE);
            mTvState.setVisibility(View.VISIBLE);

        } else {
            // The invitee sees the creator's avatar and name, the member avatars and the ringtone;
            // the tile grid stays invisible until the accept button is pressed.
            isInComingCall = true;
            displayAvatar(creater);
            initConferenceViewGroup();
            exitBtn.setVisibility(View.GONE);
            mIncomingCall.setVisibility(View.VISIBLE);
            callConferenceViewGroup.setVisibility(View.INVISIBLE);
            ll_calling.setVisibility(View.GONE);
            rl_in_calling.setVisibility(View.VISIBLE);
            mTvState.setVisibility(View.INVISIBLE);

            // TextUtils.isEmpty also covers null, so a missing nickname extra falls back to the
            // creator's user name.
            if (TextUtils.isEmpty(createrNickname)) {
                incomingName.setText(creater);
            } else {
                incomingName.setText(createrNickname);
            }


            AvatarAdapter adapter = new AvatarAdapter(this, creater, mAvatar, mMemberList);
            mGridView.setAdapter(adapter);
            // getRingtone can return null when no ringtone is available, which is why play is
            // guarded.
            Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);//默认
            ringtone = RingtoneManager.getRingtone(this, ringUri);
            if (ringtone != null) {
                ringtone.play();
            }
        }



    }

    /**
     * Parses mAvatar as JSON and loads the value stored under the given name into the
     * incoming-call avatar; only a JSONException from the parse switches to the default avatar
     * drawable.
     */
    private void displayAvatar(String name) {
        try {
            JSONObject json = new JSONObject(mAvatar);
            String avatar = json.optString(name);
            Glide.with(this).load(avatar).into(mIv_incoming_call_avatar);
        } catch (JSONException e) {
            Glide.with(this).load(R.drawable.ease_default_avatar).into(mIv_incoming_call_avatar);
        }
    }

    /**
     * 取消通话，保存通话记录并关闭页面
     */
    private void cancel() {

        // CANCELLED makes saveCallRecord take its default branch and write the cancelled text; the
        // record is skipped without a groupId because the message is addressed to that group.
        callingState = CallingState.CANCELLED;
        if (!TextUtils.isEmpty(groupId)) {
            saveCallRecord();
        }
        finish();

    }

    /**
     * Makes the grid a square of screen width and puts this user's tile into it at one third of
     * that width, before any conference call starts.
     */
    private void initConferenceViewGroup() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.width = screenWidth;
        lp.height = screenWidth;
        callConferenceViewGroup.setLayoutParams(lp);

        // The local tile is added first, making it child 0, together with the self entry at
        // streamList index 0, before any stream event can arrive.
        localView = new ConferenceVoiceMemberView(activity);
        // The local tile never waits for a stream, so its loading overlay is hidden straight away;
        // remote tiles lose theirs in updateConferenceViewGroup.
        localView.getRlLoading().setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams childLP = new ViewGroup.LayoutParams(0, 0);
        childLP.width = screenWidth / 3;
        childLP.height = screenWidth / 3;
        localView.setLayoutParams(childLP);
        // The tile's video and mute icons start from param, so video shows off and the microphone
        // shows on.
        localView.updateVideoState(param.isVideoOff());
        localView.updateMuteState(param.isAudioOff());
        // The tile stays unpublished until the create or join callback marks it published on the
        // UI thread.
        localView.setPubOrSub(false);
        callConferenceViewGroup.addView(localView);
        addSelfToList();

        localView.setUser(EMClient.getInstance().getCurrentUser(), mAvatar);
        // The local tile's surface view is handed to the conference manager as the local surface.
        EMClient.getInstance().conferenceManager().setLocalSurfaceView(localView.getSurfaceView());
    }

    /**
     * add conference member view
     */
    private void addConferenceView(EMConferenceStream stream) {
        // The new tile is appended as the last child, matching the entry onStreamAdded appended to
        // streamList just before, and starts at one third of screen width until
        // updateConferenceViewGroup resizes it.
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = screenWidth / 3;
        params.height = screenWidth / 3;
        memberView.setLayoutParams(params);
        callConferenceViewGroup.addView(memberView);

        memberView.setUser(stream.getUsername(), mAvatar);
        memberView.setPubOrSub(false);
    }

    private void removeConferenceView(EMConferenceStream stream) {
        // The index is taken before removal because indexOf no longer finds the stream afterwards;
        // removing list entry and child together keeps later positions aligned, e.g. with [self,
        // A, B] removing A takes child 1 and B moves to position 1 in both.
        int index = streamList.indexOf(stream);

        ConferenceVoiceMemberView memberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(index);
        streamList.remove(stream);
        callConferenceViewGroup.removeView(memberView);
    }

    private void updateConferenceMemberView(EMConferenceStream stream) {
        // Finds the tile at the stream's list position and subscribes the stream into that tile's
        // surface view; used for both added and updated streams.
        int position = streamList.indexOf(stream);

        ConferenceVoiceMemberView conferenceMemberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(position);
        subscribe(stream, conferenceMemberView);
    }

    /**
     * Tile side depends on the list size, which counts this user: above 8 entries a quarter of the
     * width, 4 to 8 a third, 1 to 3 half, none the full width. With a 1080 px screen and 5 entries
     * each tile becomes 360 px.
     */
    private void updateConferenceViewGroup() {
        int memberViewSize;
        if (streamList.size() > 8) {
            memberViewSize = screenWidth / 4;
        } else if (streamList.size() > 3) {
            memberViewSize = screenWidth / 3;
        } else if (streamList.size() >= 1) {
            memberViewSize = screenWidth / 2;
        } else {
            memberViewSize = screenWidth;
        }

        // One LayoutParams object is set on every child, so all tiles always share the same size;
        // the loop also hides each tile's loading overlay.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
        lp.width = memberViewSize;
        lp.height = memberViewSize;
        for (int i = 0; i < callConferenceViewGroup.getChildCount(); i++) {
            ConferenceVoiceMemberView child = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(i);
            child.setLayoutParams(lp);
            RelativeLayout rl = child.getRlLoading();
            rl.setVisibility(View.GONE);
        }
    }

    private void createAndJoinConference() {
        // Creates a LargeCommunication conference with an empty password argument and joins it in
        // one call; conference is assigned before the invites are sent because sendInviteMessage
        // reads its id and password.
        EMClient.getInstance().conferenceManager().createAndJoinConference(
                EMConferenceManager.EMConferenceType.LargeCommunication, "", new EMValueCallBack<EMConference>() {
                    @Override
                    public void onSuccess(EMConference emConference) {
                        conference = emConference;
                        startAudioTalkingMonitor();
                        publish();
                        inviteUserToJoinConference();
                        // The SDK callback is handled through runOnUiThread before touching the
                        // view, so the tile update runs on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                localView.setPubOrSub(true);
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        EMLog.e(TAG, "create and join conference failed error " + i + ", msg " + s);
                        // A failed create ends the screen through cancel, which saves a cancelled
                        // record when a groupId exists.
                        cancel();
                    }
                });
    }

    /**
     * Speaker monitoring starts once the conference is joined and is stopped in exitConference;
     * the speaker lists it produces reach onSpeakers, which ignores them.
     */
    private void startAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().startMonitorSpeaker(300);
    }

    /**
     * Accept path for an invitee: the buttons are swapped before the asynchronous join, so the
     * exit button is already shown while the join is still pending.
     */
    private void joinConference() {

        cancelBtn.setVisibility(View.GONE);
        exitBtn.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.GONE);//add

        // Joins with the confId and password extras; success does the same as the creator path
        // except that no invites are sent, and failure ends the screen through cancel.
        EMClient.getInstance().conferenceManager().joinConference(confId, password,
                new EMValueCallBack<EMConference>() {

                    @Override
                    public void onSuccess(EMConference value) {
                        conference = value;
                        startAudioTalkingMonitor();
                        publish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                localView.setPubOrSub(true);
                            }
                        });
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.e(TAG, "join conference failed error " + error + ", msg " + errorMsg);
                        cancel();
                    }
                });
    }

    /**
     * Builds one extension object shared by every invite message, holding the call type, the
     * current user as creator, the member array, background, avatar JSON, creator nickname and
     * group id.
     */
    private void inviteUserToJoinConference() {

        try {
            JSONObject extension = new JSONObject();
            extension.put("type", "voice");
            extension.put("creater", EMClient.getInstance().getCurrentUser());

            JSONArray array = new JSONArray();
            for (int i = 0; i < mMemberList.size(); i++) {
                array.put(mMemberList.get(i));
            }
            // org.json drops a key whose value is null, so a missing background, nickname or group
            // id extra is simply absent from the extension.
            extension.put("userList", array);
            extension.put("callbg", bg_out);
            extension.put("avatarInfo", mAvatar);
            extension.put("createrNickname", createrNickname);
            extension.put("groupId", groupId);

            // Each member gets its own one-to-one message; any exception while building or sending
            // is only printed and stops the remaining invites.
            for (int i = 0; i < mMemberList.size(); i++) {
                sendInviteMessage(mMemberList.get(i), extension);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendInviteMessage(final String member, JSONObject extension) {
        // The true flag creates the chat conversation with the member if it does not exist yet.
        final EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(member, EMConversation.EMConversationType.Chat, true);

        // The text is the localized invite string followed by the conference id, while the
        // receiver needs the id, password and extension attributes to join.
        final EMMessage message = EMMessage.createTxtSendMessage(
                getString(R.string.msg_conference_invite) + " - " + conference.getConferenceId(), member);
        message.setAttribute("conferenceId", conference.getConferenceId());
        message.setAttribute("password", conference.getPassword());
        message.setAttribute("msg_extension", extension);
        // The sent invite is removed from the local conversation on both success and error, so
        // invites never stay in chat history.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                EMLog.d(TAG, "Invite join conference success");
                // remove the message, don't have to store
                conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onError(int code, String error) {
                EMLog.e(TAG, "Invite join conference error " + code + ", " + error);
                // remove the message, don't have to store
                conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });

        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Adds a tile with its loading indicator hidden but without any streamList entry; streamList
     * positions line up with child positions only while no such tile sits before a stream's tile.
     */
    private void addNoCallinMember(String member) {
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(this);
        AVLoadingIndicatorView loadingIndicatorView = memberView.getLoadingIndicatorView();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = screenWidth / 3;
        params.height = screenWidth / 3;
        memberView.setLayoutParams(params);
        callConferenceViewGroup.addView(memberView);
        memberView.setUser(member, mAvatar);
        memberView.setPubOrSub(false);
        loadingIndicatorView.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity was pushed onto the EaseUI stack in onCreate and is popped here in onStop
        // rather than in onDestroy.
        EaseUI.getInstance().popActivity(this);
    }

    private void stopAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().stopMonitorSpeaker();
    }

    /**
     * Speaker monitoring is stopped before leaving; on success a NORMAL record with the call
     * duration is saved before finishing, and on failure the screen finishes without a record.
     */
    private void exitConference() {
        stopAudioTalkingMonitor();
        EMClient.getInstance().conferenceManager().exitConference(new EMValueCallBack<Object>() {

            @Override
            public void onSuccess(Object value) {
                callingState = CallingState.NORMAL;
                if (!TextUtils.isEmpty(groupId)) {
                    saveCallRecord();
                }
                finish();
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "exit conference failed " + error + ", " + errorMsg);
                finish();
            }
        });
    }

    /**
     * Gives this user an entry in streamList with only the user name and a fixed id, so the list
     * holds one entry per tile in the grid, which updateConferenceViewGroup relies on for sizing.
     */
    private void addSelfToList() {
        EMConferenceStream stream = new EMConferenceStream();
        stream.setUsername(EMClient.getInstance().getCurrentUser());
        stream.setStreamId("local-stream");
        streamList.add(stream);
    }

    private void publish() {
        // The local placeholder stream sits at index 0 (initConferenceViewGroup adds it). The
        // publish callback below writes the real stream id into index 0.
        EMClient.getInstance().conferenceManager().publish(param, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String streamId) {
                // Storing the id on the conference lets onStreamSetup compare later ids against
                // it.
                conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);
                streamList.get(0).setStreamId(streamId);
            }

            @Override
            public void onError(int error, String errorMsg) {
                // A failed publish is only logged; the create and join callbacks still mark the
                // local tile as published.
                EMLog.e(TAG, "publish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * Withdraws the given published stream and stores the returned string as the conference's
     * published id; the UI-thread runnable does nothing.
     */
    private void unpublish(String publishId) {
        EMClient.getInstance().conferenceManager().unpublish(publishId, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String s) {
                conference.setPubStreamId(s, EMConferenceStream.StreamType.NORMAL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "unpublish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * Plays the remote stream in the tile's surface view and marks the tile subscribed on the UI
     * thread when that succeeds; an error leaves the tile unmarked without any log.
     */
    private void subscribe(final EMConferenceStream stream, final ConferenceVoiceMemberView memberView) {
        EMClient.getInstance().conferenceManager().subscribe(stream, memberView.getSurfaceView(),
                new EMValueCallBack<String>() {
                    @Override
                    public void onSuccess(String value) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                memberView.setPubOrSub(true);
                            }
                        });

                    }

                    @Override
                    public void onError(int error, String errorMsg) {

                    }
                });
    }

    /**
     * Stops receiving the stream and marks the tile unsubscribed on the UI thread; errors are
     * ignored.
     */
    private void unsubscribe(final EMConferenceStream stream, final ConferenceVoiceMemberView memberView) {
        EMClient.getInstance().conferenceManager().unsubscribe(stream, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memberView.setPubOrSub(false);
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }

    /**
     * An empty override, so the back key does nothing and the screen closes only through cancel,
     * exit or the end-call broadcast.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only switches the speakerphone on when it is off, always sets communication mode and records
     * the handsfree state; the button image is left to the callers.
     */
    public void openSpeaker() {
        if (!audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        isHandsfreeState = true;
    }

    /**
     * Besides turning the speakerphone off it deactivates the button, but it keeps communication
     * mode, which onDestroy resets.
     */
    public void closeSpeaker() {
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        speakerSwitch.setActivated(false);
        isHandsfreeState = false;
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_mute) {
                voiceSwitch();
            } else if (v.getId() == R.id.iv_handsfree) {

                // The toggle follows isHandsfreeState, not the AudioManager: when on, the button
                // shrinks to the centered off icon and the speaker is closed; when off, it fills
                // its parent with the pressed icon and the speaker is opened.
                if (isHandsfreeState) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    speakerSwitch.setLayoutParams(lp);
                    speakerSwitch.setImageResource(R.drawable.em_handsfree_off);
                    closeSpeaker();
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    speakerSwitch.setLayoutParams(lp);

                    speakerSwitch.setImageResource(R.drawable.mo_em_handsfree_press);
                    openSpeaker();
                }
            } else if (v.getId() == R.id.btn_cancel) {//cancel
                cancel();
            } else if (v.getId() == R.id.btn_exit) {//hang up
                exitConference();
            } else if (v.getId() == R.id.btn_add) {//add
                // Accepting stops the ringtone, starts the join and swaps the incoming panel for
                // the grid and calling layout.
                if (ringtone != null) {
                    ringtone.stop();
                }
                joinConference();
                mIncomingCall.setVisibility(View.GONE);
                callConferenceViewGroup.setVisibility(View.VISIBLE);
                ll_calling.setVisibility(View.VISIBLE);
                rl_in_calling.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Starts true and is kept by openSpeaker and closeSpeaker; the click handler and the handsfree
     * broadcast both branch on it.
     */
    private boolean isHandsfreeState = true;

    /**
     * Flips the audio flag in param and turns voice transfer on or off through the conference
     * manager; the published stream is not published again, so the mute takes effect through
     * openVoiceTransfer and closeVoiceTransfer.
     */
    private void voiceSwitch() {

        if (param.isAudioOff()) {
            param.setAudioOff(false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(60), UZUtility.dipToPix(65));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            micSwitch.setLayoutParams(lp);
            micSwitch.setImageResource(R.drawable.em_mute_off);
            EMClient.getInstance().conferenceManager().openVoiceTransfer();
        } else {
            param.setAudioOff(true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            micSwitch.setLayoutParams(lp);
            micSwitch.setImageResource(R.drawable.em_mute_on);
            EMClient.getInstance().conferenceManager().closeVoiceTransfer();
        }

        // The button's activated state and the local tile's mute icon both follow the new flag, so
        // muted means activated.
        micSwitch.setActivated(param.isAudioOff());
        localView.updateMuteState(param.isAudioOff());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A ringtone still playing here means the invitee left without accepting.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // Leaves the conference on every destroy; its callbacks may still save a record and call
        // finish after this point.
        exitConference();
        // The listener stays from create to destroy, so stream events that arrive while the page
        // is in the background still add and remove tiles.
        EMClient.getInstance().conferenceManager().removeConferenceListener(conferenceListener);
        // Leaves the communication mode and speaker that openSpeaker set.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (mCallReceiver != null) {
            unregisterReceiver(mCallReceiver);
            mCallReceiver = null;
        }
    }

    /**
     * 音视频会议的当前状态
     */
    enum CallingState {
        /**
         * 取消
         */
        CANCELLED,
        /**
         * 拒绝
         */
        REFUSED,
        /**
         * 正常
         */
        NORMAL,
        /**
         * 被拒绝
         */
        BEREFUSED,
        /**
         * 未接
         */
        UNANSWERED,
        /**
         * 离线
         */
        OFFLINE,
        /**
         * 无回应
         */
        NO_RESPONSE,
        /**
         * 占线
         */
        BUSY,

        /**
         * 两边版本不一样
         */
        VERSION_NOT_SAME
    }

    /**
     * Starts as CANCELLED; within this class only cancel and a successful exitConference assign
     * it, choosing the text saveCallRecord writes.
     */
    protected CallingState callingState = CallingState.CANCELLED;

    @Override
    public void onStreamAdded(final EMConferenceStream stream) {
        // Conference callbacks are moved onto the UI thread because they change views and
        // streamList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start chronometer
                if (mChronometer.getVisibility() != View.VISIBLE) {
                    mChronometer.setVisibility(View.VISIBLE);
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.start();
                }
                calling = true;
                mTvState.setVisibility(View.INVISIBLE);

                // The list entry is appended before the tile so both land at the same position,
                // which updateConferenceMemberView then uses to find the tile.
                streamList.add(stream);
                addConferenceView(stream);

                updateConferenceMemberView(stream);
                updateConferenceViewGroup();
            }
        });
    }

    @Override
    public void onStreamRemoved(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The contains check makes a removal for an unknown stream, or a repeated removal,
                // do nothing; the chronometer keeps running.
                if (streamList.contains(stream)) {
                    removeConferenceView(stream);
                    updateConferenceViewGroup();
                }
            }
        });
    }



    /**
     * Results of the speaker monitor started in startAudioTalkingMonitor are discarded here.
     */
    @Override
    public void onSpeakers(List<String> list) {

    }

    /**
     * Conference state changes do nothing; the posted runnable is empty.
     */
    @Override
    public void onConferenceState(ConferenceState conferenceState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onStreamSetup(final String streamId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // indexOf is a substring test: when the new id contains the currently stored
                // published id anywhere, the full new id replaces it as the published id.
                if (streamId.indexOf(conference.getPubStreamId(EMConferenceStream.StreamType.NORMAL)) != -1) {
                    conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);
                }
            }
        });
    }

    @Override
    public void onStreamStatistics(EMStreamStatistics emStreamStatistics) {

    }

    /**
     * An updated stream is subscribed again into the tile at its list position.
     */
    @Override
    public void onStreamUpdate(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConferenceMemberView(stream);
            }
        });
    }

    /**
     * Being removed from the conference does not close or change the screen; the posted runnable
     * is empty.
     */
    @Override
    public void onPassiveLeave(int error, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Invites arriving while this screen is open are ignored.
     */
    @Override
    public void onReceiveInvite(String confId, String password, String extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onRoleChanged(EMConferenceManager.EMConferenceRole emConferenceRole) {

    }

    @Override
    public void onMemberExited(EMConferenceMember emConferenceMember) {

    }

    @Override
    public void onMemberJoined(EMConferenceMember emConferenceMember) {

    }


    /**
     * Handles the two actions registered in registerReceiver on the activity's own thread.
     */
    private class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), CALL_GROUP_VOICE_ACTION)) {
                // After the first remote stream the conference is exited and a NORMAL record
                // saved; before that cancel saves a cancelled record and finishes, leaving the
                // conference exit to onDestroy.
                if (calling) {
                    exitConference();
                } else {
                    cancel();
                }
            } else if (TextUtils.equals(intent.getAction(), CALL_GROUP_VOICE_HANDSFREE)) {
                // A missing extra counts as enabled: the button becomes clickable with the pressed
                // icon and the speaker is opened.
                boolean enable = intent.getBooleanExtra("enable", true);
                speakerSwitch.setClickable(enable);
                if (enable) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    speakerSwitch.setLayoutParams(lp);
                    speakerSwitch.setImageResource(R.drawable.mo_em_handsfree_press);
                    openSpeaker();
                } else {
                    // When disabling, an open speaker is closed and shown with the enabled-off
                    // icon; otherwise only the disabled icon is set, and in both cases the button
                    // stops taking clicks.
                    if (isHandsfreeState) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        speakerSwitch.setLayoutParams(lp);
                        speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_on_enable);
                        closeSpeaker();
                    } else {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        speakerSwitch.setLayoutParams(lp);
                        speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_off_enable);
                    }

                }
            }
        }
    }

    /**
     * 保存通话记录
     */
    protected void saveCallRecord() {

        // The record is built like a sent text message to the group and stored with saveMessage,
        // not sent with sendMessage.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);

        message.setTo(groupId);

        EMTextMessageBody txtBody = null;
        String durationText = getResources().getString(R.string.call_duration);
        String refusedText = getResources().getString(R.string.Refused);
        String be_refused_text = getResources().getString(R.string.The_other_party_has_refused_to);
        String offline_text = getResources().getString(R.string.The_other_is_not_online);
        String busy_text = getResources().getString(R.string.The_other_is_on_the_phone);
        String no_response_text = getResources().getString(R.string.The_other_party_did_not_answer);
        String unanswered_text = getResources().getString(R.string.did_not_answer);
        String cancelled_text = getResources().getString(R.string.Has_been_cancelled);
        switch (callingState) {

            case NORMAL:
                // For NORMAL the chronometer text becomes the body: "00:00", the text of a timer
                // that never started, gives the cancelled text, while "01:23" gives the duration
                // label followed by "01:23".
                String duration = mChronometer.getText().toString();
                if (TextUtils.equals(duration, "00:00")) {
                    duration = getString(R.string.Has_been_cancelled);
                } else {
                    duration = durationText + duration;
                }
                txtBody = new EMTextMessageBody(duration);
                break;
            case REFUSED:
                txtBody = new EMTextMessageBody(refusedText);
                break;
            case BEREFUSED:
                txtBody = new EMTextMessageBody(be_refused_text);
                break;
            case OFFLINE:
                txtBody = new EMTextMessageBody(offline_text);
                break;
            case BUSY:
                txtBody = new EMTextMessageBody(busy_text);
                break;
            case NO_RESPONSE:
                txtBody = new EMTextMessageBody(no_response_text);
                break;
            case UNANSWERED:
                txtBody = new EMTextMessageBody(unanswered_text);
                break;
            case VERSION_NOT_SAME:
                txtBody = new EMTextMessageBody(getString(R.string.call_version_inconsistent));
                break;
            // CANCELLED and any other unlisted state fall through to the cancelled text.
            default:
                txtBody = new EMTextMessageBody(cancelled_text);
                break;
        }
        // These attributes mark the message as a group voice call record and name the current user
        // as its creator.
        message.setAttribute("is_group_voice_call", true);
        message.setAttribute("creater", EMClient.getInstance().getCurrentUser());
        message.addBody(txtBody);
        // The fixed msgid and SUCCESS status make the stored message appear as a finished outgoing
        // message with this screen's id.
        message.setMsgId(msgid);
        message.setStatus(EMMessage.Status.SUCCESS);
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
