/*
 * Plain fields behind getters and setters, with no checks and no locking; whatever one caller
 * writes is what the screens read later. Defaults are a 40 by 40 back button, a 50 second ring
 * limit and hands-free on. Every hide flag starts false, and every picture string and JSON object
 * starts null until set.
 */
package com.hyphenate.easeui;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * Settings that configureChat, setHandsFreeEnable and addCallStateListener leave for the screens:
 * the back button's size, the panel pictures and flags, the message ext attributes and the call
 * settings. One instance for the process.
 */
public class MyConfig {
    /**
     * Eagerly created, so getInstance never returns null and every caller shares these values.
     */
    private static final MyConfig instance = new MyConfig();

    /**
     * Both back button dimensions default to 40 and are stored as given, with no range check.
     */
    private int backWide = 40;
    private int backHigh = 40;
    /**
     * The panel picture settings start null, so screens reading them must handle the unset case.
     */
    private String taking;
    private String image;
    private String location;
    private String voice;
    private String video;
    /**
     * The hide flags default to false, which leaves each panel shown until configured otherwise.
     */
    private boolean hideImage;
    private boolean hideTaking;
    private boolean hideEmoticon;
    /**
     * Stays null until set; getMessageExtJSON hands back this same object, not a copy.
     */
    private JSONObject messageExtJSON;
    /**
     * Tests reset this to 50 after each run, matching the default here.
     */
    private int hangupTime = 50;
    private boolean netDisConnectedAutoExit;
    private JSONObject callHint;
    /**
     * A module context kept past the call that set it; tests reset it to null so a later test does
     * not answer through an old context.
     */
    private UZModuleContext callStateModule;
    /**
     * Hands-free starts enabled, so the value is true until setHandsfreeEnable(false) is called.
     */
    private boolean handsfreeEnable = true;

    public static MyConfig getInstance() {
        return instance;
    }

    public int getBackWide() { return backWide; }
    public void setBackWide(int backWide) { this.backWide = backWide; }
    public int getBackHigh() { return backHigh; }
    public void setBackHigh(int backHigh) { this.backHigh = backHigh; }
    public String getTaking() { return taking; }
    public void setTaking(String taking) { this.taking = taking; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getVoice() { return voice; }
    public void setVoice(String voice) { this.voice = voice; }
    public String getVideo() { return video; }
    public void setVideo(String video) { this.video = video; }
    public boolean getHideImage() { return hideImage; }
    public void setHideImage(boolean hideImage) { this.hideImage = hideImage; }
    public boolean getHideTaking() { return hideTaking; }
    public void setHideTaking(boolean hideTaking) { this.hideTaking = hideTaking; }
    public boolean getHideEmoticon() { return hideEmoticon; }
    public void setHideEmoticon(boolean hideEmoticon) { this.hideEmoticon = hideEmoticon; }
    public JSONObject getMessageExtJSON() { return messageExtJSON; }
    public void setMessageExtJSON(JSONObject messageExtJSON) { this.messageExtJSON = messageExtJSON; }
    /** Seconds an outgoing call rings before it hangs up by itself. */
    public int getHangupTime() { return hangupTime; }
    public void setHangupTime(int hangupTime) { this.hangupTime = hangupTime; }
    public boolean getNetDisConnectedAutoExit() { return netDisConnectedAutoExit; }
    public void setNetDisConnectedAutoExit(boolean netDisConnectedAutoExit) { this.netDisConnectedAutoExit = netDisConnectedAutoExit; }
    public JSONObject getCallHint() { return callHint; }
    public void setCallHint(JSONObject callHint) { this.callHint = callHint; }
    public UZModuleContext getCallStateModule() { return callStateModule; }
    public void setCallStateModule(UZModuleContext callStateModule) { this.callStateModule = callStateModule; }
    public boolean getHandsfreeEnable() { return handsfreeEnable; }
    public void setHandsfreeEnable(boolean handsfreeEnable) { this.handsfreeEnable = handsfreeEnable; }
}
