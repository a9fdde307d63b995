package com.hyphenate;

/** Stand-in for the messaging SDK: connection to the server. */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
