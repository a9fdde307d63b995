// Engine stand-in (plain): a module's base, joined to the web view that made it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public String getFeatureValue(String module, String key) {
        return webView.getAppInfo().getFeatureValue(module, key);
    }

    public String makeRealPath(String path) {
        return AppInfo.realPath(path);
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    protected void onClean() {
    }
}
