/*
 * Each operation runs under the EMServer class lock through locked, call or value, and events for
 * other users go through EMServer.deliver to the listeners added here. Permission checks know only
 * the owner; the public SDK also has group admins, which this stub lacks.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the messaging SDK's groups, kept by EMServer. The owner alone changes, destroys,
 * adds, removes, mutes and answers applications; events reach each member when logged in.
 */
public class EMGroupManager {
    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite, EMGroupStylePublicJoinNeedApproval,
        EMGroupStylePublicOpenJoin
    }

    private interface Event { void on(EMGroupChangeListener l); }

    private interface Op<T> { T run() throws HyphenateException; }

    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

    public void addGroupChangeListener(EMGroupChangeListener l) { listeners.add(l); }

    /** Groups stay in memory, so there is nothing to load. */
    public void loadAllGroups() { }

    private void tell(String user, final Event e) {
        EMServer.deliver(user, () -> {
            for (EMGroupChangeListener l : listeners) e.on(l);
        });
    }

    private void tellAll(EMGroup g, String except, Event e) {
        for (String u : g.getMembers()) if (!u.equals(except)) tell(u, e);
    }

    private static <T> T locked(Op<T> op) throws HyphenateException {
        synchronized (EMServer.class) {
            return op.run();
        }
    }

    /**
     * Runs the operation on the caller's thread and fires the callback before returning, whereas
     * the public SDK's async methods do the request on a background thread and call back later.
     */
    private static void call(EMCallBack cb, Op<?> op) {
        try {
            locked(op);
        } catch (HyphenateException e) {
            cb.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        cb.onSuccess();
    }

    private static <T> void value(EMValueCallBack<T> cb, Op<T> op) {
        T v;
        try {
            v = locked(op);
        } catch (HyphenateException e) {
            cb.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        cb.onSuccess(v);
    }

    private static void room(EMGroup g, int more) throws HyphenateException {
        if (g.getMemberCount() + more > g.options.maxUsers) throw new HyphenateException(EMServer.GROUP_FULL, "The group is full");
    }

    private void join(EMGroup g, String user) {
        synchronized (g) {
            g.members.add(user);
        }
        tellAll(g, user, l -> l.onMemberJoined(g.id, user));
    }

    private void invite(EMGroup g, String inviter, String invitee, String reason) {
        g.invited.put(invitee, inviter);
        EMServer.deliver(invitee, () -> {
            if (!g.invited.containsKey(invitee)) return;
            if (EMClient.getInstance().getOptions().isAutoAcceptGroupInvitation() && g.getMemberCount() < g.options.maxUsers) {
                accept(g, invitee);
                for (EMGroupChangeListener l : listeners) l.onAutoAcceptInvitationFromGroup(g.id, inviter, reason);
            } else {
                for (EMGroupChangeListener l : listeners) l.onInvitationReceived(g.id, g.name, inviter, reason);
            }
        });
    }

    private void accept(EMGroup g, String invitee) {
        String inviter = g.invited.remove(invitee);
        join(g, invitee);
        tell(inviter, l -> l.onInvitationAccepted(g.id, invitee, ""));
    }

    private static EMGroup invited(String groupId, String me) throws HyphenateException {
        EMGroup g = EMServer.group(groupId);
        if (!g.invited.containsKey(me)) throw new HyphenateException(EMServer.INVALID_PARAM, "No invitation to " + groupId);
        return g;
    }

    private static EMGroup member(String groupId, String user) throws HyphenateException {
        EMGroup g = EMServer.group(groupId);
        if (!g.members.contains(user)) throw new HyphenateException(EMServer.GROUP_NOT_MEMBER, user + " is not a member");
        return g;
    }

    public EMGroup createGroup(String name, String desc, String[] members, String reason, EMGroupOptions options)
            throws HyphenateException {
        return locked(() -> {
            String me = EMServer.me();
            if (members != null) for (String u : members) EMServer.checkUser(u);
            EMGroup g = new EMGroup(EMServer.newId(), name, desc, me, options);
            if (!options.inviteNeedConfirm && members != null) room(g, members.length);
            EMServer.groups.put(g.id, g);
            for (String u : members == null ? new String[0] : members) {
                if (u.equals(me)) continue;
                if (options.inviteNeedConfirm) {
                    invite(g, me, u, reason);
                } else {
                    join(g, u);
                    tell(u, l -> l.onAutoAcceptInvitationFromGroup(g.id, me, reason));
                }
            }
            return g;
        });
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException { return EMServer.group(groupId); }

    /** Nothing here blocks users, so the list is empty for a group that exists. */
    public List<String> getBlockedUsers(String groupId) throws HyphenateException {
        EMServer.group(groupId);
        return new ArrayList<String>();
    }

    /** Page pageNum (from 1) of pageSize groups the logged-in user is in; all of them when pageSize is not positive. */
    public void asyncGetJoinedGroupsFromServer(int pageNum, int pageSize, EMValueCallBack<List<EMGroup>> cb) {
        value(cb, () -> {
            String me = EMServer.me();
            List<EMGroup> all = new ArrayList<EMGroup>();
            for (EMGroup g : EMServer.groups.values()) if (g.members.contains(me)) all.add(g);
            if (pageSize <= 0) return all;
            int from = Math.min(all.size(), Math.max(pageNum - 1, 0) * pageSize);
            return new ArrayList<EMGroup>(all.subList(from, Math.min(all.size(), from + pageSize)));
        });
    }

    /** pageSize public groups from the cursor (a position, "" or "0" at the start); the next cursor is "" at the end. */
    public void asyncGetPublicGroupsFromServer(int pageSize, String cursor, EMValueCallBack<EMCursorResult<EMGroupInfo>> cb) {
        value(cb, () -> {
            EMServer.me();
            List<EMGroupInfo> all = new ArrayList<EMGroupInfo>();
            for (EMGroup g : EMServer.groups.values()) if (g.isPublic()) all.add(new EMGroupInfo(g.id, g.name));
            int from = cursor == null || !cursor.matches("\\d+") ? 0 : Math.min(all.size(), Integer.parseInt(cursor));
            int to = pageSize <= 0 ? all.size() : Math.min(all.size(), from + pageSize);
            return new EMCursorResult<EMGroupInfo>(new ArrayList<EMGroupInfo>(all.subList(from, to)),
                    to < all.size() ? String.valueOf(to) : "");
        });
    }

    public void asyncChangeOwner(String groupId, String newOwner, EMValueCallBack<EMGroup> cb) {
        value(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            String old = g.owner;
            member(groupId, newOwner).owner = newOwner;
            tellAll(g, old, l -> l.onOwnerChanged(groupId, newOwner, old));
            return g;
        });
    }

    public void asyncChangeGroupName(String groupId, String name, EMCallBack cb) {
        call(cb, () -> EMServer.ownGroup(groupId).name = name);
    }

    public void changeGroupDescription(String groupId, String desc) throws HyphenateException {
        locked(() -> EMServer.ownGroup(groupId).description = desc);
    }

    public void asyncDestroyGroup(String groupId, EMCallBack cb) {
        call(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            EMServer.groups.remove(groupId);
            tellAll(g, g.owner, l -> l.onGroupDestroyed(g.id, g.name));
            return g;
        });
    }

    public void asyncAddUsersToGroup(String groupId, String[] users, EMCallBack cb) {
        call(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            for (String u : users) EMServer.checkUser(u);
            room(g, users.length);
            for (String u : users) {
                if (g.members.contains(u)) continue;
                join(g, u);
                tell(u, l -> l.onAutoAcceptInvitationFromGroup(g.id, g.owner, ""));
            }
            return g;
        });
    }

    public void asyncInviteUser(String groupId, String[] users, String reason, EMCallBack cb) {
        call(cb, () -> {
            String me = EMServer.me();
            EMGroup g = EMServer.group(groupId);
            if (!g.owner.equals(me) && !(g.members.contains(me)
                    && g.options.style == EMGroupStyle.EMGroupStylePrivateMemberCanInvite)) {
                throw new HyphenateException(EMServer.GROUP_NO_PERMISSION, "Not allowed to invite");
            }
            for (String u : users) EMServer.checkUser(u);
            for (String u : users) if (!g.members.contains(u)) invite(g, me, u, reason);
            return g;
        });
    }

    public void asyncAcceptInvitation(String groupId, String inviter, EMValueCallBack<EMGroup> cb) {
        value(cb, () -> {
            EMGroup g = invited(groupId, EMServer.me());
            room(g, 1);
            accept(g, EMServer.me());
            return g;
        });
    }

    public void asyncDeclineInvitation(String groupId, String inviter, String reason, EMCallBack cb) {
        call(cb, () -> {
            String me = EMServer.me();
            EMGroup g = invited(groupId, me);
            tell(g.invited.remove(me), l -> l.onInvitationDeclined(groupId, me, reason));
            return g;
        });
    }

    public void asyncRemoveUserFromGroup(String groupId, String user, EMCallBack cb) {
        call(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            if (user.equals(g.owner)) throw new HyphenateException(EMServer.GROUP_NO_PERMISSION, "The owner stays");
            member(groupId, user).members.remove(user);
            tell(user, l -> l.onUserRemoved(g.id, g.name));
            tellAll(g, null, l -> l.onMemberExited(g.id, user));
            return g;
        });
    }

    public void asyncLeaveGroup(String groupId, EMCallBack cb) {
        call(cb, () -> {
            String me = EMServer.me();
            EMGroup g = member(groupId, me);
            if (me.equals(g.owner)) throw new HyphenateException(EMServer.GROUP_NO_PERMISSION, "The owner cannot leave");
            g.members.remove(me);
            tellAll(g, null, l -> l.onMemberExited(g.id, me));
            return g;
        });
    }

    public void asyncJoinGroup(String groupId, EMCallBack cb) {
        call(cb, () -> {
            EMGroup g = EMServer.group(groupId);
            if (g.options.style != EMGroupStyle.EMGroupStylePublicOpenJoin) {
                throw new HyphenateException(EMServer.GROUP_NO_PERMISSION, "The group is not open to join");
            }
            room(g, 1);
            join(g, EMServer.me());
            return g;
        });
    }

    public void asyncApplyJoinToGroup(String groupId, String reason, EMCallBack cb) {
        call(cb, () -> {
            String me = EMServer.me();
            EMGroup g = EMServer.group(groupId);
            if (!g.isPublic()) throw new HyphenateException(EMServer.GROUP_NO_PERMISSION, "The group is private");
            g.applicants.add(me);
            tell(g.owner, l -> l.onRequestToJoinReceived(g.id, g.name, me, reason));
            return g;
        });
    }

    private static EMGroup applied(String groupId, String user) throws HyphenateException {
        EMGroup g = EMServer.ownGroup(groupId);
        if (!g.applicants.remove(user)) throw new HyphenateException(EMServer.INVALID_PARAM, "No application from " + user);
        return g;
    }

    public void asyncAcceptApplication(String user, String groupId, EMCallBack cb) {
        call(cb, () -> {
            room(EMServer.ownGroup(groupId), 1);
            EMGroup g = applied(groupId, user);
            join(g, user);
            tell(user, l -> l.onRequestToJoinAccepted(g.id, g.name, g.owner));
            return g;
        });
    }

    public void asyncDeclineApplication(String user, String groupId, String reason, EMCallBack cb) {
        call(cb, () -> {
            EMGroup g = applied(groupId, user);
            tell(user, l -> l.onRequestToJoinDeclined(g.id, g.name, g.owner, reason));
            return g;
        });
    }

    /** Mutes users for duration milliseconds; not positive means until unmuted. */
    public void aysncMuteGroupMembers(String groupId, List<String> users, long duration, EMValueCallBack<EMGroup> cb) {
        value(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            for (String u : users) member(groupId, u);
            long until = duration > 0 ? System.currentTimeMillis() + duration : Long.MAX_VALUE;
            List<String> list = Collections.unmodifiableList(new ArrayList<String>(users));
            for (String u : users) {
                g.mutes.put(u, until);
                tell(u, l -> l.onMuteListAdded(groupId, list, until));
            }
            return g;
        });
    }

    public void asyncUnMuteGroupMembers(String groupId, List<String> users, EMValueCallBack<EMGroup> cb) {
        value(cb, () -> {
            EMGroup g = EMServer.ownGroup(groupId);
            List<String> list = Collections.unmodifiableList(new ArrayList<String>(users));
            for (String u : users) {
                if (g.mutes.remove(u) != null) tell(u, l -> l.onMuteListRemoved(groupId, list));
            }
            return g;
        });
    }
}
