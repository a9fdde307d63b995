/*
 * Drives the group voice and video call screens through the module's call API under Robolectric.
 * One process plays each side by switching the logged-in user between the creator and an invitee.
 * ring() is the shared setup: the creator starts the call, its screen is stopped, a member logs
 * in, and a fresh screen opens as that member's ringing screen. Tests then answer with btn_add,
 * reject with btn_cancel or end with closeCall. They check the tiles in surface_view_group, the
 * last message saved in the group conversation, and the audio state left behind.
 */
package com.dorrobex.vuieasechat.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.ModuleTestBase;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GroupCallTest extends ModuleTestBase {
    /**
     * c is the call's creator, m1 and m2 the invited members, g the group id used as the
     * conversation for call records.
     */
    private String c, m1, m2, g;

    @Before
    public void setUp() throws Exception {
        c = user();
        m1 = user();
        m2 = user();
        // The nanoTime suffix gives every test its own group conversation, so record() sees only
        // messages written by the current test.
        g = "g" + System.nanoTime();
        // The creator is logged in first because the tests start their calls as c.
        login(c);
    }

    /**
     * The creator starts a call of type with g and the members; then member logs in and gets the
     * ringing screen. The creator's screen goes as on another device: it stays in the conference.
     */
    private <T extends Activity> ActivityController<? extends T> ring(String type, Class<T> cls, String member) throws Exception {
        // userList always names both members, whichever one is later logged in to answer or
        // reject.
        call("groupChat", "{type:'" + type + "',groupId:'" + g + "',userList:['" + m1 + "','" + m2 + "'],avatar:{}}");
        ActivityController<? extends T> creator = open(cls);
        ShadowLooper.idleMainLooper();
        // Tile 0 is the creator's own tile, and it must be activated before the user switch.
        assertTrue(tiles(creator.get()).getChildAt(0).isActivated());
        // The creator's screen is paused and stopped before the login changes user, so it sits in
        // the background like a screen on another device.
        creator.pause().stop();
        login(member);
        creator.destroy();
        return open(cls);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Holds one child per participant tile, own tile first.
     */
    private static ViewGroup tiles(Activity a) {
        return (ViewGroup) a.findViewById(R.id.surface_view_group);
    }

    private static String name(ViewGroup tile) {
        return ((TextView) tile.findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Call end records are stored as messages in the group conversation, so the latest one tells
     * how the call ended.
     */
    private EMMessage record() {
        return EMClient.getInstance().chatManager().getConversation(g, null).getLastMessage();
    }

    private static String text(EMMessage m) {
        return ((EMTextMessageBody) m.getBody()).getMessage();
    }

    /** Five seconds in the call (the window shown, so that its chronometer ticks), then closeCall. */
    private String closeCall(Activity a) throws Exception {
        // Reporting the decor view as visible lets the call chronometer run during the idle
        // period.
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // 5500 ms is past five seconds but short of six, so the shown duration is 00:05 even with
        // a little timer slack.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        call("closeCall", "{chatType:'group'}");
        // The expected record is the call_duration string followed by 00:05.
        return RuntimeEnvironment.getApplication().getString(R.string.call_duration) + "00:05";
    }

    @Test
    public void voiceCall() throws Exception {
        // The listener is added before ring(), and the returned list is read afterwards, so it
        // collects the invite delivered during ring().
        List<JSONObject> invite = call("addCallEventListener", "{name:'didRecvInvite'}");
        ActivityController<? extends GroupVoiceActivity> screen = ring("voice", GroupVoiceActivity.class, m1);
        GroupVoiceActivity a = screen.get();
        assertEquals(c, invite.get(0).getString("creater"));
        assertEquals(c, ((TextView) a.findViewById(R.id.tv_incoming_call_name)).getText().toString());
        // Two avatars for the two invited members, m1 and m2.
        assertEquals(2, ((GridView) a.findViewById(R.id.gv_member_avatar)).getAdapter().getCount());
        click(a, R.id.btn_add);
        // After answering there are two tiles: the member's own at index 0 and the creator at
        // index 1.
        assertEquals(2, tiles(a).getChildCount());
        assertEquals(c, name((ViewGroup) tiles(a).getChildAt(1)));

        String duration = closeCall(a);
        assertTrue(a.isFinishing());
        assertEquals(duration, text(record()));
        assertTrue(record().getBooleanAttribute("is_group_voice_call", false));
        screen.pause().stop().destroy();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Mode and speaker are compared as one string, so a failure shows both values. After the
        // screen is destroyed, the mode must be back to normal with the speaker off.
        assertEquals(AudioManager.MODE_NORMAL + " false", audio.getMode() + " " + audio.isSpeakerphoneOn());
    }

    /** A stream event that comes before the invitee's own join has returned keeps the own tile first. */
    @Test
    public void streamBeforeJoinKeepsOwnTileFirst() throws Exception {
        GroupVoiceActivity a = ring("voice", GroupVoiceActivity.class, m1).get();
        EMConferenceStream early = new EMConferenceStream();
        early.setStreamId("early");
        early.setUsername(m2);
        // The stream arrives before btn_add is clicked, so before the member's own join has run.
        a.onStreamAdded(early);
        click(a, R.id.btn_add);
        // Removing the early stream must leave only the own tile and the creator, in that order.
        a.onStreamRemoved(early);
        ShadowLooper.idleMainLooper();
        assertEquals(m1 + " " + c, name((ViewGroup) tiles(a).getChildAt(0)) + " " + name((ViewGroup) tiles(a).getChildAt(1)));
    }

    /** The creator's screen, in the background while a member answers, shows that member on its return. */
    @Test
    public void creatorInTheBackgroundSeesWhoJoined() throws Exception {
        // Only m1 is invited here, so one answer fills the call.
        call("groupChat", "{type:'voice',groupId:'" + g + "',userList:['" + m1 + "'],avatar:{}}");
        ActivityController<? extends GroupVoiceActivity> creator = open(GroupVoiceActivity.class);
        creator.pause().stop();
        login(m1);
        // m1 answers on a fresh screen while the creator's screen stays stopped.
        click(open(GroupVoiceActivity.class).get(), R.id.btn_add);
        login(c);
        // On resume, the creator's screen must rebuild its tiles to include m1, who joined while
        // it was stopped.
        creator.restart().resume();
        assertEquals(2, tiles(creator.get()).getChildCount());
        assertEquals(m1, name((ViewGroup) tiles(creator.get()).getChildAt(1)));
    }

    @Test
    public void videoCall() throws Exception {
        ConferenceActivity2 a = ring("video", ConferenceActivity2.class, m1).get();
        assertEquals(c, ((TextView) a.findViewById(R.id.tv_creater_name)).getText().toString());
        click(a, R.id.btn_add);
        // The own tile's surface is captured once, so the camera toggles can be checked on the
        // same view.
        View own = ((ConferenceVoiceMemberView) tiles(a).getChildAt(0)).getSurfaceView();
        assertEquals(c, name((ViewGroup) tiles(a).getChildAt(1)));
        click(a, R.id.btn_camera);
        assertEquals(View.GONE, own.getVisibility());
        click(a, R.id.btn_camera);
        assertEquals(View.VISIBLE, own.getVisibility());

        // Turning hands-free off through the API both disables the button and turns the speaker
        // off.
        call("setHandsFreeEnable", "{enable:false}");
        assertFalse(a.findViewById(R.id.btn_handsfree).isClickable());
        assertFalse(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        String duration = closeCall(a);
        assertTrue(a.isFinishing());
        assertEquals(duration, text(record()));
        assertTrue(record().getBooleanAttribute("is_group_video_call", false));
    }

    @Test
    public void inviteeRejectsAndRecordsCancelled() throws Exception {
        GroupVoiceActivity a = ring("voice", GroupVoiceActivity.class, m2).get();
        // A rejection by the invitee finishes the screen and stores the Has_been_cancelled text as
        // the record.
        click(a, R.id.btn_cancel);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.Has_been_cancelled), text(record()));
    }

    @Test
    public void creatorHangsUpBeforeAnswerSoTheInviteeFindsNoConference() throws Exception {
        call("groupChat", "{type:'video',groupId:'" + g + "',userList:['" + m1 + "'],avatar:{}}");
        ActivityController<? extends ConferenceActivity2> creator = open(ConferenceActivity2.class);
        ShadowLooper.idleMainLooper();
        // Closing before anyone answers finishes the creator and writes a cancelled record.
        call("closeCall", "{chatType:'group'}");
        assertTrue(creator.get().isFinishing());
        creator.pause().stop().destroy();
        assertEquals(creator.get().getString(R.string.Has_been_cancelled), text(record()));

        login(m1);
        ConferenceActivity2 a = open(ConferenceActivity2.class).get();
        click(a, R.id.btn_add);
        // With the conference already ended, answering leaves the invitee alone, showing just its
        // own tile.
        assertEquals(1, tiles(a).getChildCount());
    }

    @Test
    public void malformedInviteOpensNothing() throws Exception {
        // msg_extension holds text that is not valid JSON, so the invite cannot be read when m1
        // logs in.
        ask("sendText", "{conversationId:'" + m1 + "',text:'x',ext:{conferenceId:'conf0',password:'p',msg_extension:'{bad'}}");
        login(m1);
        // No activity may be started for the unreadable invite.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
