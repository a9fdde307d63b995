package com.hyphenate.chat;

/** Stand-in for the messaging SDK's call part (a media server and a device: plain stand-in): one call between two users. */
public class EMCallSession {
    private final String caller;
    private final String callee;
    final String type;
    private final String ext;

    EMCallSession(String caller, String callee, String type, String ext) {
        this.caller = caller;
        this.callee = callee;
        this.type = type;
        this.ext = ext;
    }

    public String getCaller() { return caller; }

    public String getCallee() { return callee; }

    public String getExt() { return ext; }
}
