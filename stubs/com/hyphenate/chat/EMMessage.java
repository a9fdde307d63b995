package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the messaging SDK: one message, as its sender or one receiver holds it. */
public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    private final Type type;
    private String msgId = String.valueOf(SEQ.incrementAndGet());
    private ChatType chatType = ChatType.Chat;
    private Direct direct = Direct.SEND;
    private Status status = Status.CREATE;
    private String from = EMClient.getInstance().getCurrentUser();
    private String to;
    private long msgTime = System.currentTimeMillis();
    private long localTime = msgTime;
    private EMMessageBody body;
    private Map<String, Object> attributes = new HashMap<String, Object>();
    boolean unread;
    boolean acked;
    boolean delivered;
    EMCallBack callback;

    EMMessage(Type type) { this.type = type; }

    public static EMMessage createSendMessage(Type type) { return new EMMessage(type); }

    private static EMMessage create(Type type, EMMessageBody body, String to) {
        EMMessage m = new EMMessage(type);
        m.body = body;
        m.to = to;
        return m;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        return create(Type.TXT, new EMTextMessageBody(text), to);
    }

    /**
     * sendOriginal is ignored in this stub, so every image goes out the same way; the SDK's
     * version records it on the image body to choose between sending the original and a compressed
     * image.
     */
    public static EMMessage createImageSendMessage(String path, boolean sendOriginal, String to) {
        return create(Type.IMAGE, new EMImageMessageBody(path), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return create(Type.LOCATION, new EMLocationMessageBody(address, latitude, longitude), to);
    }

    public static EMMessage createVoiceSendMessage(String path, int length, String to) {
        return create(Type.VOICE, new EMVoiceMessageBody(path, length), to);
    }

    public static EMMessage createVideoSendMessage(String path, String thumbPath, int length, String to) {
        return create(Type.VIDEO, new EMVideoMessageBody(path, thumbPath, length), to);
    }

    public static EMMessage createFileSendMessage(String path, String to) {
        return create(Type.FILE, new EMFileMessageBody(path), to);
    }

    /** The copy a receiver gets (send false) or the sender's own (send true), as the server hands it out. */
    EMMessage copy(boolean send) {
        EMMessage m = new EMMessage(type);
        m.msgId = msgId;
        m.chatType = chatType;
        m.direct = send ? Direct.SEND : Direct.RECEIVE;
        m.status = Status.SUCCESS;
        m.from = from;
        m.to = to;
        m.msgTime = msgTime;
        m.body = body == null ? null : body.copy();
        m.attributes = new HashMap<String, Object>(attributes);
        m.unread = !send;
        if (!send && m.body instanceof EMFileMessageBody) {
            EMFileMessageBody b = (EMFileMessageBody) m.body;
            b.localUrl = "";
            b.thumbLocal = "";
            b.status = b.thumbStatus = EMFileMessageBody.EMDownloadStatus.PENDING;
        }
        return m;
    }

    public void addBody(EMMessageBody body) { this.body = body; }
    public EMMessageBody getBody() { return body; }
    public Type getType() { return type; }
    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }
    public ChatType getChatType() { return chatType; }
    public void setChatType(ChatType chatType) { this.chatType = chatType; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public Direct direct() { return direct; }
    public Status status() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public long getMsgTime() { return msgTime; }
    public long localTime() { return localTime; }
    public boolean isAcked() { return acked; }
    public boolean isDelivered() { return delivered; }
    public boolean isUnread() { return unread; }
    public void setMessageStatusCallback(EMCallBack callback) { this.callback = callback; }

    /** A message one sends or saves belongs to the conversation with its receiver; a received one to its sender's (or its group's). */
    public String conversationId() {
        return direct == Direct.RECEIVE && chatType == ChatType.Chat ? from : to;
    }

    public Map<String, Object> ext() { return attributes; }
    public void setAttribute(String key, boolean value) { attributes.put(key, value); }
    public void setAttribute(String key, int value) { attributes.put(key, value); }
    public void setAttribute(String key, long value) { attributes.put(key, value); }
    public void setAttribute(String key, String value) { attributes.put(key, value); }
    public void setAttribute(String key, JSONObject value) { attributes.put(key, value); }
    public void setAttribute(String key, JSONArray value) { attributes.put(key, value); }

    public String getStringAttribute(String key, String defaultValue) {
        Object v = attributes.get(key);
        return v == null ? defaultValue : v.toString();
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object v = attributes.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }
}
