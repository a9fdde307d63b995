package com.hyphenate;

/** Stand-in for the messaging SDK: the outcome of an operation. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
