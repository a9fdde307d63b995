package com.hyphenate.chat.adapter.message;

/** Stand-in for the messaging SDK's core message: its chat types. */
public class EMAMessage {
    public enum EMAChatType { SINGLE, GROUP, CHATROOM }
}
