/*
 * Shows one chat conversation, keeps its message list in step with the chat client and sends text,
 * location and image messages. onCreate styles the screen from the launching intent's extras,
 * which win over Configs, then loads the conversation and registers this activity as a message
 * listener. Sent messages go through send, which tags them and shows them at once. Received
 * messages for the same conversation reach show via onMessageReceived. Camera and gallery results
 * come back through onActivityResult under request codes 1 and 2. onDestroy unregisters the
 * listener and saves the draft.
 */
package com.dorrobex.vuieasechat.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The chat screen that jsmethod_chat opens: one conversation's messages, the input bar and its panel. */
public class ChatActivity extends BaseActivity implements EMMessageListener {
    /**
     * Unsent input per conversation id, static so it outlives this activity. It is written in
     * onDestroy and read in onCreate, both only when Configs.inputSave is set.
     */
    private static final Map<String, String> drafts = new HashMap<>();
    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22", "\uD83D\uDC4D", "\u2764"};
    private final List<EMMessage> messages = new ArrayList<>();
    private String userId;
    private int chatType;
    private EMConversation conversation;
    private BaseAdapter adapter;
    private EditText input;

    /**
     * Shared by every avatar view; rounds its corners with a radius of Configs.avaterCorner dp.
     */
    private final ViewOutlineProvider corner = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UZUtility.dipToPix(Configs.avaterCorner));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        EaseUI.getInstance().pushActivity(this);
        UzUIEaseChat.mChatActivity = this;
        Intent i = getIntent();
        userId = i.getStringExtra("userId");
        // Chat type codes: 2 is a group, 3 is a chat room, and 1 or any other value is a
        // one-to-one chat.
        chatType = i.getIntExtra("chatType", 1);
        if (i.getBooleanExtra("statusBarAppearance", false) || Configs.statusBarAppearance_config)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        TextView title = findViewById(R.id.tv_title);
        // first takes the first non-empty value. With no title extra, an empty config title and a
        // user missing from nicknameJson (optString gives ""), the title falls back to userId.
        title.setText(first(i.getStringExtra("title"), Configs.chat_title_config, nick(userId), userId));
        String tc = first(i.getStringExtra("titleColor"), Configs.chat_titleColor_config);
        if (tc != null) {
            for (int id : new int[]{R.id.tv_title, R.id.btn_back, R.id.btn_right})
                ((TextView) findViewById(id)).setTextColor(UZUtility.parseCssColor(tc));
        }
        View bar = findViewById(R.id.title_bar);
        // Tries the sources in order and stops at the first one applied: the navigationBarBg extra
        // as an image, the bgColor extra as a colour, the config bar image, then the config
        // colour. An image path that fails to load falls through to the next source.
        if (!bg(bar, i.getStringExtra("navigationBarBg"), true) && !bg(bar, i.getStringExtra("bgColor"), false)
                && !bg(bar, Configs.navigationBarBg_config, true)) bg(bar, Configs.chat_bgColor_config, false);
        // The isPic extra decides whether bg is an image path or a CSS colour.
        bg(findViewById(R.id.chat_root), i.getStringExtra("bg"), i.getBooleanExtra("isPic", false));
        TextView back = findViewById(R.id.btn_back);
        icon(back, first(i.getStringExtra("backImg"), Configs.backImg_config), MyConfig.getInstance().getBackWide(), MyConfig.getInstance().getBackHigh());
        back.setOnClickListener(v -> finish());
        if (Configs.rightButtonInfoJson != null) {
            TextView right = findViewById(R.id.btn_right);
            right.setVisibility(View.VISIBLE);
            right.setText(first(Configs.rightButtonInfoJson.optString("title"), getString(R.string.chat_right)));
            right.setOnClickListener(v -> answer(Configs.rightButtonListener, "conversationId", userId));
        }

        // The final true creates the conversation if none exists yet, so conversation is never
        // looked up as missing here.
        conversation = EMClient.getInstance().chatManager().getConversation(userId, chatType == 2 ? EMConversation.EMConversationType.GroupChat
                : chatType == 3 ? EMConversation.EMConversationType.ChatRoom : EMConversation.EMConversationType.Chat, true);
        // The adapter's list starts as the conversation's loaded messages. Later messages are
        // appended only through show.
        messages.addAll(conversation.getAllMessages());
        conversation.markAllMessagesAsRead();
        adapter = new BaseAdapter() {
            public int getCount() { return messages.size(); }
            public Object getItem(int p) { return messages.get(p); }
            public long getItemId(int p) { return p; }
            // Rows are recycled, so row must set every property it touches for both sent and
            // received messages.
            public View getView(int p, View v, ViewGroup parent) {
                return row(messages.get(p), v != null ? v : getLayoutInflater().inflate(R.layout.item_chat_msg, parent, false));
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        EMClient.getInstance().chatManager().addMessageListener(this);

        input = findViewById(R.id.et_input);
        if (Configs.inputSave && drafts.containsKey(userId)) input.setText(drafts.get(userId));
        findViewById(R.id.btn_send).setOnClickListener(v -> {
            String t = input.getText().toString();
            // Whitespace-only input is ignored, but the text is sent untrimmed.
            if (t.trim().isEmpty()) return;
            input.setText("");
            send(EMMessage.createTxtSendMessage(t, userId));
        });
        findViewById(R.id.btn_record).setOnClickListener(v -> answer(Configs.RecordButtonListener, "conversationId", userId));
        MyConfig c = MyConfig.getInstance();
        View emo = findViewById(R.id.btn_emoticon);
        emo.setVisibility(c.getHideEmoticon() ? View.GONE : View.VISIBLE);
        // The picked emoji is appended to the end of the text, not at the cursor.
        emo.setOnClickListener(v -> new AlertDialog.Builder(this).setItems(EMOJI, (d, w) -> input.append(EMOJI[w])).show());
        View panel = findViewById(R.id.panel);
        findViewById(R.id.btn_more).setOnClickListener(v -> panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        item(R.id.item_taking, c.getHideTaking(), c.getTaking(), v -> {
            // Without the permission this only asks for it; the user must tap again after
            // granting. The result comes back as request code 1.
            if (granted(Manifest.permission.CAMERA)) startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        });
        item(R.id.item_image, c.getHideImage(), c.getImage(), v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2));
        item(R.id.item_location, Configs.hideLocation, c.getLocation(), v -> sendLocation());
        // Voice and video calls are offered only in one-to-one chats.
        boolean noCall = Configs.callishidden || chatType != 1;
        item(R.id.item_voice, noCall, c.getVoice(), v -> call(VoiceCallActivity.class));
        item(R.id.item_video, noCall || Configs.hideVideo, c.getVideo(), v -> call(VideoCallActivity.class));
    }

    /**
     * Returns null when every argument is null or empty, or when there are none.
     */
    private static String first(String... s) {
        for (String x : s) if (!TextUtils.isEmpty(x)) return x;
        return null;
    }

    /**
     * Null when no nickname map is set; "" when the map lacks the user.
     */
    private static String nick(String user) {
        return Configs.nicknameJson == null ? null : Configs.nicknameJson.optString(user);
    }

    /**
     * Returns whether a background was applied. A colour always applies; an image applies only if
     * the local image loads.
     */
    private boolean bg(View v, String s, boolean pic) {
        if (TextUtils.isEmpty(s)) return false;
        if (!pic) {
            v.setBackgroundColor(UZUtility.parseCssColor(s));
            return true;
        }
        Bitmap b = UZUtility.getLocalImage(s);
        if (b != null) v.setBackground(new BitmapDrawable(getResources(), b));
        return b != null;
    }

    /**
     * Leaves the view's drawable unchanged when there is no path or the image fails to load.
     * Otherwise the image is drawn at w by h dp to the left of the text.
     */
    private void icon(TextView t, String path, int w, int h) {
        Bitmap b = TextUtils.isEmpty(path) ? null : UZUtility.getLocalImage(path);
        if (b == null) return;
        Drawable d = new BitmapDrawable(getResources(), b);
        d.setBounds(0, 0, UZUtility.dipToPix(w), UZUtility.dipToPix(h));
        t.setCompoundDrawables(d, null, null, null);
    }

    private void item(int id, boolean hide, String pic, View.OnClickListener l) {
        TextView t = findViewById(id);
        t.setVisibility(hide ? View.GONE : View.VISIBLE);
        icon(t, pic, 32, 32);
        t.setOnClickListener(l);
    }

    /**
     * Reports {key: value} to a script callback. It does nothing when no callback is registered.
     */
    private void answer(UZModuleContext c, String key, String value) {
        if (c == null) return;
        try {
            c.success(new JSONObject().put(key, value), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one message into a recycled or new row. Sent messages use the right avatar and end
     * alignment; received ones use the left avatar and start alignment.
     */
    private View row(EMMessage m, View v) {
        boolean send = m.direct() == EMMessage.Direct.SEND;
        ImageView left = v.findViewById(R.id.iv_avatar_left), right = v.findViewById(R.id.iv_avatar_right);
        left.setVisibility(send ? View.GONE : View.VISIBLE);
        right.setVisibility(send ? View.VISIBLE : View.GONE);
        ImageView av = send ? right : left;
        ViewGroup.LayoutParams lp = av.getLayoutParams();
        // The avatar is square: Configs.avatarSize dp when positive, else 40 dp.
        lp.width = lp.height = UZUtility.dipToPix(Configs.avatarSize > 0 ? Configs.avatarSize : 40);
        av.setLayoutParams(lp);
        av.setOutlineProvider(corner);
        av.setClipToOutline(true);
        // Sent messages take avatars from avatarJson. Received messages use revealAvatarJson in
        // one-to-one chats and groupAvatarJson otherwise. Each map is keyed by sender id.
        JSONObject j = send ? Configs.avatarJson : chatType == 1 ? Configs.revealAvatarJson : Configs.groupAvatarJson;
        // The default avatar is requested first, then the sender's mapped image into the same
        // view.
        Glide.with(this).load(R.drawable.ease_default_avatar).into(av);
        Glide.with(this).load(j == null ? null : j.optString(m.getFrom())).into(av);
        av.setOnClickListener(x -> answer(Configs.AvatarListener, "userId", m.getFrom()));

        TextView t = v.findViewById(R.id.tv_content);
        t.setGravity(send ? Gravity.END : Gravity.START);
        // Defaults are 15 sp black. Text and location messages switch to their configured size and
        // colour only when that size is above zero.
        int size = 15, color = Color.BLACK;
        String s;
        switch (m.getType()) {
            case TXT:
                s = ((EMTextMessageBody) m.getBody()).getMessage();
                if (Configs.txtFontSize > 0) { size = Configs.txtFontSize; color = Configs.txtFontColor; }
                break;
            case LOCATION:
                s = ((EMLocationMessageBody) m.getBody()).getAddress();
                if (Configs.locFontSize > 0) { size = Configs.locFontSize; color = Configs.locFontColor; }
                break;
            // Media and other types show a placeholder string, not their content.
            case IMAGE: s = UZResourcesIDFinder.getString("picture"); break;
            case VOICE: s = UZResourcesIDFinder.getString("voice_prefix"); break;
            case VIDEO: s = UZResourcesIDFinder.getString("video"); break;
            default: s = UZResourcesIDFinder.getString("mo_message");
        }
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        return v;
    }

    /**
     * Must run on the UI thread because it changes the adapter's backing list.
     */
    private void show(EMMessage m) {
        messages.add(m);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the chat type from the same code mapping as the conversation, copies the extension
     * attributes, sends the message and shows it at once without waiting for the send result.
     */
    private void send(final EMMessage m) {
        m.setChatType(chatType == 2 ? EMMessage.ChatType.GroupChat : chatType == 3 ? EMMessage.ChatType.ChatRoom : EMMessage.ChatType.Chat);
        JSONObject ext = MyConfig.getInstance().getMessageExtJSON();
        if (ext != null) for (Iterator<String> k = ext.keys(); k.hasNext(); ) {
            String key = k.next();
            Object o = ext.opt(key);
            // Values are copied with their JSON type where the message supports it; anything else
            // becomes its string. For example, a Double 1.5 is stored as "1.5".
            if (o instanceof Boolean) m.setAttribute(key, (boolean) (Boolean) o);
            else if (o instanceof Integer) m.setAttribute(key, (int) (Integer) o);
            else if (o instanceof Long) m.setAttribute(key, (long) (Long) o);
            else if (o instanceof JSONObject) m.setAttribute(key, (JSONObject) o);
            else if (o instanceof JSONArray) m.setAttribute(key, (JSONArray) o);
            else m.setAttribute(key, o.toString());
        }
        m.setMessageStatusCallback(new EMCallBack() {
            public void onSuccess() { status(true, m); }
            // A failed send reports state false with no message.
            public void onError(int code, String error) { status(false, null); }
            public void onProgress(int progress, String s) { }
        });
        EMClient.getInstance().chatManager().sendMessage(m);
        show(m);
    }

    /**
     * Sends {"reason":"message","state":...} to the chat listener, with the message as JSON added
     * only on success.
     */
    private void status(boolean state, EMMessage m) {
        if (Configs.mChatListenerModule == null) return;
        try {
            JSONObject ret = new JSONObject().put("reason", "message").put("state", state);
            if (state) ret.put("message", UzUIEaseChat.msg2Json(m));
            Configs.mChatListenerModule.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean granted(String p) {
        // Before API 23 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) return true;
        // Request code 3 has no result handling here; the user repeats the action after granting.
        requestPermissions(new String[]{p}, 3);
        return false;
    }

    private void sendLocation() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Uses the last GPS fix, falling back to the network fix; without either, nothing is sent.
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The address text is just the coordinates, for example "31.2,121.5".
        if (l != null) send(EMMessage.createLocationSendMessage(l.getLatitude(), l.getLongitude(), l.getLatitude() + "," + l.getLongitude(), userId));
    }

    private void call(Class<?> c) {
        Intent i = getIntent();
        String me = EMClient.getInstance().getCurrentUser();
        // Passes the peer's and own nickname, each falling back to the id, plus the avatar and
        // background extras this chat was opened with.
        startActivity(new Intent(this, c).putExtra("username", userId).putExtra("isComingCall", false)
                .putExtra("invitee", first(nick(userId), userId)).putExtra("createrNickname", first(nick(me), me))
                .putExtra("avatar", i.getStringExtra("avatar")).putExtra("isPic", i.getBooleanExtra("isPic", false))
                .putExtra("bg", i.getStringExtra("bg")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results send nothing.
        if (resultCode != RESULT_OK || data == null) return;
        // The image is first copied into a cache file named by the current time in milliseconds.
        File f = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            // Code 1 is the camera: without an output target ACTION_IMAGE_CAPTURE returns a small
            // bitmap in the "data" extra, saved here as JPEG at quality 90.
            if (requestCode == 1) {
                ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                byte[] b = new byte[8192];
                // Code 2 is the gallery; the picked content is copied in 8 KB chunks until read
                // returns -1.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any copy error no image message is sent.
            return;
        }
        send(EMMessage.createImageSendMessage(f.getAbsolutePath(), false, userId));
    }

    @Override
    public void onMessageReceived(List<EMMessage> list) {
        // Only messages for this conversation are handled. The UI work is posted to the main
        // thread so that show changes the adapter's list there.
        for (final EMMessage m : list)
            if (userId.equals(m.conversationId())) runOnUiThread(() -> {
                // Marked read at once so the open chat builds no unread count.
                conversation.markMessageAsRead(m.getMsgId());
                show(m);
            });
    }

    /**
     * Commands, read and delivery receipts, recalls and changes are not reflected on this screen.
     */
    public void onCmdMessageReceived(List<EMMessage> list) { }
    public void onMessageRead(List<EMMessage> list) { }
    public void onMessageDelivered(List<EMMessage> list) { }
    public void onMessageRecalled(List<EMMessage> list) { }
    public void onMessageChanged(EMMessage message, Object change) { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops callbacks into a destroyed activity.
        EMClient.getInstance().chatManager().removeMessageListener(this);
        if (Configs.inputSave) drafts.put(userId, input.getText().toString());
        EaseUI.getInstance().popActivity(this);
        // Cleared only if it still points here, so a newer chat screen is not unset.
        if (UzUIEaseChat.mChatActivity == this) UzUIEaseChat.mChatActivity = null;
    }
}
