/*
 * Builds one tile in code: a full-size video surface comes first, and the member layout is
 * inflated over it. updateVideoState switches between surface and avatar, updateMuteState shows
 * the mute mark, and callers hide the loading overlay through getRlLoading once the stream is
 * live. loadAvatar is also used by the member grid and the invite screen.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.view.AVLoadingIndicatorView;

import org.json.JSONObject;

/** One member's tile in a group call: video surface or avatar, name, mute mark, loading overlay. */
public class ConferenceVoiceMemberView extends RelativeLayout {
    private final RelativeLayout rlLoading;
    private final AVLoadingIndicatorView loadingIndicatorView;
    private final SurfaceView surfaceView;
    private final ImageView avatarView;
    private final ImageView muteView;
    private final TextView nameView;

    public ConferenceVoiceMemberView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        // Added before the inflated layout, so the avatar, name and marks draw on top of the
        // video.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.item_conference_member, this);
        rlLoading = findViewById(R.id.rl_loading);
        loadingIndicatorView = findViewById(R.id.loading_indicator);
        avatarView = findViewById(R.id.iv_avatar);
        muteView = findViewById(R.id.iv_mute_mark);
        nameView = findViewById(R.id.tv_name);
    }

    public RelativeLayout getRlLoading() { return rlLoading; }

    public AVLoadingIndicatorView getLoadingIndicatorView() { return loadingIndicatorView; }

    public SurfaceView getSurfaceView() { return surfaceView; }

    public void updateVideoState(boolean videoOff) {
        surfaceView.setVisibility(videoOff ? View.GONE : View.VISIBLE);
        // Exactly one of the surface and the avatar is visible at a time.
        avatarView.setVisibility(videoOff ? View.VISIBLE : View.GONE);
    }

    public void updateMuteState(boolean audioOff) {
        muteView.setVisibility(audioOff ? View.VISIBLE : View.GONE);
    }

    /** Published (own tile) or subscribed (a member's tile): shown as the activated state. */
    public void setPubOrSub(boolean pubOrSub) {
        setActivated(pubOrSub);
    }

    public void setUser(String username, String avatarJson) {
        nameView.setText(username);
        loadAvatar(getContext(), avatarView, username, avatarJson);
    }

    /** The avatar of username from a JSON object of user name to picture, else the default one. */
    public static void loadAvatar(Context context, ImageView view, String username, String avatarJson) {
        String avatar = "";
        try {
            // A parse failure, or a name missing from the JSON, leaves the avatar empty and falls
            // back to the default drawable. For example, {"bob":"/pics/bob.png"} gives bob that
            // file and anyone else the default.
            avatar = new JSONObject(avatarJson).optString(username);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(avatar)) {
            Glide.with(context).load(R.drawable.ease_default_avatar).into(view);
        } else {
            Glide.with(context).load(avatar).into(view);
        }
    }
}
