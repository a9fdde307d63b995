// Engine stand-in (plain): finds the app's string resources by name.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZResourcesIDFinder {
    static Context context;

    public static String getString(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
