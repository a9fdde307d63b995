// Engine stand-in (plain): the page's web view, reduced to its activity and the app's feature values.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

public class UZWebView {
    private final Activity activity;
    private final AppInfo appInfo;

    public UZWebView(Activity activity, AppInfo appInfo) {
        this.activity = activity;
        this.appInfo = appInfo;
        UZResourcesIDFinder.context = activity.getApplicationContext();
    }

    public Activity getContext() {
        return activity;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
