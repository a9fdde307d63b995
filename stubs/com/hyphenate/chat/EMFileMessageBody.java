package com.hyphenate.chat;

import java.io.File;

/**
 * Stand-in for the messaging SDK: a file sent as a message. The server keeps the sender's file
 * under the remote url; a download copies it into the receiver's files folder.
 */
public class EMFileMessageBody extends EMMessageBody {
    public enum EMDownloadStatus { DOWNLOADING, SUCCESSED, FAILED, PENDING }

    String displayName;
    String localUrl;
    String remoteUrl;
    String secret;
    EMDownloadStatus status = EMDownloadStatus.SUCCESSED;
    String thumbLocal;
    String thumbRemote;
    String thumbSecret;
    EMDownloadStatus thumbStatus = EMDownloadStatus.SUCCESSED;

    public EMFileMessageBody(String localPath) {
        localUrl = localPath;
        displayName = new File(localPath).getName();
    }

    public String displayName() { return displayName; }
    public String getLocalUrl() { return localUrl; }
    public String getRemoteUrl() { return remoteUrl; }
    public String getSecret() { return secret; }
    public EMDownloadStatus downloadStatus() { return status; }
}
