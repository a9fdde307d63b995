/*
 * Robolectric tests of the chat list and contacts list screens, driven through the module's string
 * calls. Each test makes fresh users and logs in as some of them to send messages or friend
 * requests to the viewer. It then logs in as the viewer, opens the screen and reads its rows by
 * index. The later helper drains the main looper so that posted sends finish before the next step,
 * list waits for the first row, and started takes the intent that a row click fired.
 */
package com.dorrobex.vuieasechat.ui;

import static org.junit.Assert.assertEquals;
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
import com.dorrobex.vuieasechat.ModuleTestBase;
import com.hyphenate.easeui.Configs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ListScreensTest extends ModuleTestBase {
    private void send(String to, String text) throws Exception {
        later("sendText", "{conversationId:'" + to + "',text:'" + text + "'}");
    }

    private void later(String method, String args) throws Exception {
        // The short pause keeps two successive calls from sharing a millisecond. Idling the main
        // looper afterwards runs the work that the stub chat manager posts there, so the send has
        // completed when this returns.
        Thread.sleep(2);
        ask(method, args);
        ShadowLooper.idleMainLooper();
    }

    private static Intent started(Class<?> cls) {
        // Takes the oldest activity start that Robolectric recorded and has not yet handed out; a
        // different screen fails the class name check.
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return in;
    }

    private static LinearLayout list(Activity a) {
        // Rows can be added by posted work, so the looper is drained until the list has a row or
        // three seconds pass; after the timeout an empty list is returned and later assertions
        // fail.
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
        // b is pinned with a red background and nicknamed Bob, so b's row stays first although c's
        // message is newer; c has no nickname, so its row shows the raw user id.
        ask("setConversationToTop", "{conversationId:'" + b + "',bg:'#ff0000'}");
        call("chatList", "{navigationBar:{title:'Chats'},nickname:{" + b + ":'Bob'}}");
        ChatListActivity screen = open(ChatListActivity.class).get();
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
        // These tests expect 1 for a one-to-one chat; the group click in the last test yields 2.
        assertEquals(1, chat.getIntExtra("chatType", 0));

        // a now sends to a new partner, d. The open list keeps two rows until refreshChatList, and
        // then d's conversation lands at index 1, under the pinned row.
        send(d, "later");
        assertEquals(2, l.getChildCount());
        call("refreshChatList", "{}");
        assertEquals(3, l.getChildCount());
        assertEquals("later", text(l, 1, R.id.message));
    }

    @Test
    public void contactsListShowsContactsOpensChatAndRefreshes() throws Exception {
        String a = user(), b = user(), c = user();
        login(b);
        ask("addContact", "{name:'" + a + "'}");
        login(c);
        ask("addContact", "{name:'" + a + "'}");
        login(a);
        // Only b's request is approved here, so the list shows one row; c is approved after the
        // click to check that refreshContactsList picks it up.
        ask("approveFriendRequest", "{name:'" + b + "'}");
        call("contactsList", "{navigationBar:{title:'Friends'},nickname:{" + b + ":'Bob'}}");
        ContactsActivity screen = open(ContactsActivity.class).get();
        assertSame(screen, ContactsActivity.activityInstance);
        LinearLayout l = list(screen);
        assertEquals(1, l.getChildCount());
        assertEquals("Bob", text(l, 0, R.id.name));

        l.getChildAt(0).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(b, chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));

        ask("approveFriendRequest", "{name:'" + c + "'}");
        call("refreshContactsList", "{}");
        for (long end = System.currentTimeMillis() + 3000; l.getChildCount() < 2 && System.currentTimeMillis() < end; )
            ShadowLooper.idleMainLooper();
        assertEquals(c, text(l, 1, R.id.name));
    }

    @Test
    public void chatListPutsNewestFirstAndReloadsOnMessageAndResume() throws Exception {
        String a = user(), x = user(), y = user();
        login(a);
        String group = ask("createGroup", "{name:'g',invitees:['" + x + "']}").getJSONObject("group").getString("groupId");
        later("sendLocation", "{conversationId:'" + x + "',address:'here',latitude:1,longitude:2}");
        later("sendText", "{conversationId:'" + group + "',chatType:'groupChat',text:'hi all'}");
        call("chatList", "{}");
        ActivityController<? extends ChatListActivity> screen = open(ChatListActivity.class);
        LinearLayout l = list(screen.get());
        // The group text was sent last, so the group's conversation is row 0 and, with no nickname
        // option, shows the group id; a sent every message, so no unread badge shows.
        assertEquals(group, text(l, 0, R.id.name));
        assertEquals(View.GONE, l.getChildAt(0).findViewById(R.id.unread).getVisibility());
        assertEquals("[Location]", text(l, 1, R.id.message));
        assertNull(l.getChildAt(1).getBackground());
        l.getChildAt(0).performClick();
        assertEquals(2, started(ChatActivity.class).getIntExtra("chatType", 0));

        // A message from y arrives while the screen is open, and the loop finds y's row without
        // any refresh call; the loop stops only at that row.
        later("sendText", "{conversationId:'" + a + "',from:'" + y + "',text:'back'}");
        int rows = l.getChildCount();
        for (int i = 0; ; i++) {
            if (text(l, i, R.id.name).equals(y)) {
                assertEquals("back", text(l, i, R.id.message));
                break;
            }
        }
        send(x, "again");
        // Sending to x reuses an existing conversation, so after pause and resume the row count is
        // unchanged and x's row rises to the top with the new text.
        screen.pause().resume();
        assertEquals(rows, l.getChildCount());
        assertEquals("again", text(l, 0, R.id.message));
    }
}
