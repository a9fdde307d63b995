package com.hyphenate.chat;

/** Stand-in for the messaging SDK: what a message carries. */
public abstract class EMMessageBody implements Cloneable {
    EMMessageBody copy() {
        try {
            return (EMMessageBody) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
