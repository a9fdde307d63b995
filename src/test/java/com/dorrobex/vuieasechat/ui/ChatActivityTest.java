/*
 * Opens ChatActivity through the chat API and checks the title, message list, sending, button
 * listeners, panel item visibility, draft keeping and the empty-id guard. Settings passed to
 * configureChat act as defaults that the per-call chat args override. Tests without a real peer
 * use ids built from a static counter, so each starts on a new conversation.
 */
package com.dorrobex.vuieasechat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.ModuleTestBase;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChatActivityTest extends ModuleTestBase {
    /**
     * Shared across tests in one run so that each "dpeer" id is distinct.
     */
    private static int n;

    /**
     * Starts the chat with the given args, then opens the activity that call launched.
     */
    private ActivityController<? extends ChatActivity> open(String args) throws Exception {
        call("chat", args);
        return open(ChatActivity.class);
    }

    private static String text(ChatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chatShowsSendsAnswersAndCloses() throws Exception {
        String me = user(), peer = user();
        login(peer);
        // peer sends "hi" first, so the conversation already holds one message when me opens it.
        call("sendText", "{conversationId:" + me + ",text:hi}");
        login(me);
        call("configureChat", "{rightButtonInfo:{title:Info}}");
        List<JSONObject> right = call("addRightButtonListener", "{}");
        List<JSONObject> avatar = call("addAvatarListener", "{}");
        List<JSONObject> sent = call("addChatListener", "{}");
        ChatActivity a = open("{conversationId:" + peer + ",navigationBar:{title:Talk}}").get();
        // The module keeps the open chat screen in a static field that closeConversation can act
        // on.
        assertEquals(a, UzUIEaseChat.mChatActivity);
        assertEquals("Talk", text(a, R.id.tv_title));
        ListView list = a.findViewById(R.id.list);
        // Row 0 is built straight from the adapter so its views can be inspected and clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hi", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

        ((TextView) a.findViewById(R.id.et_input)).setText("hello");
        a.findViewById(R.id.btn_send).performClick();
        // The second click comes after the input was cleared by the first send. The test expects
        // one send event and just two rows, hi and hello.
        a.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        List<EMMessage> msgs = EMClient.getInstance().chatManager().getConversation(peer, EMConversation.EMConversationType.Chat).getAllMessages();
        assertEquals("hello", ((EMTextMessageBody) msgs.get(1).getBody()).getMessage());
        assertEquals(1, sent.size());
        assertEquals("hello", sent.get(0).getJSONObject("message").getJSONObject("body").getString("text"));
        // state true marks a successful send in the chat listener payload.
        assertTrue(sent.get(0).getBoolean("state"));

        a.findViewById(R.id.btn_right).performClick();
        assertEquals(peer, right.get(0).getString("conversationId"));
        // The avatar on the peer's row reports the peer's id to the avatar listener.
        row.findViewById(R.id.iv_avatar_left).performClick();
        assertEquals(peer, avatar.get(0).getString("userId"));

        call("closeConversation", "{}");
        assertTrue(a.isFinishing());

        // An empty conversation id shows a toast and starts no activity.
        call("chat", "{conversationId:''}");
        assertEquals("The conversation id is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void titleAndItsColourFallBackToConfigNicknameThenId() throws Exception {
        String peer = "dpeer" + ++n;
        // With an empty navigationBar in the args, the configured title and colour apply, and the
        // colour is also used on the back and right buttons.
        call("configureChat", "{navigationBar:{title:Cfg,titleColor:'#FF0000'}}");
        ChatActivity a = open("{conversationId:" + peer + ",navigationBar:{}}").get();
        assertEquals("Cfg", text(a, R.id.tv_title));
        for (int id : new int[]{R.id.btn_back, R.id.btn_right})
            assertEquals(0xFFFF0000, ((TextView) a.findViewById(id)).getCurrentTextColor());
        // The config bar is cleared. A nickname keyed by the conversation id then becomes the
        // title, and the args' titleColor is used.
        call("configureChat", "{navigationBar:{}}");
        a = open("{conversationId:" + peer + ",navigationBar:{titleColor:'#00FF00'},nickname:{" + peer + ":Bob}}").get();
        assertEquals("Bob", text(a, R.id.tv_title));
        assertEquals(0xFF00FF00, ((TextView) a.findViewById(R.id.btn_back)).getCurrentTextColor());
        // With no title or nickname anywhere, the title falls back to the conversation id, and the
        // buttons use the default colour 0xFF3F51B5.
        a = open("{conversationId:" + peer + ",navigationBar:{}}").get();
        assertEquals(peer, text(a, R.id.tv_title));
        assertEquals(0xFF3F51B5, ((TextView) a.findViewById(R.id.btn_back)).getCurrentTextColor());
    }

    @Test
    public void panelItemsFollowTheirFlags() throws Exception {
        String peer = "dpeer" + ++n;
        // taking, emoticon and location are hidden through the config, while video is hidden
        // through the chat args.
        call("configureChat", "{hideTaking:true,hideEmoticon:true,hideLocation:true}");
        ChatActivity a = open("{conversationId:" + peer + ",navigationBar:{},hideVideo:true}").get();
        int[] ids = {R.id.item_taking, R.id.item_image, R.id.item_location, R.id.item_voice, R.id.item_video, R.id.btn_emoticon};
        int[] want = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < ids.length; i++) assertEquals(want[i], a.findViewById(ids[i]).getVisibility());
        a.findViewById(R.id.item_voice).performClick();
        // The voice item starts VoiceCallActivity with the peer as the username extra.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(peer, call.getStringExtra("username"));

        call("configureChat", "{hideTaking:false,hideEmoticon:false,hideLocation:false}");
        // After the flags are reset, a group chat shows taking again but hides the voice item.
        a = open("{conversationId:" + peer + ",navigationBar:{},chatType:groupChat}").get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_taking).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.item_voice).getVisibility());
    }

    @Test
    public void draftIsKeptOnlyWithInputSave() throws Exception {
        String peer = "dpeer" + ++n, args = "{conversationId:" + peer + ",navigationBar:{}}";
        // input:true keeps the unsent text across destroy and reopen of the same conversation.
        call("configureChat", "{input:true}");
        ActivityController<? extends ChatActivity> c = open(args);
        ((TextView) c.get().findViewById(R.id.et_input)).setText("draft");
        c.pause().stop().destroy();
        c = open(args);
        assertEquals("draft", text(c.get(), R.id.et_input));
        c.pause().stop().destroy();
        // Without input in the config, a reopened screen starts with an empty input.
        call("configureChat", "{}");
        assertEquals("", text(open(args).get(), R.id.et_input));
    }
}
