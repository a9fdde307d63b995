package com.dorrobex.vuieasechat.domain;

/** What chatInvite hands VideoCallDialog: the caller, whether the call is incoming, the background. */
public class IntentData {
    /**
     * Plain holder with no checks. comingCall can be set but not read back.
     */
    private String username;
    private boolean comingCall;
    private String bg;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public void setComingCall(boolean comingCall) { this.comingCall = comingCall; }
    public String getBg() { return bg; }
    public void setBg(String bg) { this.bg = bg; }
}
