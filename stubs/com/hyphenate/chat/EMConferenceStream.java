package com.hyphenate.chat;

/** Stand-in for the messaging SDK: one published stream of a conference. */
public class EMConferenceStream {
    public enum StreamType { NORMAL, DESKTOP }

    private String streamId;
    private String streamName;
    private String memberName;
    private String username;
    private String extension;
    private boolean videoOff;
    private boolean audioOff;
    private StreamType streamType = StreamType.NORMAL;

    public String getStreamId() { return streamId; }
    public void setStreamId(String streamId) { this.streamId = streamId; }
    public String getStreamName() { return streamName; }
    public void setStreamName(String streamName) { this.streamName = streamName; }
    public String getMemberName() { return memberName; }
    public void setMemberName(String memberName) { this.memberName = memberName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public boolean isVideoOff() { return videoOff; }
    public void setVideoOff(boolean videoOff) { this.videoOff = videoOff; }
    public boolean isAudioOff() { return audioOff; }
    public void setAudioOff(boolean audioOff) { this.audioOff = audioOff; }
    public StreamType getStreamType() { return streamType; }
    public void setStreamType(StreamType streamType) { this.streamType = streamType; }
}
