// Engine stand-in (plain): the engine's small helpers that the screens call.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class UZUtility {
    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int parseCssColor(String css) {
        String c = css.trim();
        if (c.startsWith("rgba(")) {
            String[] p = c.substring(5, c.length() - 1).split(",");
            return Color.argb(Math.round(Float.parseFloat(p[3].trim()) * 255), Integer.parseInt(p[0].trim()),
                    Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
        }
        if (c.length() == 4)
            c = new String(new char[]{'#', c.charAt(1), c.charAt(1), c.charAt(2), c.charAt(2), c.charAt(3), c.charAt(3)});
        return Color.parseColor(c);
    }

    public static Bitmap getLocalImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
