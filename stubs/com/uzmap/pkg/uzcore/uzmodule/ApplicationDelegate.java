// Engine stand-in (plain): what a module gets at app start.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

public abstract class ApplicationDelegate {
    public abstract void onApplicationCreate(Context context, AppInfo appInfo);
}
