/*
 * Drives the module's jsmethods end to end through the chat SDK. It covers accounts, contacts,
 * groups, muting, conversations, each message type, recall, downloads, read acks, listeners and
 * notifications. Each test registers two fresh users, a and b, and starts logged in as a. Events
 * aimed at the other user are observed by switching accounts with login. Listener lists go on
 * filling across those switches, so assertions read them after the later login. Failures are
 * checked through the err code that every answer here carries.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;

import com.hyphenate.chat.EMClient;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UzUIEaseChatTest extends ModuleTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static, so names stay unique across tests in one run: sdka1 and sdkb1, then sdka2 and sdkb2.
     */
    private static int n;
    private String a, b;

    @Before
    public void setUp() throws Exception {
        a = "sdka" + ++n;
        b = "sdkb" + n;
        // Only a's registration is asserted; b's result is not checked.
        assertTrue(ask("easeRegister", "{username:" + a + ",password:p}").getBoolean("status"));
        ask("easeRegister", "{username:" + b + ",password:p}");
        login(a);
    }

    @After
    public void tearDown() throws Exception {
        // Turns notifications back on, because Configs is static and the receive tests switch
        // msgNotify off.
        call("configureChat", "{msgNotify:true}");
    }

    /** Here every answer carries its err too. */
    @Override
    protected List<JSONObject> call(String name, String args) throws Exception {
        return call(name, args, true);
    }

    private static int code(JSONObject r) throws JSONException {
        // Throws JSONException when the answer has no err, so code also fails a test that expected
        // an error but got none.
        return r.getJSONObject("err").getInt("code");
    }

    private String group(String args) throws Exception {
        // Uses ask because the group answer can come from a worker thread.
        return ask("createGroup", args).getJSONObject("group").getString("groupId");
    }

    private static String id(List<JSONObject> sent) throws JSONException {
        return sent.get(0).getJSONObject("message").getString("messageId");
    }

    /** The distinct "state" values in order (each module ever made forwards group events). */
    private static String states(List<JSONObject> events) {
        Set<String> s = new LinkedHashSet<>();
        // The optString call gives "" when an event has no state. States x, x, y join to "x y", in
        // the order first seen.
        for (JSONObject e : events) s.add(e.optString("state"));
        return String.join(" ", s);
    }

    private File file(String name, String text) throws Exception {
        // Each name can be made only once per test, since newFile fails on a file that already
        // exists.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void accountsLogInAndOut() throws Exception {
        // Registered as a before switching to b, to show that the first connection event after a
        // login is "connected".
        List<JSONObject> conn = call("addConnectionListener", "{}");
        assertTrue(login(b).getBoolean("status"));
        assertEquals("connected", conn.get(0).getString("state"));
        assertEquals(b, EMClient.getInstance().getCurrentUser());
        assertTrue(ask("logout", "{}").getBoolean("status"));
        // The SDK reports no current user once logout has answered.
        assertEquals(null, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void duplicateAccountWrongPasswordUnknownUser() throws Exception {
        // The test expects 203 for a name that is already taken, 202 for a wrong password and 204
        // for a name never registered.
        assertEquals(203, code(ask("easeRegister", "{username:" + a + ",password:q}")));
        // Logs out first so the bad login is not answered by a's open session.
        call("logout", "{}");
        assertEquals(202, code(ask("login", "{username:" + a + ",password:q}")));
        assertEquals(204, code(ask("login", "{username:nobody" + n + ",password:p}")));
    }

    @Test
    public void contactRequestApprovedAndDeleted() throws Exception {
        // Registered as a, the list also collects the events b receives after switching account.
        List<JSONObject> ev = call("addContactListener", "{}");
        assertTrue(call("addContact", "{name:" + b + ",message:hi}").get(0).getBoolean("status"));
        login(b);
        assertEquals("hi", ev.get(0).getString("message"));
        ask("approveFriendRequest", "{name:" + a + "}");
        // After approving, b's contact list holds only a.
        assertEquals("[\"" + a + "\"]", call("getContacts", "{}").get(0).getJSONArray("list").toString());
        login(a);
        call("deleteContact", "{name:" + b + "}");
        login(b);
        // This order covers both sessions: b receives the request, the friendship is added, the
        // approval reaches a, and the removal reaches b.
        assertEquals("friendRequestDidReceiveFromUser friendshipDidAddByUser friendRequestDidApproveByUser"
                + " friendshipDidRemoveByUser", states(ev));
        assertEquals(0, call("getContacts", "{}").get(0).getJSONArray("list").length());
    }

    @Test
    public void contactRequestDeclinedOrAutoAccepted() throws Exception {
        List<JSONObject> ev = call("addContactListener", "{}");
        call("addContact", "{name:" + b + "}");
        login(b);
        ask("declineFriendRequest", "{name:" + a + "}");
        // Once the request is declined, approving the same request fails.
        assertFalse(ask("approveFriendRequest", "{name:" + a + "}").getBoolean("status"));
        call("setAutoAcceptFriendInvitation", "{isAutoAcceptFriendInvitation:true}");
        // This time b sends the request. No approve call follows, so a gets b as a contact through
        // the auto-accept setting turned on just before.
        call("addContact", "{name:" + a + "}");
        login(a);
        assertEquals("friendRequestDidReceiveFromUser friendRequestDidDeclineByUser friendshipDidAddByUser", states(ev));
        assertEquals(b, call("getContacts", "{}").get(0).getJSONArray("list").get(0));
    }

    @Test
    public void groupsChangeListAndOnlyOwnerDestroys() throws Exception {
        JSONObject g = ask("createGroup", "{name:g1,invitees:[" + b + "],style:public}").getJSONObject("group");
        assertEquals(a, g.getString("owner"));
        // Counts the owner plus the one invitee, hence 2.
        assertEquals(2, g.getInt("memberCount"));
        assertTrue(g.getBoolean("isPublic"));
        String id = g.getString("groupId");
        assertTrue(call("changeGroupSubject", "{groupId:" + id + ",groupName:g2}").get(0).getBoolean("status"));
        // After the ownership moves to b, a can no longer destroy the group (603), but b can.
        // After that the group is unknown (600).
        ask("changeOwner", "{groupId:" + id + ",newOwner:" + b + "}");
        g = ask("getGroupInfo", "{id:" + id + "}").getJSONObject("group");
        assertEquals("g2 " + b, g.getString("subject") + " " + g.getString("owner"));
        assertTrue(call("getGroupsListFromServer", "{}").get(0).getJSONArray("groups").toString().contains(id));
        assertTrue(call("getAllPublicGroups", "{}").get(0).getJSONArray("groups").toString().contains(id));
        // pageSize 1 limits the page to a single group.
        assertEquals(1, call("getAllPublicGroups", "{pageSize:1}").get(0).getJSONArray("groups").length());
        assertEquals(603, code(call("destroyGroup", "{id:" + id + "}").get(0)));
        login(b);
        assertTrue(call("destroyGroup", "{id:" + id + "}").get(0).getBoolean("status"));
        assertEquals(600, code(ask("getGroupInfo", "{id:" + id + "}")));
    }

    @Test
    public void invitationAcceptedThenRemoved() throws Exception {
        List<JSONObject> ev = call("addGroupListener", "{}");
        // Turned off so that b receives an invitation event and accepts it explicitly, instead of
        // being added at once.
        call("setAutoAcceptGroupInvitation", "{isAutoAcceptGroupInvitation:false}");
        String id = group("{name:m,style:ownerInvite}");
        assertTrue(call("inviteUser", "{groupId:" + id + ",names:[" + b + "],message:come}").get(0).getBoolean("status"));
        login(b);
        // The invite message reaches b as receiveReason.
        assertEquals("come", ev.get(0).getString("receiveReason"));
        assertTrue(call("acceptInvitationFromGroup", "{groupId:" + id + ",username:" + a + "}").get(0).getBoolean("status"));
        login(a);
        call("removeMembersFromGroup", "{groupId:" + id + ",names:[" + b + "]}");
        login(b);
        assertEquals("groupInvitationDidReceive userJoin groupInvitationDidAccept userLeave receiveLeavedGroup", states(ev));
    }

    @Test
    public void openFullAndApprovalGroups() throws Exception {
        List<JSONObject> ev = call("addGroupListener", "{}");
        // p is public, o uses the default style and f has room for one member. For b, the test
        // expects 603 joining p directly, 604 joining the full f, and a successful join of o.
        String p = group("{name:p,style:public}"), o = group("{name:o}"), f = group("{name:f,userCount:1}");
        login(b);
        assertEquals(603, code(call("joinPublicGroup", "{groupId:" + p + "}").get(0)));
        assertEquals(604, code(call("joinPublicGroup", "{groupId:" + f + "}").get(0)));
        assertTrue(call("joinPublicGroup", "{groupId:" + o + "}").get(0).getBoolean("status"));
        // Joining p goes through a request that a approves, after which memberCount is 2.
        call("requestToJoinPublicGroup", "{groupId:" + p + ",aMessage:pls}");
        call("leaveGroup", "{groupId:" + o + "}");
        login(a);
        call("approveJoinGroupRequest", "{groupId:" + p + ",username:" + b + "}");
        assertEquals(2, ask("getGroupInfo", "{id:" + p + "}").getJSONObject("group").getInt("memberCount"));
        login(b);
        assertEquals("userJoin joinGroupReceive userLeave joinGroupApprove", states(ev));
    }

    @Test
    public void mutedMemberCannotSendUntilUnmuted() throws Exception {
        // st gets one answer per send, and its state says whether that send went through.
        List<JSONObject> ev = call("addGroupListener", "{}"), st = call("addChatListener", "{}");
        String id = group("{name:q,invitees:[" + b + "]}");
        assertTrue(call("muteMembers", "{groupId:" + id + ",muteMembers:[" + b + "]}").get(0).getBoolean("status"));
        login(b);
        String send = "{conversationId:" + id + ",chatType:groupChat,text:x}";
        // b's first send happens while b is muted and is expected to fail.
        call("sendText", send);
        // b is not the owner, so b cannot unmute itself (603).
        assertEquals(603, code(call("unmuteMembers", "{groupId:" + id + ",muteMembers:[" + b + "]}").get(0)));
        login(a);
        call("unmuteMembers", "{groupId:" + id + ",muteMembers:[" + b + "]}");
        login(b);
        call("sendText", send);
        login(a);
        // A 100 ms mute, and the 150 ms sleep lets it run out, so b's third send goes through.
        call("muteMembers", "{groupId:" + id + ",muteMembers:[" + b + "],muteMilliseconds:100}");
        login(b);
        Thread.sleep(150);
        call("sendText", send);
        assertEquals("false true true", st.get(0).getBoolean("state") + " " + st.get(1).getBoolean("state")
                + " " + st.get(2).getBoolean("state"));
        assertEquals("userJoin didJoinGroup muteMember unmuteMember", states(ev));
    }

    @Test
    public void conversationsPageMarkAndDelete() throws Exception {
        String[] ids = new String[3];
        // Sends t0, t1 and t2 to b, keeping the ids in send order.
        for (int i = 0; i < 3; i++) ids[i] = id(call("sendText", "{conversationId:" + b + ",text:t" + i + "}"));
        call("setConversationToTop", "{conversationId:" + b + ",isTop:true}");
        JSONObject c = call("getConversation", "{conversationId:" + b + "}").get(0).getJSONObject("conversation");
        assertEquals("t2", c.getJSONObject("latestMessage").getJSONObject("body").getString("text"));
        // ext comes back as a JSON string that holds the isTop flag set just above.
        assertTrue(new JSONObject(c.getString("ext")).getBoolean("isTop"));
        assertEquals(3, call("getConversationsById", "{conversationId:" + b + "}").get(0).getJSONArray("messages").length());
        // Paging the local store back from ids[2] with pagesize 1 gives the message just before
        // it, ids[1].
        JSONArray page = call("loadMessageFromDB", "{conversationId:" + b + ",startMsgId:" + ids[2] + ",pagesize:1}")
                .get(0).getJSONArray("messages");
        assertEquals(ids[1], page.getJSONObject(0).getString("messageId"));
        JSONObject h = call("fetchHistoryMessagesFromServer", "{conversationId:" + b + ",pagesize:2}").get(0);
        // A server page of 2 returns two messages, and its cursor equals ids[1].
        assertEquals(ids[1] + " 2", h.getString("cursor") + " " + h.getJSONArray("messages").length());
        login(b);
        String conv = "{conversationId:" + a + ",type:chat,messageId:" + ids[0] + "}";
        // b starts with all three unread; marking ids[0] leaves 2, and marking all leaves 0.
        assertEquals(3, call("getConversation", conv).get(0).getJSONObject("conversation").getInt("unreadMessagesCount"));
        call("markMessageAsRead", conv);
        assertEquals(2, call("getConversation", conv).get(0).getJSONObject("conversation").getInt("unreadMessagesCount"));
        call("markAllMessagesAsRead", conv);
        JSONObject all = call("getAllConversations", "{}").get(0).getJSONArray("conversations").getJSONObject(0);
        assertEquals(a + " 0", all.getString("conversationId") + " " + all.getInt("unreadMessagesCount"));
        assertEquals("receive", call("loadMessageWithId", conv).get(0).getJSONObject("message").getString("direction"));
        assertTrue(call("deleteConversation", conv).get(0).getBoolean("status"));
        // Deleting a second time fails because the conversation is already gone.
        assertFalse(call("deleteConversation", conv).get(0).getBoolean("status"));
        assertEquals(0, call("getConversationsById", conv).get(0).getJSONArray("messages").length());
        assertFalse(call("loadMessageWithId", conv).get(0).getBoolean("status"));
        call("logout", "{}");
        // After logout, the server history fetch fails with 201.
        assertEquals(201, code(call("fetchHistoryMessagesFromServer", conv).get(0)));
    }

    @Test
    public void chatAndConversationTypes() throws Exception {
        List<JSONObject> st = call("addChatListener", "{}");
        String id = group("{name:t,invitees:[" + b + "]}");
        call("sendText", "{conversationId:" + id + ",chatType:groupChat,text:g}");
        // The is_group_voice_call ext on a one-to-one send is expected to file b's conversation as
        // groupChat.
        call("sendText", "{conversationId:" + b + ",text:v,ext:'{\"is_group_voice_call\":true}'}");
        // Sending to a chat room the user never joined is expected to fail, which is the third
        // false state.
        call("sendText", "{conversationId:room" + n + ",chatType:chatRoom,text:r}");
        assertEquals("true true false", st.get(0).getBoolean("state") + " " + st.get(1).getBoolean("state")
                + " " + st.get(2).getBoolean("state"));
        JSONArray all = call("getAllConversations", "{}").get(0).getJSONArray("conversations");
        JSONObject types = new JSONObject();
        for (int i = 0; i < all.length(); i++) types.put(all.getJSONObject(i).getString("conversationId"), all.getJSONObject(i).getString("type"));
        assertEquals("groupChat groupChat chatRoom", types.get(id) + " " + types.get(b) + " " + types.get("room" + n));
        login(b);
        JSONObject g = call("getConversation", "{conversationId:" + id + ",type:groupChat}").get(0).getJSONObject("conversation");
        // b sees the group's latest message with chatType groupChat.
        assertEquals("groupChat", g.getJSONObject("latestMessage").getString("chatType"));
    }

    @Test
    public void sendsEveryKindWithStatus() throws Exception {
        List<JSONObject> st = call("addChatListener", "{}");
        File img = tmp.newFile("i.png"), f = file("f.txt", "data");
        try (FileOutputStream o = new FileOutputStream(img)) {
            // A 4×3 PNG, so the image body reports width 4.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        String to = "{conversationId:" + b + ",";
        call("sendText", to + "text:hi}");
        call("sendImage", to + "path:'" + img + "'}");
        call("sendLocation", to + "address:Here,latitude:1.5,longitude:2.5}");
        call("sendVoice", to + "path:'" + f + "',length:3}");
        // Voice, video and file all reuse the 4-byte "data" file, which is why fileLength is 4.
        call("sendVideo", to + "path:'" + f + "',thumbPath:'" + img + "',length:4}");
        call("sendFile", to + "path:'" + f + "'}");
        call("sendCmd", to + "action:ping,ext:'{\"k\":1}'}");
        JSONObject[] body = new JSONObject[7];
        // st fills in send order, so index i is the i-th send above, seven in total.
        for (int i = 0; i < 7; i++) {
            assertTrue(st.get(i).getBoolean("state"));
            body[i] = st.get(i).getJSONObject("message").getJSONObject("body");
        }
        assertEquals("hi", body[0].getString("text"));
        assertEquals(4, body[1].getJSONObject("size").getInt("width"));
        assertEquals("Here 2.5", body[2].getString("address") + " " + body[2].getDouble("longitude"));
        assertEquals(3, body[3].getInt("duration"));
        assertEquals("4 4", body[4].getInt("duration") + " " + body[4].getLong("fileLength"));
        assertEquals("f.txt", body[5].getString("displayName"));
        assertEquals("ping", body[6].getString("action"));
        assertEquals(1, st.get(6).getJSONObject("message").getJSONObject("ext").getInt("k"));
    }

    @Test
    public void recallDownloadAndReadAck() throws Exception {
        List<JSONObject> read = call("addMessageListener", "{name:read}");
        String to = "{conversationId:" + b + ",";
        String fid = id(call("sendFile", to + "path:'" + file("f.txt", "data") + "'}"));
        String tid = id(call("sendText", to + "text:x}")), rid = id(call("sendText", to + "text:oops}"));
        // The recalled message never reaches b, so b's conversation holds only the file and the
        // text x.
        assertTrue(call("recallMessage", to + "messageId:" + rid + "}").get(0).getBoolean("status"));
        login(b);
        JSONObject d = call("downloadMessageAttachments", "{messageId:" + fid + "}").get(0)
                .getJSONObject("message").getJSONObject("body");
        // The expected status string is exactly "successed", and the downloaded file holds the
        // original text.
        assertEquals("successed", d.getString("downloadStatus"));
        assertEquals("data", new String(Files.readAllBytes(new File(d.getString("localPath")).toPath()), "UTF-8"));
        assertEquals(2, call("getConversationsById", "{conversationId:" + a + "}").get(0).getJSONArray("messages").length());
        assertTrue(call("sendMessageReadAck", "{conversationId:" + a + ",messageId:" + tid + "}").get(0)
                .getJSONObject("message").getBoolean("isRead"));
        login(a);
        // The read ack reaches a's read listener only after a logs back in.
        JSONObject r = read.get(0).getJSONArray("messages").getJSONObject(0);
        assertEquals(tid + " true", r.getString("messageId") + " " + r.getBoolean("isReadAcked"));
    }

    @Test
    public void recallUnknownOrReceivedFails() throws Exception {
        String tid = id(call("sendText", "{conversationId:" + b + ",text:x}"));
        // Recalling an unknown id, or a message b received rather than sent, fails with -1.
        assertEquals(-1, code(call("recallMessage", "{messageId:nope}").get(0)));
        login(b);
        assertEquals(-1, code(call("recallMessage", "{messageId:" + tid + "}").get(0)));
        // Sending a read ack for an unknown id fails.
        assertFalse(call("sendMessageReadAck", "{conversationId:" + a + ",messageId:nope}").get(0).getBoolean("status"));
    }

    @Test
    public void messageListenersHearAndStop() throws Exception {
        // One list per event name, all registered as a.
        List<JSONObject> rec = call("addMessageListener", "{name:receive}"), cmd = call("addMessageListener", "{name:cmdReceive}"),
                del = call("addMessageListener", "{name:deliver}"), chg = call("addMessageListener", "{name:msgChange}"),
                conv = call("addMessageListener", "{name:conversationListDidUpdate}");
        call("sendText", "{conversationId:" + b + ",text:hi}");
        // a's own send updates the conversation list exactly once.
        assertEquals(1, conv.size());
        assertEquals("successed", chg.get(0).getJSONArray("messages").getJSONObject(0).getString("status"));
        login(b);
        call("sendCmd", "{conversationId:" + a + ",action:go}");
        // The receive listener is removed before b replies, so a's later login adds nothing. rec
        // keeps only the "hi" that b received.
        call("removeMessageListener", "{name:receive}");
        call("sendText", "{conversationId:" + a + ",text:back}");
        login(a);
        assertEquals(1, rec.size());
        assertEquals("hi", rec.get(0).getJSONArray("messages").getJSONObject(0).getJSONObject("body").getString("text"));
        assertEquals("go", cmd.get(0).getJSONArray("messages").getJSONObject(0).getJSONObject("body").getString("action"));
        // a sees the delivery ack for "hi" after logging back in.
        assertTrue(del.get(0).getJSONArray("messages").getJSONObject(0).getBoolean("isDeliverAcked"));
    }

    /**
     * Applies the notification settings, sends "hello" from a to b, then logs in as b so the
     * message arrives there.
     */
    private NotificationManager receive(String configure) throws Exception {
        call("configureChat", configure);
        call("sendText", "{conversationId:" + b + ",text:hello}");
        login(b);
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void receivedMessageNotifiesOnChannel() throws Exception {
        // The config names no channel, so chanleId falls back to 113 and the channel is created by
        // the notifier at high importance.
        new MyApplication().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo(file("config.xml",
                "<widget><feature name=\"UIEaseChat\"><param name=\"chatServer\" value=\"localhost\"/></feature></widget>")));
        NotificationManager nm = receive("{msgNotify:true}");
        Notification no = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("113", no.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("113").getImportance());
        assertEquals("hello", no.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries the sender, a, as the userId extra.
        assertEquals(a, shadowOf(no.contentIntent).getSavedIntent().getStringExtra("userId"));
    }

    @Test
    public void toneAndVibrationOnlyWhenNotifyOff() throws Exception {
        // With msgNotify off, nothing is posted, yet vibration still happens because msgVibrate is
        // on.
        assertTrue(shadowOf(receive("{msgNotify:false,msgVibrate:true}")).getAllNotifications().isEmpty());
        Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
    }
}
