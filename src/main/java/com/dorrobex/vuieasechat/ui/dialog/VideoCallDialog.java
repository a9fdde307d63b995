/*
 * Fills the dialog_video_call layout from IntentData and closes the dialog when its button is
 * pressed.
 */
package com.dorrobex.vuieasechat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.domain.IntentData;
import com.dorrobex.vuieasechat.ui.CallActivity;
import com.hyphenate.easeui.Configs;

/** The video call invitation: the caller's name over the background, and a button that closes it. */
public class VideoCallDialog extends Dialog {
    public VideoCallDialog(Activity activity, IntentData data) {
        super(activity);
        setContentView(R.layout.dialog_video_call);
        ((TextView) findViewById(R.id.tv_caller)).setText(data.getUsername());
        String bg = data.getBg();
        boolean isPic = !TextUtils.isEmpty(bg) && (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/"));
        CallActivity.setBackground(findViewById(R.id.dialog_root), isPic, isPic ? Configs.mAlwaysContext.makeRealPath(bg) : bg);
        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
    }
}
