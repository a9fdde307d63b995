package com.hyphenate.chat;

/** Stand-in for the messaging SDK: a conference as its member sees it. */
public class EMConference {
    private final String conferenceId;
    private final String password;
    private String pubStreamId;
    private String desktopStreamId;

    public EMConference(String conferenceId, String password) {
        this.conferenceId = conferenceId;
        this.password = password;
    }

    public String getConferenceId() { return conferenceId; }
    public String getPassword() { return password; }

    public void setPubStreamId(String streamId, EMConferenceStream.StreamType type) {
        if (type == EMConferenceStream.StreamType.DESKTOP) {
            desktopStreamId = streamId;
        } else {
            pubStreamId = streamId;
        }
    }

    public String getPubStreamId(EMConferenceStream.StreamType type) {
        return type == EMConferenceStream.StreamType.DESKTOP ? desktopStreamId : pubStreamId;
    }
}
