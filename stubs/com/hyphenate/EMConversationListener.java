package com.hyphenate;

/** Stand-in for the messaging SDK: the conversation list changed. */
public interface EMConversationListener {
    void onCoversationUpdate();
}
