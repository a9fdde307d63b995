/*
 * Exercises the one-to-one call screens opened by makeCall, by chatInvite and by an incoming call.
 * The tests check the shown name, state text, background colour, listener payloads and the record
 * message each call leaves in the conversation. An incoming call is simulated by destroying the
 * caller's screen and logging in as the peer on the same process. Listener lists are registered
 * before the action and read after it, because events are appended as they happen.
 */
package com.dorrobex.vuieasechat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.ModuleTestBase;
import com.hyphenate.easeui.Configs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class CallScreensTest extends ModuleTestBase {
    private String me, peer;

    @Before
    public void setUp() throws Exception {
        me = user();
        peer = user();
        login(me);
    }

    private ActivityController<? extends CallActivity> makeCall(String args) throws Exception {
        // An empty args string adds nothing, so the JSON stays {username:peer}. Otherwise the args
        // are appended after a comma.
        call("makeCall", "{username:" + peer + (args.isEmpty() ? "" : "," + args) + "}");
        return open(CallActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int bgColor(Activity a) {
        // The cast requires the content background to be a plain colour; a bitmap background would
        // throw here.
        return ((ColorDrawable) a.findViewById(android.R.id.content).getBackground()).getColor();
    }

    private JSONObject lastRecord(String conversationId) throws Exception {
        // Reads the latestMessage of the first result, which is where the call record lands.
        return call("getConversation", "{conversationId:" + conversationId + "}").get(0)
                .getJSONObject("conversation").getJSONObject("latestMessage");
    }

    @Test
    public void makeCallShowsCalleeAndCloseCallEnds() throws Exception {
        List<JSONObject> ends = call("addCallEndListener", "{}");
        List<JSONObject> states = call("addCallStateListener", "{}");
        // callHint.connecting replaces the caller's state text while the call rings.
        call("configureChat", "{callHint:{connecting:'Ringing Bob'}}");
        // The caller's screen shows the invitee nickname. bg '#ff0000' is parsed with full alpha,
        // giving 0xffff0000.
        CallActivity a = makeCall("nickname:{maker:Me,invitee:Bob},bg:'#ff0000'").get();
        assertTrue(a instanceof VoiceCallActivity);
        assertTrue(Configs.isVoiceCalling);
        assertEquals("Bob", text(a, R.id.tv_nick));
        assertEquals("Ringing Bob", text(a, R.id.tv_call_state));
        assertEquals(0xffff0000, bgColor(a));
        assertEquals("connecting", states.get(0).getString("state"));

        // Ending before the peer answers gives reason 0 and callType 0 for a voice call, and the
        // record reads Cancelled.
        call("closeCall", "{}");
        assertTrue(a.isFinishing());
        JSONObject end = ends.get(0);
        assertEquals(0, end.getInt("reason"));
        assertEquals(0, end.getInt("callType"));
        assertEquals(me, end.getString("localName"));
        assertEquals(peer, end.getString("remoteName"));
        assertTrue(end.getBoolean("isCaller"));
        JSONObject record = lastRecord(peer);
        assertEquals("Cancelled", record.getJSONObject("body").getString("text"));
        assertTrue(record.getJSONObject("ext").getBoolean("is_voice_call"));
    }

    @Test
    public void incomingCallOpensAfterLoginAndIsAnsweredPausedAndEnded() throws Exception {
        List<JSONObject> received = call("addCallEventListener", "{name:callDidReceive}");
        List<JSONObject> states = call("addCallStateListener", "{}");
        // The caller's screen is torn down so that only the incoming side remains once peer logs
        // in.
        makeCall("nickname:{maker:Ann,invitee:Bob},bg:'#00ff00'").pause().stop().destroy();
        login(peer);
        // The end listener is added after switching to peer, so it reports from the callee's side.
        List<JSONObject> ends = call("addCallEndListener", "{}");
        assertEquals(me, received.get(0).getString("caller"));
        assertEquals("voice", received.get(0).getString("type"));
        CallActivity b = open(CallActivity.class).get();
        // The callee sees the maker nickname Ann and the caller's bg colour, 0xff00ff00.
        assertEquals("Ann", text(b, R.id.tv_nick));
        assertEquals(0xff00ff00, bgColor(b));
        assertEquals("Invites you to a voice call", text(b, R.id.tv_call_state));

        b.findViewById(R.id.btn_answer_call).performClick();
        assertEquals("accepted", states.get(states.size() - 1).getString("state"));
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_in_call).getVisibility());
        // Pausing activates the mute icon and reports voice_pause as the newest state; resuming
        // clears the icon.
        call("pauseCall", "{}");
        assertTrue(b.findViewById(R.id.iv_mute).isActivated());
        assertEquals("voice_pause", states.get(states.size() - 1).getString("state"));
        call("resumeCall", "{}");
        assertFalse(b.findViewById(R.id.iv_mute).isActivated());
        call("setHandsFreeEnable", "{enable:false}");
        assertFalse(b.findViewById(R.id.iv_handsfree).isClickable());
        call("setHandsFreeEnable", "{enable:true}");
        assertTrue(b.findViewById(R.id.iv_handsfree).isClickable());

        // Three seconds pass between answering and closing, so the end event reports time 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        call("closeCall", "{}");
        assertTrue(b.isFinishing());
        JSONObject end = ends.get(0);
        // Ending an answered call gives reason 2, and the conversation id is the caller's name.
        assertEquals(2, end.getInt("reason"));
        assertEquals(3, end.getInt("time"));
        assertFalse(end.getBoolean("isCaller"));
        assertEquals(peer, end.getString("localName"));
        assertEquals(me, end.getString("conversationId"));
        // The optional space in the pattern accepts the duration label with or without a trailing
        // space.
        assertTrue(lastRecord(me).getJSONObject("body").getString("text").matches("Call duration ?00:03"));
    }

    @Test
    public void ringingIncomingCallIsRejected() throws Exception {
        makeCall("type:video").pause().stop().destroy();
        login(peer);
        List<JSONObject> ends = call("addCallEndListener", "{}");
        CallActivity b = open(CallActivity.class).get();
        assertTrue(b instanceof VideoCallActivity);
        // Closing while the incoming call still rings counts as a refusal: reason 1, callType 1
        // for video, record Refused.
        call("closeCall", "{}");
        assertEquals(1, ends.get(0).getInt("reason"));
        assertEquals(1, ends.get(0).getInt("callType"));
        JSONObject record = lastRecord(me);
        assertEquals("Refused", record.getJSONObject("body").getString("text"));
        assertTrue(record.getJSONObject("ext").getBoolean("is_video_call"));
    }

    @Test
    public void unansweredCallHangsUpByItself() throws Exception {
        List<JSONObject> ends = call("addCallEndListener", "{}");
        // hanguptime 2 makes an unanswered call end itself after two seconds.
        call("configureChat", "{hanguptime:2}");
        CallActivity a = makeCall("type:video").get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.local_surface).getVisibility());
        // After one second the call must still be ringing; the second second ends it with reason
        // 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals(5, ends.get(0).getInt("reason"));
        assertEquals("The other party did not answer", lastRecord(peer).getJSONObject("body").getString("text"));
    }

    @Test
    public void backgroundFallsBackToCallStylesThenDefault() throws Exception {
        File png = File.createTempFile("callbg", ".png");
        // An external script writes an image into the temp file, so bg can be given as a file
        // path.
        new ProcessBuilder("python3", "/tmp/mkpng.py", png.getPath(), "336699", "square").start().waitFor();
        CallActivity a = makeCall("bg:'" + png.getPath() + "'").get();
        // A file path as bg gives a bitmap background instead of a colour.
        assertTrue(a.findViewById(android.R.id.content).getBackground() instanceof BitmapDrawable);
        call("setCallStyles", "{bg:'#0000ff'}");
        // With no bg in the call args, the bg from setCallStyles is used.
        assertEquals(0xff0000ff, bgColor(makeCall("").get()));
        Configs.bg = null;
        // With Configs.bg cleared and no call bg, the default colour 0xcc000000 applies.
        assertEquals(0xcc000000, bgColor(makeCall("").get()));
    }

    @Test
    public void chatInviteVideoShowsDialog() throws Exception {
        // A video chatInvite shows a dialog instead of opening a call screen.
        call("chatInvite", "{type:video,username:" + peer + ",bg:'#123456'}");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(peer, ((TextView) d.findViewById(R.id.tv_caller)).getText().toString());
        assertEquals(0xff123456, ((ColorDrawable) d.findViewById(R.id.dialog_root).getBackground()).getColor());
        // The close button must dismiss the dialog.
        d.findViewById(R.id.btn_close).performClick();
        assertFalse(d.isShowing());
    }
}
