package com.hyphenate;

/** Stand-in for the messaging SDK: the outcome of an operation that yields a value. */
public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
