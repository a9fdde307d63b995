package com.hyphenate.chat;

import java.io.File;

/** Stand-in for the messaging SDK: a video with its thumbnail. */
public class EMVideoMessageBody extends EMFileMessageBody {
    private final int duration;
    private final long fileLength;

    public EMVideoMessageBody(String videoPath, String thumbPath, int duration) {
        super(videoPath);
        this.duration = duration;
        fileLength = new File(videoPath).length();
        thumbLocal = thumbPath;
    }

    public int getDuration() { return duration; }
    public long getVideoFileLength() { return fileLength; }
    public String getLocalThumb() { return thumbLocal; }
    public String getThumbnailUrl() { return thumbRemote; }
    public String getThumbnailSecret() { return thumbSecret; }
    public EMDownloadStatus thumbnailDownloadStatus() { return thumbStatus; }
}
