package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the messaging SDK's server, in memory, in this process: accounts, contacts, groups,
 * every user's local conversations, and the events that wait for a user until that user logs in.
 */
final class EMServer {
    static final int ALREADY_LOGIN = 200, NOT_LOGIN = 201, AUTH_FAILED = 202, USER_EXISTS = 203,
            USER_NOT_FOUND = 204, INVALID_PARAM = 205, MESSAGE_INVALID = 500, MESSAGE_MUTED = 502,
            GROUP_INVALID = 600, GROUP_NOT_MEMBER = 602, GROUP_NO_PERMISSION = 603, GROUP_FULL = 604;

    static final Map<String, String> accounts = new HashMap<String, String>();
    static final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    /** Friend requests: who asked whom (requester -> receiver names). */
    static final Map<String, Set<String>> requests = new HashMap<String, Set<String>>();
    static final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    static final Map<String, String> pushTokens = new HashMap<String, String>();
    /** Every sent message, the sender's copy, kept for history and recall. */
    static final List<EMMessage> history = new ArrayList<EMMessage>();
    /** Uploaded files: remote url -> the sender's file. */
    static final Map<String, String> files = new HashMap<String, String>();
    private static final Map<String, Map<String, EMConversation>> stores = new HashMap<String, Map<String, EMConversation>>();
    private static final Map<String, LinkedList<Runnable>> waiting = new HashMap<String, LinkedList<Runnable>>();
    private static long seq = System.currentTimeMillis();

    private EMServer() { }

    static synchronized String newId() { return String.valueOf(++seq); }

    /** Runs the event now when user is logged in, else when user next logs in. */
    static synchronized void deliver(String user, Runnable event) {
        if (user.equals(EMClient.getInstance().getCurrentUser())) {
            event.run();
        } else {
            LinkedList<Runnable> q = waiting.get(user);
            if (q == null) waiting.put(user, q = new LinkedList<Runnable>());
            q.add(event);
        }
    }

    static synchronized void deliverWaiting(String user) {
        LinkedList<Runnable> q = waiting.get(user);
        while (q != null && !q.isEmpty() && user.equals(EMClient.getInstance().getCurrentUser())) {
            q.removeFirst().run();
        }
    }

    /** The local conversations of user. */
    static synchronized Map<String, EMConversation> store(String user) {
        Map<String, EMConversation> s = stores.get(user);
        if (s == null) stores.put(user, s = new LinkedHashMap<String, EMConversation>());
        return s;
    }

    static String me() throws HyphenateException {
        String u = EMClient.getInstance().getCurrentUser();
        if (u == null) throw new HyphenateException(NOT_LOGIN, "User is not logged in");
        return u;
    }

    static synchronized Set<String> set(Map<String, Set<String>> map, String key) {
        Set<String> s = map.get(key);
        if (s == null) map.put(key, s = new LinkedHashSet<String>());
        return s;
    }

    static void checkUser(String user) throws HyphenateException {
        if (user == null || !accounts.containsKey(user)) throw new HyphenateException(USER_NOT_FOUND, "User not found: " + user);
    }

    static EMGroup group(String id) throws HyphenateException {
        EMGroup g = groups.get(id);
        if (g == null) throw new HyphenateException(GROUP_INVALID, "Group not found: " + id);
        return g;
    }

    static EMGroup ownGroup(String id) throws HyphenateException {
        EMGroup g = group(id);
        if (!g.owner.equals(me())) throw new HyphenateException(GROUP_NO_PERMISSION, "Only the owner may do this");
        return g;
    }

    /** The users a sent message goes to: its receiver, or every group member but the sender. */
    static List<String> receivers(EMMessage m) throws HyphenateException {
        List<String> r = new ArrayList<String>();
        if (m.getChatType() == EMMessage.ChatType.Chat) {
            checkUser(m.getTo());
            r.add(m.getTo());
        } else if (m.getChatType() == EMMessage.ChatType.GroupChat) {
            EMGroup g = group(m.getTo());
            if (!g.members.contains(m.getFrom())) throw new HyphenateException(GROUP_NOT_MEMBER, "Not a member of the group");
            if (g.isMuted(m.getFrom())) throw new HyphenateException(MESSAGE_MUTED, "Muted in the group");
            r.addAll(g.getMembers());
            r.remove(m.getFrom());
        } else {
            // This stub knows no chat rooms, so every chat room message fails here; the SDK sends
            // to chat rooms.
            throw new HyphenateException(GROUP_INVALID, "Chat room not found: " + m.getTo());
        }
        return r;
    }

    /** Up to size messages before startId (before the end when it is empty), oldest first. */
    static List<EMMessage> page(List<EMMessage> list, String startId, int size) {
        int end = list.size();
        for (int i = 0; startId != null && !startId.isEmpty() && i < list.size(); i++) {
            if (list.get(i).getMsgId().equals(startId)) end = i;
        }
        return new ArrayList<EMMessage>(list.subList(Math.max(0, end - size), end));
    }
}
