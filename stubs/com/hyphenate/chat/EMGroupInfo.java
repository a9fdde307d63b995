package com.hyphenate.chat;

/** Stand-in for the messaging SDK: a public group as the public list shows it. */
public class EMGroupInfo {
    private final String groupId;
    private final String groupName;

    EMGroupInfo(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
}
