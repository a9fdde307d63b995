/*
 * Minimal image loader with a chained call style: with() makes a fresh loader, load() records a
 * drawable id or a path, and into() applies it to an ImageView. A non-zero drawable id wins over
 * any path, and an empty path does nothing.
 */
package com.dorrobex.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Loads a picture file, an http(s) URL (off the main thread) or a drawable into an ImageView. */
public class Glide {
    private String path;
    private int resId;

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String path) {
        this.path = path;
        return this;
    }

    public Glide load(int resId) {
        this.resId = resId;
        return this;
    }

    public void into(final ImageView view) {
        // A resId of 0 means no drawable was given, so the path branches are used instead.
        if (resId != 0) {
            view.setImageResource(resId);
        } else if (TextUtils.isEmpty(path)) {
            return;
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            final Handler main = new Handler(Looper.getMainLooper());
            // Each call downloads on its own new thread and hands the bitmap back through a
            // main-looper handler, so the view is only touched on the main thread. Failures are
            // printed and leave the view unchanged.
            new Thread(() -> {
                try (InputStream in = new URL(path).openStream()) {
                    final Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) main.post(() -> view.setImageBitmap(b));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            // Any other path is decoded as a local file on the calling thread; an unreadable file
            // leaves the view as it was.
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) view.setImageBitmap(b);
        }
    }
}
