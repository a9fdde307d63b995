/*
 * Runs a one-to-one voice or video call screen, choosing which by whether the instance is a
 * VideoCallActivity. A caller places the call with an extension describing itself and arms a
 * no-answer timeout; a callee shows the incoming view and rings. State changes for this peer drive
 * the screen, and broadcasts can hang up, switch hands-free, or pause and resume transfer. Every
 * ending goes through end(), which stops the timer and ring, saves a call record message,
 * broadcasts the outcome and finishes. Afterwards the ended flag turns later broadcasts, hang-ups
 * and state handling into no-ops, though state changes are still reported to the module.
 */
package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMCallSession;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.UUID;

import org.json.JSONObject;

/** The one-to-one call screen that VoiceCallActivity and VideoCallActivity share. */
public class CallActivity extends BaseActivity implements EMCallStateChangeListener, View.OnClickListener {
    /** The end reason: the end broadcast's state is its ordinal. */
    enum CallingState { CANCELLED, REFUSED, NORMAL, BEREFUSED, UNANSWERED, NO_RESPONSE }

    /** With netDisConnectedAutoExit, a dropped connection ends the open call. */
    private static final EMConnectionListener NET = new EMConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(int error) {
            // Acts only when auto-exit is configured and the top pushed screen is a call screen;
            // hangup then runs on that screen's UI thread.
            Activity top = EaseUI.getInstance().getTopActivity();
            if (MyConfig.getInstance().getNetDisConnectedAutoExit() && top instanceof CallActivity)
                top.runOnUiThread(((CallActivity) top)::hangup);
        }
    };
    private final EMCallManager cm = EMClient.getInstance().callManager();
    private final Handler handler = new Handler();
    /**
     * Fires after the configured hang-up time when a placed call has not been accepted. It records
     * NO_RESPONSE, then ends the call in the manager.
     */
    private final Runnable timeout = () -> {
        end(CallingState.NO_RESPONSE);
        cm.endCall();
    };
    /**
     * accepted is set by the ACCEPTED state and ended is set by end(); once ended is set, the
     * receiver, hangup() and state handling return early.
     */
    private boolean video, isComingCall, accepted, ended, muted, isHandsfreeState;
    private String username;
    private Ringtone ringtone;
    private AudioManager audioManager;
    private Chronometer chronometer;
    private TextView stateText;
    private ImageView muteSwitch, speakerSwitch;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ended) return;
            String action = intent.getAction();
            // Actions are told apart by suffix: chatCall hangs up, handsfree switches the speaker,
            // and chatPause or chatResume mutes or unmutes and, in a video call, also pauses or
            // resumes video.
            if (action.endsWith("chatCall")) {
                hangup();
            } else if (action.endsWith("handsfree")) {
                boolean enable = intent.getBooleanExtra("enable", true);
                speakerSwitch.setClickable(enable);
                // When hands-free is disabled, the icon shows the speaker state held before
                // setSpeaker below clears it.
                speakerSwitch.setImageResource(enable ? R.drawable.mo_em_handsfree_press
                        : isHandsfreeState ? R.drawable.em_voice_handsoff_on_enable : R.drawable.em_voice_handsoff_off_enable);
                setSpeaker(enable);
            } else {
                boolean pause = action.endsWith("chatPause");
                setMuted(pause);
                if (video && pause) cm.pauseVideoTransfer();
                else if (video) cm.resumeVideoTransfer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass alone decides voice or video for the layout, call type, records and
        // broadcasts.
        video = this instanceof VideoCallActivity;
        setContentView(video ? R.layout.activity_video_call : R.layout.activity_voice_call);
        // Pushed here rather than in onStart, so the network listener can find this screen on top;
        // it is popped in onDestroy.
        EaseUI.getInstance().pushActivity(this);
        setCalling(true);
        Intent in = getIntent();
        username = in.getStringExtra("username");
        isComingCall = in.getBooleanExtra("isComingCall", false);
        // Extras for the incoming side carry an _in suffix, for example bg_in instead of bg. The
        // name shown is the caller's nickname when incoming, else the invitee's, falling back to
        // username.
        String in_ = isComingCall ? "_in" : "";
        String name = in.getStringExtra(isComingCall ? "createrNickname" : "invitee");
        ((TextView) findViewById(R.id.tv_nick)).setText(TextUtils.isEmpty(name) ? username : name);
        boolean isPic = in.getBooleanExtra("isPic" + in_, false);
        String bg = in.getStringExtra("bg" + in_);
        setBackground(findViewById(android.R.id.content), isPic, bg);
        String avatar = in.getStringExtra("avatar" + in_);
        JSONObject avatarJson = new JSONObject();
        try {
            // An absent or malformed avatar extra leaves an empty object, so the default avatar is
            // shown.
            avatarJson = new JSONObject(avatar);
        } catch (Exception e) {
        }
        String remote = avatarJson.optString("remote");
        ImageView avatarView = findViewById(R.id.iv_avatar);
        if (TextUtils.isEmpty(remote)) Glide.with(this).load(R.drawable.ease_default_avatar).into(avatarView);
        else Glide.with(this).load(remote).into(avatarView);

        chronometer = findViewById(R.id.chronometer);
        stateText = findViewById(R.id.tv_call_state);
        muteSwitch = findViewById(R.id.iv_mute);
        speakerSwitch = findViewById(R.id.iv_handsfree);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        for (int id : new int[]{R.id.iv_mute, R.id.iv_handsfree, R.id.btn_hangup_call, R.id.btn_refuse_call, R.id.btn_answer_call})
            findViewById(id).setOnClickListener(this);
        // Without hands-free, the speaker switch is locked off, and the audio mode stays unchanged
        // until a later setSpeaker.
        if (MyConfig.getInstance().getHandsfreeEnable()) {
            setSpeaker(true);
        } else {
            speakerSwitch.setClickable(false);
            speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_off_enable);
        }
        IntentFilter filter = new IntentFilter("com.dorrobex.easeChat.chatCall");
        filter.addAction("com.dorrobex.easeChat.handsfree");
        filter.addAction("com.dorrobex.easeChat.chatPause");
        filter.addAction("com.dorrobex.easeChat.chatResume");
        registerReceiver(receiver, filter);
        EMClient.getInstance().addConnectionListener(NET);
        cm.addCallStateChangeListener(this);
        // A callee waits for answer or refusal; the in-call controls stay hidden until ACCEPTED.
        if (isComingCall) {
            findViewById(R.id.ll_in_call).setVisibility(View.GONE);
            showState("incoming", video ? R.string.call_incoming_video : R.string.call_incoming_voice);
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
        } else {
            findViewById(R.id.ll_coming_call).setVisibility(View.GONE);
            try {
                JSONObject ext = new JSONObject();
                ext.put("createrNickname", in.getStringExtra("createrNickname"));
                // The extension describes the call from the callee's side, so the local and remote
                // avatars are swapped: this side's remote becomes the callee's local, and this
                // side's local becomes the callee's remote.
                ext.put("avatar", new JSONObject().put("local", remote).put("remote", avatarJson.optString("local")).toString());
                ext.put("bg", bg);
                ext.put("isPic", isPic);
                if (video) cm.makeVideoCall(username, ext.toString());
                else cm.makeVoiceCall(username, ext.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The configured hang-up time is in seconds; for example, 30 arms the timeout for
            // 30000 ms. ACCEPTED or end() removes it.
            handler.postDelayed(timeout, MyConfig.getInstance().getHangupTime() * 1000L);
        }
    }

    /** Shows bg (a picture when isPic, else a colour), else Configs.bg, else a dark default. */
    public static void setBackground(View view, boolean isPic, String bg) {
        // An empty bg falls back to Configs.bg as a colour, even when isPic was true; if that is
        // empty too, the dark default is used.
        if (TextUtils.isEmpty(bg)) {
            bg = Configs.bg;
            isPic = false;
        }
        if (isPic) view.setBackground(new BitmapDrawable(view.getResources(), UZUtility.getLocalImage(bg)));
        else view.setBackgroundColor(TextUtils.isEmpty(bg) ? 0xcc000000 : UZUtility.parseCssColor(bg));
    }

    private void setCalling(boolean calling) {
        // These static flags mark a voice or video call as open for the rest of the module;
        // onDestroy clears them.
        if (video) Configs.isVideoCalling = calling;
        else Configs.isVoiceCalling = calling;
    }

    private void showState(String key, int text) {
        JSONObject hint = MyConfig.getInstance().getCallHint();
        // A configured hint under the key overrides the built-in string; for example, a hint with
        // "connecting" replaces the connecting text.
        stateText.setText(hint != null && hint.has(key) ? hint.optString(key) : getString(text));
    }

    @Override
    public void onCallStateChanged(CallState callState, CallError error) {
        EMCallSession s = cm.getCurrentCallSession();
        // Events for a session with another peer are ignored. The peer is the caller when incoming
        // and the callee when placing.
        if (username == null || !username.equals(isComingCall ? s.getCaller() : s.getCallee())) return;
        UZModuleContext module = MyConfig.getInstance().getCallStateModule();
        if (module != null) {
            try {
                // The lowercase state name is reported before the ended check, so it is still sent
                // after the screen has ended.
                module.success(new JSONObject().put("state", callState.name().toLowerCase()), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ended) return;
        if (callState == CallState.CONNECTING) {
            showState("connecting", R.string.call_connecting);
        } else if (callState == CallState.CONNECTED) {
            showState("connected", R.string.call_connected);
        } else if (callState == CallState.ACCEPTED) {
            accepted = true;
            handler.removeCallbacks(timeout);
            stopRing();
            findViewById(R.id.ll_coming_call).setVisibility(View.GONE);
            findViewById(R.id.ll_in_call).setVisibility(View.VISIBLE);
            if (video) findViewById(R.id.opposite_surface).setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.VISIBLE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            showState("accepted", R.string.call_accepted);
        } else if (callState == CallState.DISCONNECTED) {
            // Disconnect reasons are checked in order: a rejection by the peer first, then a
            // normal end if accepted, else unanswered for a callee and cancelled for a caller.
            end(error == CallError.REJECTED ? CallingState.BEREFUSED : accepted ? CallingState.NORMAL
                    : isComingCall ? CallingState.UNANSWERED : CallingState.CANCELLED);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_mute) {
            setMuted(!muted);
        } else if (id == R.id.iv_handsfree) {
            // The icon is chosen from the state before it is toggled.
            speakerSwitch.setImageResource(isHandsfreeState ? R.drawable.em_handsfree_off : R.drawable.mo_em_handsfree_press);
            setSpeaker(!isHandsfreeState);
        } else if (id == R.id.btn_answer_call) {
            stopRing();
            // Answering only stops the ring; the in-call views appear when the manager reports
            // ACCEPTED.
            cm.answerCall();
        } else {
            hangup();
        }
    }

    private void setSpeaker(boolean on) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
        isHandsfreeState = on;
    }

    private void setMuted(boolean mute) {
        muted = mute;
        muteSwitch.setImageResource(mute ? R.drawable.em_mute_on : R.drawable.em_mute_off);
        muteSwitch.setActivated(mute);
        if (mute) cm.pauseVoiceTransfer();
        else cm.resumeVoiceTransfer();
    }

    /** Hangs up, or rejects an incoming call still ringing. */
    private void hangup() {
        if (ended) return;
        // A callee that has not accepted rejects; otherwise it is a normal end if accepted, else a
        // cancel. The record is written before the manager is told.
        boolean reject = isComingCall && !accepted;
        end(reject ? CallingState.REFUSED : accepted ? CallingState.NORMAL : CallingState.CANCELLED);
        if (reject) cm.rejectCall();
        else cm.endCall();
    }

    private void stopRing() {
        if (ringtone != null) ringtone.stop();
    }

    private void end(CallingState state) {
        ended = true;
        handler.removeCallbacks(timeout);
        stopRing();
        chronometer.stop();
        // Duration in whole seconds since ACCEPTED reset the chronometer base, or 0 when never
        // accepted; for example, 95.4 s gives 95.
        int time = accepted ? (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000) : 0;
        saveCallRecord(state, time);
        // The broadcast state is the CallingState ordinal, so BEREFUSED is sent as 3; callType is
        // 1 for video and 0 for voice.
        sendBroadcast(new Intent(UzUIEaseChat.UIEASECHAT_ACTION).putExtra("state", state.ordinal()).putExtra("time", time)
                .putExtra("callType", video ? 1 : 0).putExtra("localName", EMClient.getInstance().getCurrentUser())
                .putExtra("isCaller", !isComingCall).putExtra("remoteName", username).putExtra("conversationId", username));
        finish();
    }

    private void saveCallRecord(CallingState state, int time) {
        int text;
        switch (state) {
            case NORMAL:
                text = R.string.call_duration;
                break;
            case REFUSED:
                text = R.string.Refused;
                break;
            case BEREFUSED:
                text = R.string.The_other_party_has_refused_to;
                break;
            case UNANSWERED:
                text = R.string.did_not_answer;
                break;
            case NO_RESPONSE:
                text = R.string.The_other_party_did_not_answer;
                break;
            default:
                text = R.string.Has_been_cancelled;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setTo(username);
        // Only the NORMAL text gets the duration appended, formatted by formatElapsedTime; for
        // example, 95 gives 01:35.
        message.addBody(new EMTextMessageBody(getString(text) + (text == R.string.call_duration ? DateUtils.formatElapsedTime(time) : "")));
        message.setAttribute(video ? "is_video_call" : "is_voice_call", true);
        // Each record gets a fresh random message id.
        message.setMsgId(UUID.randomUUID().toString());
        message.setStatus(EMMessage.Status.SUCCESS);
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    /**
     * Back is swallowed, so the call ends only through its buttons, broadcasts, the timeout or
     * call events.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRing();
        handler.removeCallbacks(timeout);
        cm.removeCallStateChangeListener(this);
        unregisterReceiver(receiver);
        // Restores normal audio and clears the calling flag whichever way the screen closed.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        setCalling(false);
        EaseUI.getInstance().popActivity(this);
    }
}
