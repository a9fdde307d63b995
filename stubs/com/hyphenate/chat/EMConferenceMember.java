package com.hyphenate.chat;

/** Stand-in for the messaging SDK: one member of a conference. */
public class EMConferenceMember {
    public String memberName;

    public EMConferenceMember(String memberName) {
        this.memberName = memberName;
    }
}
