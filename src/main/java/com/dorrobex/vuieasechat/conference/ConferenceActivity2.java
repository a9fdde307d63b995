/*
 * Runs one group video call screen from the intent's extras. It registers for the end and
 * hands-free broadcasts and for conference events, sets the background and speaker, and adds the
 * local tile first. A creator joins straight away; an invitee sees the creator, the other members
 * and a ringtone until the add button joins with the intent's confId and password. Once joined,
 * joined() publishes the local stream and, for a creator, sends one invite message per member,
 * while the listener methods keep tiles keyed by stream id in step with the view group. Every exit
 * goes through leave(), which runs at most once and finishes the screen after the exit call
 * returns.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.adapter.AvatarAdapter;
import com.dorrobex.vuieasechat.ui.BaseActivity;
import com.dorrobex.vuieasechat.widget.EaseViewGroup;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMStreamParam;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Group video call: the creator creates and joins the conference, publishes with video on and
 * invites the members; an invitee rings and joins on answer. A tile per stream.
 */
public class ConferenceActivity2 extends BaseActivity implements EMConferenceListener, View.OnClickListener {
    /**
     * Broadcast action that ends the call from outside; the receiver treats any other action it
     * gets as the hands-free one.
     */
    public static final String CALL_GROUP_VIDEO_ACTION = "com.dorrobex.easeChat.groupVideo";
    public static final String CALL_GROUP_VIDEO_HANDSFREE = "com.dorrobex.easeChat.groupVideo.handsfree";
    private static final String TAG = "ConferenceActivity2";

