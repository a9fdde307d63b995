// Engine stand-in (plain): the engine's activity; it holds the page's web view, made with the widget's config.xml.
package com.uzmap.pkg;

import android.app.Activity;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.io.File;

public class EntranceActivity extends Activity {
    private UZWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new UZWebView(this, new AppInfo(new File(AppInfo.realPath("widget://config.xml"))));
    }

    public UZWebView getWebView() {
        return webView;
    }
}
