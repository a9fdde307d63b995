package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the messaging SDK's client: the logged-in user and the managers (see EMServer). */
public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private Context context;
    private EMOptions options = new EMOptions();
    private volatile String currentUser;
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMCallManager callManager = new EMCallManager();
    private final EMConferenceManager conferenceManager = new EMConferenceManager();

    public static EMClient getInstance() { return INSTANCE; }

    public void init(Context context, EMOptions options) {
        this.context = context;
        this.options = options;
    }

    public Context getContext() { return context; }
    public EMOptions getOptions() { return options; }
    public String getCurrentUser() { return currentUser; }
    public EMChatManager chatManager() { return chatManager; }
    public EMContactManager contactManager() { return contactManager; }
    public EMGroupManager groupManager() { return groupManager; }
    public EMCallManager callManager() { return callManager; }
    public EMConferenceManager conferenceManager() { return conferenceManager; }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    /**
     * Registers the user only in EMServer's in-memory table, whereas the SDK sends the request to
     * its server.
     */
    public void createAccount(String username, String password) throws HyphenateException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new HyphenateException(EMServer.INVALID_PARAM, "Username or password is empty");
        }
        synchronized (EMServer.class) {
            if (EMServer.accounts.containsKey(username)) {
                throw new HyphenateException(EMServer.USER_EXISTS, "User already exists: " + username);
            }
            EMServer.accounts.put(username, password);
        }
    }

    /**
     * Checks the in-memory account table and calls back on the caller's thread before returning,
     * whereas the SDK logs in over the network and calls back on another thread.
     */
    public void login(String username, String password, EMCallBack callback) {
        if (currentUser != null) {
            callback.onError(EMServer.ALREADY_LOGIN, "User is already logged in: " + currentUser);
        } else if (!EMServer.accounts.containsKey(username)) {
            callback.onError(EMServer.USER_NOT_FOUND, "User not found: " + username);
        } else if (!EMServer.accounts.get(username).equals(password)) {
            callback.onError(EMServer.AUTH_FAILED, "Wrong password");
        } else {
            currentUser = username;
            for (EMConnectionListener l : connectionListeners) l.onConnected();
            callback.onSuccess();
            EMServer.deliverWaiting(username);
            callManager.onLogin(username);
            conferenceManager.onLogin(username);
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        if (unbindToken && currentUser != null) EMServer.pushTokens.remove(currentUser);
        currentUser = null;
        callback.onSuccess();
    }

    public void sendHMSPushTokenToServer(String appId, String token) {
        if (currentUser != null) EMServer.pushTokens.put(currentUser, appId + ":" + token);
    }
}
