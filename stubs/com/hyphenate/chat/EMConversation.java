package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the messaging SDK: one conversation of the logged-in user, kept in memory. */
public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    private final String id;
    private final EMConversationType type;
    final List<EMMessage> messages = new ArrayList<EMMessage>();
    private String extField = "";

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() { return id; }
    public EMConversationType getType() { return type; }
    public String getExtField() { return extField; }
    public void setExtField(String ext) { extField = ext; }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) if (m.unread) n++;
        return n;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized List<EMMessage> getAllMessages() { return new ArrayList<EMMessage>(messages); }

    /** Up to pageSize messages before startMsgId (before the end when it is empty), oldest first. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        // Pages the in-memory message list through EMServer.page, whereas the public SDK reads
        // older messages from its local database.
        return EMServer.page(messages, startMsgId, pageSize);
    }

    public synchronized EMMessage getMessage(String msgId, boolean markAsRead) {
        for (EMMessage m : messages) {
            if (m.getMsgId().equals(msgId)) {
                if (markAsRead) m.unread = false;
                return m;
            }
        }
        return null;
    }

    public void markMessageAsRead(String msgId) { getMessage(msgId, true); }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage m : messages) m.unread = false;
    }

    public synchronized void removeMessage(String msgId) { messages.remove(getMessage(msgId, false)); }
}
