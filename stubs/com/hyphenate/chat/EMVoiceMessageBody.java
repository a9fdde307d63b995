package com.hyphenate.chat;

/** Stand-in for the messaging SDK: a voice recording. */
public class EMVoiceMessageBody extends EMFileMessageBody {
    private final int length;

    public EMVoiceMessageBody(String localPath, int length) {
        super(localPath);
        this.length = length;
    }

    public int getLength() { return length; }
}
