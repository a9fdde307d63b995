/*
 * Lists every conversation of the chat client as a row with avatar, name, last message, time and
 * unread count, and opens the chat for a tapped row. refresh rebuilds all rows; it runs on each
 * resume and whenever a message arrives. The static helpers setUp, row and openChat build list
 * screens and launch ChatActivity. openChat fills the global Configs maps that ChatActivity reads
 * for names and avatars, so it must run before the chat starts.
 */
package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatListActivity extends BaseActivity {
    private LinearLayout list;

    /**
     * Any received message, for any conversation, rebuilds the whole list on the UI thread.
     */
    private final EMMessageListener msgListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            runOnUiThread(ChatListActivity.this::refresh);
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) { }

        @Override
        public void onMessageRead(List<EMMessage> messages) { }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) { }

        @Override
        public void onMessageChanged(EMMessage message, Object change) { }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published so other code can reach this screen; cleared in onDestroy only while it still
        // points here.
        Configs.ChatListActivity = this;
        EaseUI.getInstance().pushActivity(this);
        list = setUp(this);
        EMClient.getInstance().chatManager().addMessageListener(msgListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        EaseUI.getInstance().popActivity(this);
        if (Configs.ChatListActivity == this) Configs.ChatListActivity = null;
    }

    public void refresh() {
        List<EMConversation> cs = new ArrayList<>(EMClient.getInstance().chatManager().getAllConversations().values());
        // Pinned conversations come first, then the newest last message first. Pinned A at time
        // 100 sorts before unpinned B at 500. A conversation with no messages counts as time 0 and
        // goes last in its group.
        Collections.sort(cs, (a, b) -> isTop(a) != isTop(b) ? (isTop(a) ? -1 : 1) : Long.compare(time(b), time(a)));
        // Every row is recreated, so nothing from earlier rows survives a refresh.
        list.removeAllViews();
        for (final EMConversation c : cs) {
            final String id = c.conversationId();
            View row = row(this, list, R.layout.item_conversation, id, Configs.chatJson, Configs.chatListNicknameJson);
            String bg = ext(c).optString("bg");
            // The "bg" colour from the ext field is applied only to pinned rows.
            if (isTop(c) && !TextUtils.isEmpty(bg)) row.setBackgroundColor(UZUtility.parseCssColor(bg));
            EMMessage last = c.getLastMessage();
            if (last != null) {
                ((TextView) row.findViewById(R.id.message)).setText(digest(last));
                ((TextView) row.findViewById(R.id.time)).setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(last.getMsgTime())));
            }
            TextView unread = row.findViewById(R.id.unread);
            unread.setText(String.valueOf(c.getUnreadMsgCount()));
            unread.setVisibility(c.getUnreadMsgCount() > 0 ? View.VISIBLE : View.GONE);
            // Maps the conversation type back to the chat type codes ChatActivity expects: 2 for
            // group, 3 for chat room, otherwise 1.
            final int chatType = c.getType() == EMConversation.EMConversationType.GroupChat ? 2
                    : c.getType() == EMConversation.EMConversationType.ChatRoom ? 3 : 1;
            row.setOnClickListener(v -> openChat(this, id, chatType, Configs.chatJson, Configs.chatListNicknameJson));
        }
    }

    /**
     * Parses the conversation's ext field. An empty or malformed value yields an empty object, so
     * isTop reads false and "bg" reads "".
     */
    private static JSONObject ext(EMConversation c) {
        try {
            return new JSONObject(c.getExtField());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static boolean isTop(EMConversation c) {
        return ext(c).optBoolean("isTop");
    }

    private static long time(EMConversation c) {
        return c.getLastMessage() == null ? 0 : c.getLastMessage().getMsgTime();
    }

    /**
     * Shown as the row's last-message preview: text messages show their text, and other types show
     * a placeholder string.
     */
    static String digest(EMMessage m) {
        switch (m.getType()) {
            case TXT: return ((EMTextMessageBody) m.getBody()).getMessage();
            case IMAGE: return UZResourcesIDFinder.getString("picture");
            case VOICE: return UZResourcesIDFinder.getString("voice_prefix");
            case LOCATION: return UZResourcesIDFinder.getString("mo_location");
            case VIDEO: return UZResourcesIDFinder.getString("video");
            default: return UZResourcesIDFinder.getString("mo_message");
        }
    }

    /** The list screens' layout with the title bar from the extras; returns the list. */
    static LinearLayout setUp(Activity a) {
        a.setContentView(R.layout.activity_list);
        TextView title = a.findViewById(R.id.list_title);
        Intent in = a.getIntent();
        title.setText(in.getStringExtra("title"));
        String color = in.getStringExtra("titleColor");
        // The colour extras are applied only when non-empty; otherwise the layout's colours stay.
        if (!TextUtils.isEmpty(color)) title.setTextColor(UZUtility.parseCssColor(color));
        color = in.getStringExtra("bgColor");
        if (!TextUtils.isEmpty(color)) title.setBackgroundColor(UZUtility.parseCssColor(color));
        return a.findViewById(R.id.list);
    }

    /** Adds a row with the avatar and name of id to list. */
    static View row(Activity a, LinearLayout list, int layout, String id, JSONObject avatars, JSONObject nicknames) {
        View row = a.getLayoutInflater().inflate(layout, list, false);
        // A missing map or id gives "", which loads the default avatar.
        String avatar = avatars == null ? "" : avatars.optString(id);
        ImageView iv = row.findViewById(R.id.avatar);
        if (TextUtils.isEmpty(avatar)) Glide.with(a).load(R.drawable.ease_default_avatar).into(iv);
        else Glide.with(a).load(avatar).into(iv);
        ((TextView) row.findViewById(R.id.name)).setText(nicknames == null ? id : nicknames.optString(id, id));
        list.addView(row);
        return row;
    }

    /** Opens the chat with id, with the list's extras and Configs as jsmethod_chat would set them. */
    static void openChat(Activity a, String id, int chatType, JSONObject avatars, JSONObject nicknames) {
        // These globals are read by ChatActivity for titles and avatars, so they are set before
        // the chat starts.
        Configs.nicknameJson = nicknames;
        Map<String, String> avatar = new HashMap<>();
        if (avatars != null) {
            // One avatar map serves sent, one-to-one and group avatars alike.
            Configs.avatarJson = Configs.revealAvatarJson = Configs.groupAvatarJson = avatars;
            // The avatar extra is a JSON object {"local": own avatar, "remote": peer avatar}, left
            // empty when there is no map.
            avatar.put("local", avatars.optString(EMClient.getInstance().getCurrentUser()));
            avatar.put("remote", avatars.optString(id));
        }
        // The list's own extras, such as colours, carry over to the chat screen.
        Intent in = new Intent(a, ChatActivity.class).putExtras(a.getIntent())
                .putExtra("userId", id).putExtra("chatType", chatType).putExtra("avatar", new JSONObject(avatar).toString());
        // Removing the list's title lets ChatActivity fall back to the config title, the nickname
        // or the id.
        in.removeExtra("title");
        a.startActivity(in);
    }
}
