package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMConversationListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the messaging SDK's chat part: the logged-in user's conversations (EMServer keeps
 * them per user). A sent message completes on the main thread's queue, as the network would let
 * it, so a status callback set just after sendMessage is still heard.
 */
public class EMChatManager {
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();
    private final List<EMConversationListener> convListeners = new CopyOnWriteArrayList<EMConversationListener>();

    public void addMessageListener(EMMessageListener l) { listeners.add(l); }
    public void removeMessageListener(EMMessageListener l) { listeners.remove(l); }
    public void addConversationListener(EMConversationListener l) { convListeners.add(l); }

    /** Conversations stay in memory, so there is nothing to load. */
    public void loadAllConversations() { }

    private Map<String, EMConversation> store() {
        String u = EMClient.getInstance().getCurrentUser();
        return u == null ? new HashMap<String, EMConversation>() : EMServer.store(u);
    }

    public Map<String, EMConversation> getAllConversations() { return new HashMap<String, EMConversation>(store()); }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        return getConversation(id, type, false);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean create) {
        Map<String, EMConversation> s = store();
        EMConversation c;
        synchronized (EMServer.class) {
            c = s.get(id);
            if (c != null || !create || id == null) return c;
            s.put(id, c = new EMConversation(id, type));
        }
        for (EMConversationListener l : convListeners) l.onCoversationUpdate();
        return c;
    }

    /**
     * deleteMessages is ignored here, whereas the SDK also deletes the conversation's stored
     * messages when it is true.
     */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        if (store().remove(id) == null) return false;
        for (EMConversationListener l : convListeners) l.onCoversationUpdate();
        return true;
    }

    public EMMessage getMessage(String msgId) {
        for (EMConversation c : store().values()) {
            EMMessage m = c.getMessage(msgId, false);
            if (m != null) return m;
        }
        return null;
    }

    private void add(EMMessage m) {
        EMConversation c = getConversation(m.conversationId(),
                EMConversation.EMConversationType.values()[m.getChatType().ordinal()], true);
        if (c == null) return;
        synchronized (c) {
            c.messages.add(m);
        }
    }

    /** Stores a message of the logged-in user without sending it. */
    public void saveMessage(EMMessage m) { add(m); }

    public void sendMessage(final EMMessage m) {
        m.setStatus(EMMessage.Status.INPROGRESS);
        if (m.getType() != EMMessage.Type.CMD) add(m);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                send(m);
            }
        });
    }

    private void send(final EMMessage m) {
        List<String> to;
        try {
            to = EMServer.receivers(m);
        } catch (HyphenateException e) {
            m.setStatus(EMMessage.Status.FAIL);
            changed(m, m.status());
            if (m.callback != null) m.callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        if (m.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody b = (EMFileMessageBody) m.getBody();
            b.remoteUrl = "em://files/" + m.getMsgId() + "/" + b.displayName;
            b.secret = EMServer.newId();
            EMServer.files.put(b.remoteUrl, b.localUrl);
            if (b.thumbLocal != null) {
                b.thumbRemote = b.remoteUrl + "/thumb";
                b.thumbSecret = b.secret;
                EMServer.files.put(b.thumbRemote, b.thumbLocal);
            }
        }
        m.setStatus(EMMessage.Status.SUCCESS);
        synchronized (EMServer.class) {
            EMServer.history.add(m);
        }
        changed(m, m.status());
        if (m.callback != null) m.callback.onSuccess();
        for (String user : to) {
            final EMMessage copy = m.copy(false);
            EMServer.deliver(user, new Runnable() {
                public void run() {
                    receive(copy);
                }
            });
        }
    }

    private void receive(EMMessage m) {
        List<EMMessage> list = Collections.singletonList(m);
        if (m.getType() == EMMessage.Type.CMD) {
            for (EMMessageListener l : listeners) l.onCmdMessageReceived(list);
            return;
        }
        add(m);
        for (EMMessageListener l : listeners) l.onMessageReceived(list);
        if (m.getChatType() == EMMessage.ChatType.Chat && EMClient.getInstance().getOptions().getRequireDeliveryAck()) {
            ack(m, false);
        }
    }

    /** Tells the sender of m that m was delivered, or read. */
    private void ack(final EMMessage m, final boolean read) {
        final String id = m.getMsgId();
        EMServer.deliver(m.getFrom(), new Runnable() {
            public void run() {
                EMMessage mine = getMessage(id);
                if (mine == null) return;
                List<EMMessage> list = Collections.singletonList(mine);
                if (read) {
                    mine.acked = true;
                    for (EMMessageListener l : listeners) l.onMessageRead(list);
                } else {
                    mine.delivered = true;
                    for (EMMessageListener l : listeners) l.onMessageDelivered(list);
                }
            }
        });
    }

    public void ackMessageRead(String conversationId, String msgId) throws HyphenateException {
        EMConversation c = store().get(conversationId);
        EMMessage m = c == null ? null : c.getMessage(msgId, true);
        if (m == null || m.direct() != EMMessage.Direct.RECEIVE) {
            throw new HyphenateException(EMServer.MESSAGE_INVALID, "No received message " + msgId + " in " + conversationId);
        }
        if (EMClient.getInstance().getOptions().getRequireAck()) ack(m, true);
    }

    public void recallMessage(EMMessage m) throws HyphenateException {
        final String id = m.getMsgId();
        List<String> to;
        synchronized (EMServer.class) {
            if (m.direct() != EMMessage.Direct.SEND || !EMServer.history.contains(m)) {
                throw new HyphenateException(EMServer.MESSAGE_INVALID, "No sent message " + id + " to recall");
            }
            to = EMServer.receivers(m);
            EMServer.history.remove(m);
        }
        EMConversation c = store().get(m.conversationId());
        if (c != null) c.removeMessage(id);
        for (String user : to) {
            EMServer.deliver(user, new Runnable() {
                public void run() {
                    EMMessage theirs = getMessage(id);
                    if (theirs == null) return;
                    store().get(theirs.conversationId()).removeMessage(id);
                    for (EMMessageListener l : listeners) l.onMessageRecalled(Collections.singletonList(theirs));
                }
            });
        }
    }

    /** The server's copy of a conversation: pageSize messages before startMsgId, oldest first; the cursor names the page before. */
    public EMCursorResult<EMMessage> fetchHistoryMessages(String id, EMConversation.EMConversationType type, int pageSize,
                                                         String startMsgId) throws HyphenateException {
        String me = EMServer.me();
        List<EMMessage> all = new ArrayList<EMMessage>();
        synchronized (EMServer.class) {
            for (EMMessage m : EMServer.history) {
                boolean mine = me.equals(m.getFrom());
                if (m.getChatType().ordinal() == type.ordinal() && (type == EMConversation.EMConversationType.Chat
                        ? (mine && id.equals(m.getTo())) || (id.equals(m.getFrom()) && me.equals(m.getTo()))
                        : id.equals(m.getTo()))) {
                    all.add(m.copy(mine));
                }
            }
        }
        List<EMMessage> page = EMServer.page(all, startMsgId, pageSize);
        boolean more = !page.isEmpty() && all.indexOf(page.get(0)) > 0;
        return new EMCursorResult<EMMessage>(page, more ? page.get(0).getMsgId() : "");
    }

    public void downloadAttachment(EMMessage m) { download(m, false); }

    public void downloadThumbnail(EMMessage m) { download(m, true); }

    /**
     * Copies the mapped local file on the caller's thread before returning and reports only
     * through onMessageChanged, whereas the SDK downloads over the network in the background.
     */
    private void download(EMMessage m, boolean thumb) {
        EMFileMessageBody b = (EMFileMessageBody) m.getBody();
        String src = EMServer.files.get(thumb ? b.thumbRemote : b.remoteUrl);
        File dst = new File(EMClient.getInstance().getContext().getFilesDir(),
                "hyphenate/" + m.getMsgId() + (thumb ? "_thumb_" : "_") + b.displayName);
        EMFileMessageBody.EMDownloadStatus status = EMFileMessageBody.EMDownloadStatus.FAILED;
        try {
            dst.getParentFile().mkdirs();
            Files.copy(new File(src).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            status = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
        } catch (Exception e) {
            dst = null;
        }
        if (thumb) {
            b.thumbStatus = status;
            if (dst != null) b.thumbLocal = dst.getPath();
        } else {
            b.status = status;
            if (dst != null) b.localUrl = dst.getPath();
        }
        changed(m, b);
    }

    private void changed(EMMessage m, Object change) {
        for (EMMessageListener l : listeners) l.onMessageChanged(m, change);
    }
}
