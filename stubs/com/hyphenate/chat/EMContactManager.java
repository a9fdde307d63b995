/*
 * Friend requests and contact lists are read from and written to EMServer's shared sets instead of
 * the messaging server the public SDK calls, and each notice for the other user is passed to
 * EMServer.deliver.
 */
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the messaging SDK's contacts: friend requests and contact lists kept by EMServer. */
public class EMContactManager {
    private EMContactListener listener;

    public void setContactListener(EMContactListener listener) { this.listener = listener; }

    public void addContact(final String name, final String reason) throws HyphenateException {
        final String me = EMServer.me();
        EMServer.checkUser(name);
        if (name.equals(me) || EMServer.set(EMServer.contacts, me).contains(name)) {
            throw new HyphenateException(EMServer.INVALID_PARAM, "Already a contact: " + name);
        }
        EMServer.set(EMServer.requests, me).add(name);
        EMServer.deliver(name, new Runnable() {
            public void run() {
                if (EMClient.getInstance().getOptions().getAcceptInvitationAlways()) {
                    accept(me);
                } else if (listener != null) {
                    listener.onContactInvited(me, reason);
                }
            }
        });
    }

    public void acceptInvitation(String name) throws HyphenateException {
        String me = EMServer.me();
        if (!EMServer.set(EMServer.requests, name).contains(me)) {
            throw new HyphenateException(EMServer.INVALID_PARAM, "No request from " + name);
        }
        accept(name);
    }

    /** The logged-in user accepts requester's request. */
    private void accept(final String requester) {
        final String me = EMClient.getInstance().getCurrentUser();
        EMServer.set(EMServer.requests, requester).remove(me);
        EMServer.set(EMServer.contacts, me).add(requester);
        EMServer.set(EMServer.contacts, requester).add(me);
        if (listener != null) listener.onContactAdded(requester);
        EMServer.deliver(requester, new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onFriendRequestAccepted(me);
                listener.onContactAdded(me);
            }
        });
    }

    public void declineInvitation(final String name) throws HyphenateException {
        final String me = EMServer.me();
        if (!EMServer.set(EMServer.requests, name).remove(me)) {
            throw new HyphenateException(EMServer.INVALID_PARAM, "No request from " + name);
        }
        EMServer.deliver(name, new Runnable() {
            public void run() {
                if (listener != null) listener.onFriendRequestDeclined(me);
            }
        });
    }

    public void deleteContact(String name) throws HyphenateException {
        final String me = EMServer.me();
        if (!EMServer.set(EMServer.contacts, me).remove(name)) {
            throw new HyphenateException(EMServer.USER_NOT_FOUND, "Not a contact: " + name);
        }
        EMServer.set(EMServer.contacts, name).remove(me);
        EMServer.deliver(name, new Runnable() {
            public void run() {
                if (listener != null) listener.onContactDeleted(me);
            }
        });
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        return new ArrayList<String>(EMServer.set(EMServer.contacts, EMServer.me()));
    }
}