    /**
     * Shared publish parameters: the mute and camera buttons toggle its flags, and joined()
     * publishes with it.
     */
    private final EMConferenceManager manager = EMClient.getInstance().conferenceManager();
    private final EMStreamParam param = new EMStreamParam();
    /**
     * Maps stream id to tile. The local tile is added only after publishing succeeds; remote tiles
     * are added in onStreamAdded.
     */
    private final Map<String, ConferenceVoiceMemberView> tiles = new HashMap<String, ConferenceVoiceMemberView>();
    /**
     * One id per screen, so every saveCallRecord() on this screen uses the same message id.
     */
    private final String msgid = UUID.randomUUID().toString();
    private EMConference conference;
    private EaseViewGroup group;
    private ConferenceVoiceMemberView localView;
    private Chronometer chronometer;
    private Ringtone ringtone;
    private AudioManager audioManager;
    private View handsfreeBtn;
    private String groupId;
    private String avatar;
    private String bg;
    private ArrayList<String> members;
    /**
     * Set when the first remote stream arrives. It starts the timer and decides whether the saved
     * record reads cancelled.
     */
    private boolean calling;
    /**
     * Guards leave() so the exit runs once, even when a button and then onDestroy both call it.
     */
    private boolean left;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CALL_GROUP_VIDEO_ACTION.equals(intent.getAction())) {
                leave();
            } else {
                // A missing enable extra counts as true; the button stays clickable only while
                // hands-free is enabled.
                boolean enable = intent.getBooleanExtra("enable", true);
                handsfreeBtn.setClickable(enable);
                setSpeaker(enable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference);
        // Registered here and unregistered in onDestroy, so the call can be ended or switched from
        // outside for as long as the screen lives.
        IntentFilter filter = new IntentFilter(CALL_GROUP_VIDEO_ACTION);
        filter.addAction(CALL_GROUP_VIDEO_HANDSFREE);
        registerReceiver(receiver, filter);
        manager.addConferenceListener(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent in = getIntent();
        groupId = in.getStringExtra("groupId");
        avatar = in.getStringExtra("avatar");
        bg = in.getStringExtra("bg");
        members = in.getStringArrayListExtra("userList");
        String creater = in.getStringExtra("creater");
        String nickname = in.getStringExtra("createrNickname");
        View root = findViewById(R.id.layout_root);
        // With isPic, bg is treated as a local image path. Otherwise an empty bg gives the
        // translucent dark default, and any other value is parsed as a CSS colour.
        if (in.getBooleanExtra("isPic", false)) {
            root.setBackgroundDrawable(new BitmapDrawable(getResources(), UZUtility.getLocalImage(bg)));
        } else if (TextUtils.isEmpty(bg)) {
            root.setBackgroundColor(Color.parseColor("#cc000000"));
        } else {
            root.setBackgroundColor(UZUtility.parseCssColor(bg));
        }
        group = findViewById(R.id.surface_view_group);
        chronometer = findViewById(R.id.chronometer);
        handsfreeBtn = findViewById(R.id.btn_handsfree);
        for (int id : new int[]{R.id.btn_mute, R.id.btn_camera, R.id.btn_handsfree, R.id.btn_exit, R.id.btn_cancel, R.id.btn_add}) {
            findViewById(id).setOnClickListener(this);
        }
        // The configured hands-free flag sets both the speaker and whether the button can be
        // toggled.
        boolean handsfree = MyConfig.getInstance().getHandsfreeEnable();
        setSpeaker(handsfree);
        handsfreeBtn.setClickable(handsfree);

        // The local tile is the first child, added before any remote tile, and its surface is
        // given to the manager as the local preview.
        localView = addTile(EMClient.getInstance().getCurrentUser());
        manager.setLocalSurfaceView(localView.getSurfaceView());

        // is_creator picks the flow: a creator skips the ringing view and invites after joining;
        // an invitee waits for the add button.
        if (in.getBooleanExtra("is_creator", false)) {
            showCalling();
            // Created with an empty password; joined(true) later reads the id and password back
            // from the conference to put in the invites.
            manager.createAndJoinConference(EMConferenceManager.EMConferenceType.LargeCommunication, "", joined(true));
        } else {
            ConferenceVoiceMemberView.loadAvatar(this, findViewById(R.id.iv_creater_avatar), creater, avatar);
            ((TextView) findViewById(R.id.tv_creater_name)).setText(TextUtils.isEmpty(nickname) ? creater : nickname);
            ((GridView) findViewById(R.id.gv_members)).setAdapter(new AvatarAdapter(this, creater, avatar, members));
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EaseUI.getInstance().pushActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EaseUI.getInstance().popActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ringtone != null) ringtone.stop();
        leave();
        manager.removeConferenceListener(this);
        unregisterReceiver(receiver);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_mute) {
            // Each toggle flips the flag in param first, then opens or closes the transfer to
            // match it, and mirrors the new value on the button's activated state and on the local
            // tile.
            param.setAudioOff(!param.isAudioOff());
            if (param.isAudioOff()) manager.closeVoiceTransfer(); else manager.openVoiceTransfer();
            v.setActivated(param.isAudioOff());
            localView.updateMuteState(param.isAudioOff());
        } else if (id == R.id.btn_camera) {
            param.setVideoOff(!param.isVideoOff());
            if (param.isVideoOff()) manager.closeVideoTransfer(); else manager.openVideoTransfer();
            v.setActivated(param.isVideoOff());
            localView.updateVideoState(param.isVideoOff());
        } else if (id == R.id.btn_handsfree) {
            // Toggles from the audio manager's current speaker state rather than a field, so a
            // change made elsewhere is toggled from where it stands.
            setSpeaker(!audioManager.isSpeakerphoneOn());
        } else if (id == R.id.btn_add) {
            if (ringtone != null) ringtone.stop();
            showCalling();
            // Answering joins the conference named by the invite's confId and password;
            // joined(false) publishes but sends no invites.
            manager.joinConference(getIntent().getStringExtra("confId"), getIntent().getStringExtra("password"), joined(false));
        } else {
            // Exit, cancel and any other registered click leave the call.
            leave();
        }
    }

    private void showCalling() {
        findViewById(R.id.ll_incoming).setVisibility(View.GONE);
        findViewById(R.id.ll_ringing).setVisibility(View.GONE);
        findViewById(R.id.ll_controls).setVisibility(View.VISIBLE);
        group.setVisibility(View.VISIBLE);
    }

    private void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        // Every switch also puts audio in communication mode; onDestroy restores the normal mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        handsfreeBtn.setActivated(on);
    }

    /** Once in the conference: publish with video on, and invite the members when creating. */
    private EMValueCallBack<EMConference> joined(final boolean invite) {
        // Tile changes go through runOnUiThread, so they run on the main thread whichever thread
        // calls back.
        return new EMValueCallBack<EMConference>() {
            @Override
            public void onSuccess(EMConference value) {
                conference = value;
                // Speaker monitoring starts here and is stopped in leave().
                manager.startMonitorSpeaker(300);
                manager.publish(param, new EMValueCallBack<String>() {
                    @Override
                    public void onSuccess(final String streamId) {
                        // The stream id is recorded on the conference and mapped to the local
                        // tile, which then shows as active and drops its loading overlay.
                        conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);
                        runOnUiThread(() -> {
                            tiles.put(streamId, localView);
                            shown(localView);
                        });
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.e(TAG, "publish failed: " + error + ", " + errorMsg);
                    }
                });
                // Invites are sent right after publish is requested, not after it succeeds.
                if (invite) invite();
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "join conference failed: " + error + ", " + errorMsg);
                // A failed join ends the screen through leave(); because conference is still null,
                // the exit's error path still saves a cancelled record.
                leave();
            }
        };
    }

    private void invite() {
        try {
            JSONObject ext = new JSONObject();
            ext.put("type", "video");
            ext.put("creater", EMClient.getInstance().getCurrentUser());
            // The extension is built once and shared by every invite; each member then gets a text
            // message carrying the conference id and password as attributes.
            ext.put("userList", new JSONArray(members));
            ext.put("callbg", bg);
            ext.put("avatarInfo", avatar);
            ext.put("createrNickname", getIntent().getStringExtra("createrNickname"));
            ext.put("groupId", groupId);
            for (String member : members) {
                EMMessage message = EMMessage.createTxtSendMessage(
                        getString(R.string.msg_conference_invite) + " - " + conference.getConferenceId(), member);
                message.setAttribute("conferenceId", conference.getConferenceId());
                message.setAttribute("password", conference.getPassword());
                message.setAttribute("msg_extension", ext);
                EMClient.getInstance().chatManager().sendMessage(message);
            }
        } catch (Exception e) {
            EMLog.e(TAG, "invite failed: " + e);
        }
    }

    /** Leaves the conference and saves the call record (a cancel one when never joined); once only. */
    private void leave() {
        if (left) return;
        left = true;
        // Exit is requested even if no conference was joined, and both outcomes finish the screen.
        manager.stopMonitorSpeaker();
        manager.exitConference(new EMValueCallBack<Object>() {
            @Override
            public void onSuccess(Object value) {
                saveCallRecord();
                finish();
            }

            @Override
            public void onError(int error, String errorMsg) {
                // When the exit fails, a record is saved only if no conference was ever joined.
                if (conference == null) saveCallRecord();
                finish();
            }
        });
    }

    private void saveCallRecord() {
        // No group id means no record. The text reads cancelled unless a remote stream arrived and
        // the timer shows more than 00:00; for example, 01:23 gives the duration text followed by
        // 01:23.
        if (TextUtils.isEmpty(groupId)) return;
        String time = chronometer.getText().toString();
        String text = !calling || "00:00".equals(time) ? getString(R.string.Has_been_cancelled)
                : getString(R.string.call_duration) + time;
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setTo(groupId);
        message.addBody(new EMTextMessageBody(text));
        message.setAttribute("is_group_video_call", true);
        message.setAttribute("creater", EMClient.getInstance().getCurrentUser());
        message.setMsgId(msgid);
        message.setStatus(EMMessage.Status.SUCCESS);
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    /**
     * Each new tile resizes every tile to a square sized by the tile count: up to 3 tiles take
     * half the screen width, 4 to 8 take a third, and 9 or more take a quarter. For example, at
     * 1080 px wide, adding a fourth tile makes all of them 360 px.
     */
    private ConferenceVoiceMemberView addTile(String username) {
        ConferenceVoiceMemberView tile = new ConferenceVoiceMemberView(this);
        tile.setUser(username, avatar);
        // New tiles start with video on, so the surface shows rather than the avatar.
        tile.updateVideoState(false);
        group.addView(tile);
        int width = getResources().getDisplayMetrics().widthPixels;
        int n = group.getChildCount();
        int size = n > 8 ? width / 4 : n > 3 ? width / 3 : width / 2;
        for (int i = 0; i < n; i++) {
            group.getChildAt(i).setLayoutParams(new ViewGroup.LayoutParams(size, size));
        }
        return tile;
    }

    private void shown(ConferenceVoiceMemberView tile) {
        tile.setPubOrSub(true);
        tile.getRlLoading().setVisibility(View.GONE);
    }

    @Override
    public void onStreamAdded(final EMConferenceStream stream) {
        // Only the first remote stream starts the call timer; later streams just add tiles.
        runOnUiThread(() -> {
            if (!calling) {
                calling = true;
                chronometer.setVisibility(View.VISIBLE);
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            }
            final ConferenceVoiceMemberView tile = addTile(stream.getUsername());
            tiles.put(stream.getStreamId(), tile);
            // Applies the stream's current audio and video flags to the tile just mapped above.
            onStreamUpdate(stream);
            manager.subscribe(stream, tile.getSurfaceView(), new EMValueCallBack<String>() {
                @Override
                public void onSuccess(String value) {
                    // A subscribed tile shows as active and loses its loading overlay; if
                    // subscribing fails, the overlay stays.
                    runOnUiThread(() -> shown(tile));
                }

                @Override
                public void onError(int error, String errorMsg) {
                    EMLog.e(TAG, "subscribe failed: " + error + ", " + errorMsg);
                }
            });
        });
    }

    @Override
    public void onStreamRemoved(final EMConferenceStream stream) {
        runOnUiThread(() -> {
            // Drops the tile from both the map and the grid, and ignores an unknown id. The
            // remaining tiles keep their size, since resizing happens only on add.
            View tile = tiles.remove(stream.getStreamId());
            if (tile != null) group.removeView(tile);
        });
    }

    @Override
    public void onStreamUpdate(final EMConferenceStream stream) {
        runOnUiThread(() -> {
            // Streams without a tile, such as one not added yet, are ignored.
            ConferenceVoiceMemberView tile = tiles.get(stream.getStreamId());
            if (tile != null) {
                tile.updateVideoState(stream.isVideoOff());
                tile.updateMuteState(stream.isAudioOff());
            }
        });
    }

    /**
     * This screen does not use the remaining conference events.
     */
    @Override
    public void onMemberJoined(EMConferenceMember member) { }

    @Override
    public void onMemberExited(EMConferenceMember member) { }

    @Override
    public void onPassiveLeave(int error, String message) { }

    @Override
    public void onConferenceState(ConferenceState state) { }

    @Override
    public void onStreamStatistics(EMStreamStatistics statistics) { }

    @Override
    public void onStreamSetup(String streamId) { }

    @Override
    public void onSpeakers(List<String> speakers) { }

    @Override
    public void onReceiveInvite(String confId, String password, String extension) { }

    @Override
    public void onRoleChanged(EMConferenceManager.EMConferenceRole role) { }
}
