package com.dorrobex.vuieasechat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.easeui.Configs;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private UzUIEaseChat module;
    private JSONObject answer;

    @Before
    public void setUp() {
        module = new UzUIEaseChat(Robolectric.buildActivity(EntranceActivity.class).setup().get().getWebView());
    }

    private UZModuleContext ctx(String args) throws Exception {
        answer = null;
        return new UZModuleContext(new JSONObject(args), (ret, err, d) -> answer = ret);
    }

    /** Calls a jsmethod that answers and waits for its answer. */
    private void call(String name, String args) throws Exception {
        UzUIEaseChat.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, ctx(args));
        for (long end = System.currentTimeMillis() + 3000; answer == null && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertNotNull(name, answer);
    }

    private String user() throws Exception {
        String u = "u" + System.nanoTime();
        call("easeRegister", "{username:'" + u + "',password:'p'}");
        return u;
    }

    private void login(String u) throws Exception {
        call("logout", "{}");
        call("login", "{username:'" + u + "',password:'p'}");
    }

    private void send(String to, String text) throws Exception {
        later("sendText", "{conversationId:'" + to + "',text:'" + text + "'}");
    }

    private void later(String method, String args) throws Exception {
        Thread.sleep(2);
        call(method, args);
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    private static Intent started(Class<?> cls) {
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return in;
    }

    private static LinearLayout list(Activity a) {
        for (long end = System.currentTimeMillis() + 3000; ((LinearLayout) a.findViewById(R.id.list)).getChildCount() == 0
                && System.currentTimeMillis() < end; ) ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.list);
    }

    private static String text(LinearLayout list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void chatListShowsTopFirstOpensChatAndRefreshes() throws Exception {
        String a = user(), b = user(), c = user(), d = user();
        login(b);
        send(a, "from b");
        login(c);
        send(a, "from c");
        login(a);
        call("setConversationToTop", "{conversationId:'" + b + "',bg:'#ff0000'}");
        module.jsmethod_chatList(ctx("{navigationBar:{title:'Chats'},nickname:{" + b + ":'Bob'}}"));
        ChatListActivity screen = open(ChatListActivity.class);
        assertSame(screen, Configs.ChatListActivity);
        assertEquals("Chats", ((TextView) screen.findViewById(R.id.list_title)).getText().toString());
        LinearLayout l = list(screen);
        assertEquals("Bob", text(l, 0, R.id.name));
        assertEquals("from b", text(l, 0, R.id.message));
        assertEquals("1", text(l, 0, R.id.unread));
        assertEquals(Color.RED, ((ColorDrawable) l.getChildAt(0).getBackground()).getColor());
        assertEquals(c, text(l, 1, R.id.name));

        l.getChildAt(0).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(b, chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));

        send(d, "later");
        assertEquals(2, l.getChildCount());
        module.jsmethod_refreshChatList(ctx("{}"));
        assertEquals(3, l.getChildCount());
        assertEquals("later", text(l, 1, R.id.message));
    }

    @Test
    public void contactsListShowsContactsOpensChatAndRefreshes() throws Exception {
        String a = user(), b = user(), c = user();
        login(b);
        call("addContact", "{name:'" + a + "'}");
        login(c);
        call("addContact", "{name:'" + a + "'}");
        login(a);
        call("approveFriendRequest", "{name:'" + b + "'}");
        module.jsmethod_contactsList(ctx("{navigationBar:{title:'Friends'},nickname:{" + b + ":'Bob'}}"));
        ContactsActivity screen = open(ContactsActivity.class);
        assertSame(screen, ContactsActivity.activityInstance);
        LinearLayout l = list(screen);
        assertEquals(1, l.getChildCount());
        assertEquals("Bob", text(l, 0, R.id.name));

        l.getChildAt(0).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(b, chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));

        call("approveFriendRequest", "{name:'" + c + "'}");
        module.jsmethod_refreshContactsList(ctx("{}"));
        for (long end = System.currentTimeMillis() + 3000; l.getChildCount() < 2 && System.currentTimeMillis() < end; )
            ShadowLooper.idleMainLooper();
        assertEquals(c, text(l, 1, R.id.name));
    }

    @Test
    public void chatListPutsNewestFirstAndReloadsOnMessageAndResume() throws Exception {
        String a = user(), x = user(), y = user();
        login(a);
        call("createGroup", "{name:'g',invitees:['" + x + "']}");
        String group = answer.getJSONObject("group").getString("groupId");
        later("sendLocation", "{conversationId:'" + x + "',address:'here',latitude:1,longitude:2}");
        later("sendText", "{conversationId:'" + group + "',chatType:'groupChat',text:'hi all'}");
        module.jsmethod_chatList(ctx("{}"));
        ActivityController<ChatListActivity> screen = Robolectric.buildActivity(ChatListActivity.class, started(ChatListActivity.class)).setup();
        LinearLayout l = list(screen.get());
        assertEquals(group, text(l, 0, R.id.name));
        assertEquals(View.GONE, l.getChildAt(0).findViewById(R.id.unread).getVisibility());
        assertEquals("[Location]", text(l, 1, R.id.message));
        assertNull(l.getChildAt(1).getBackground());
        l.getChildAt(0).performClick();
        assertEquals(2, started(ChatActivity.class).getIntExtra("chatType", 0));

        later("sendText", "{conversationId:'" + a + "',from:'" + y + "',text:'back'}");
        int rows = l.getChildCount();
        for (int i = 0; ; i++) {
            if (text(l, i, R.id.name).equals(y)) {
                assertEquals("back", text(l, i, R.id.message));
                break;
            }
        }
        send(x, "again");
        screen.pause().resume();
        assertEquals(rows, l.getChildCount());
        assertEquals("again", text(l, 0, R.id.message));
    }
}
