package com.hyphenate.chat;

/** Stand-in for the messaging SDK's call part (a media server and a device: plain stand-in): hears a call's states. */
public interface EMCallStateChangeListener {
    enum CallState { CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED, VOICE_PAUSE, VOICE_RESUME, VIDEO_PAUSE, VIDEO_RESUME }

    enum CallError { ERROR_NONE, REJECTED }

    void onCallStateChanged(CallState callState, CallError error);
}
