package com.hyphenate.chat;

/** Stand-in for the messaging SDK: what a publisher asks for its stream. */
public class EMStreamParam {
    private EMConferenceStream.StreamType streamType = EMConferenceStream.StreamType.NORMAL;
    private boolean videoOff;
    private boolean audioOff;

    public void setStreamType(EMConferenceStream.StreamType streamType) { this.streamType = streamType; }
    public EMConferenceStream.StreamType getStreamType() { return streamType; }
    public void setVideoOff(boolean videoOff) { this.videoOff = videoOff; }
    public boolean isVideoOff() { return videoOff; }
    public void setAudioOff(boolean audioOff) { this.audioOff = audioOff; }
    public boolean isAudioOff() { return audioOff; }
}
