package com.hyphenate.easeui;

import android.app.Activity;
import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

/** The chat UI's entry: starts the SDK once, holds the notifier and the stack of open screens. */
public class EaseUI {
    private static final EaseUI INSTANCE = new EaseUI();

    private Context app;
    private final EaseNotifier notifier = new EaseNotifier();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static EaseUI getInstance() { return INSTANCE; }

    /** Starts the SDK once for the application of context. */
    public synchronized boolean init(Context context, EMOptions options) {
        // The SDK is started again only for a different application context. Repeated calls from
        // the same app do nothing and still return true.
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            EMClient.getInstance().init(app, options);
        }
        return true;
    }

    public EaseNotifier getNotifier() { return notifier; }

    public synchronized void pushActivity(Activity activity) {
        // Removing before adding moves an activity that is already listed to the top, so no
        // activity appears twice.
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void popActivity(Activity activity) { activities.remove(activity); }

    public synchronized Activity getTopActivity() {
        // Returns null when no screen is pushed.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
