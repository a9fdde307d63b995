package com.hyphenate.chat;

import android.graphics.BitmapFactory;

/** Stand-in for the messaging SDK: an image; its thumbnail is made from the image. */
public class EMImageMessageBody extends EMFileMessageBody {
    private int width;
    private int height;

    public EMImageMessageBody(String localPath) {
        super(localPath);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, o);
        width = Math.max(o.outWidth, 0);
        height = Math.max(o.outHeight, 0);
        thumbLocal = localPath;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public EMDownloadStatus thumbnailDownloadStatus() { return thumbStatus; }
    public String thumbnailLocalPath() { return thumbLocal; }
    public String getThumbnailUrl() { return thumbRemote; }
    public String getThumbnailSecret() { return thumbSecret; }
}
