package com.hyphenate.chat;

import android.content.Intent;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messaging SDK's one-to-one call part (a media server and a device: plain
 * stand-in). No media flows; a call waits for its callee to log in in this process, then rings there,
 * and both sides' listeners hear its states.
 */
public class EMCallManager {
    private final List<EMCallStateChangeListener> listeners = new ArrayList<EMCallStateChangeListener>();
    private final Map<String, EMCallSession> waiting = new HashMap<String, EMCallSession>();
    private EMCallSession session;

    public String getIncomingCallBroadcastAction() {
        return "com.hyphenate.action.incomingcall";
    }

    public EMCallSession getCurrentCallSession() {
        return session;
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) { listeners.add(listener); }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) { listeners.remove(listener); }

    public void makeVoiceCall(String to, String ext) { call(to, ext, "voice"); }

    public void makeVideoCall(String to, String ext) { call(to, ext, "video"); }

    private void call(String to, String ext, String type) {
        session = new EMCallSession(EMClient.getInstance().getCurrentUser(), to, type, ext);
        waiting.put(to, session);
        tell(CallState.CONNECTING, CallError.ERROR_NONE);
    }

    /** Called by EMClient after a user logs in: hands that user what waited for them. */
    void onLogin(String username) {
        EMCallSession s = waiting.remove(username);
        if (s == null) return;
        session = s;
        tell(CallState.CONNECTED, CallError.ERROR_NONE);
        EMClient.getInstance().getContext().sendBroadcast(new Intent(getIncomingCallBroadcastAction())
                .putExtra("from", s.getCaller()).putExtra("type", s.type));
    }

    public void answerCall() { tell(CallState.ACCEPTED, CallError.ERROR_NONE); }

    public void rejectCall() { end(CallError.REJECTED); }

    public void endCall() { end(CallError.ERROR_NONE); }

    private void end(CallError error) {
        waiting.values().remove(session);
        tell(CallState.DISCONNECTED, error);
        session = null;
    }

    public void pauseVoiceTransfer() { tell(CallState.VOICE_PAUSE, CallError.ERROR_NONE); }

    public void resumeVoiceTransfer() { tell(CallState.VOICE_RESUME, CallError.ERROR_NONE); }

    public void pauseVideoTransfer() { tell(CallState.VIDEO_PAUSE, CallError.ERROR_NONE); }

    public void resumeVideoTransfer() { tell(CallState.VIDEO_RESUME, CallError.ERROR_NONE); }

    private void tell(CallState state, CallError error) {
        if (session == null) return;
        for (EMCallStateChangeListener l : new ArrayList<EMCallStateChangeListener>(listeners)) l.onCallStateChanged(state, error);
    }
}
