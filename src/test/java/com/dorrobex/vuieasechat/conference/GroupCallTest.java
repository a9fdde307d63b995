package com.dorrobex.vuieasechat.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseUI;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    private UzUIEaseChat module;
    private JSONObject answer;
    private String c, m1, m2, g;

    @Before
    public void setUp() throws Exception {
        module = new UzUIEaseChat(Robolectric.buildActivity(EntranceActivity.class).setup().get().getWebView());
        c = user();
        m1 = user();
        m2 = user();
        g = "g" + System.nanoTime();
        login(c);
    }

    private void run(String name, String args) throws Exception {
        answer = null;
        UzUIEaseChat.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(args), (ret, err, d) -> answer = ret));
        ShadowLooper.idleMainLooper();
    }

    /** Calls a jsmethod that answers and waits for its answer. */
    private void call(String name, String args) throws Exception {
        run(name, args);
        for (long end = System.currentTimeMillis() + 3000; answer == null && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertNotNull(name, answer);
    }

    private String user() throws Exception {
        String u = "gc" + System.nanoTime();
        call("easeRegister", "{username:'" + u + "',password:'p'}");
        return u;
    }

    private void login(String u) throws Exception {
        call("logout", "{}");
        call("login", "{username:'" + u + "',password:'p'}");
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup();
    }

    /**
     * The creator starts a call of type with g and the members; then member logs in and gets the
     * ringing screen. The creator's screen goes as on another device: it stays in the conference.
     */
    private <T extends Activity> T ring(String type, Class<T> cls, String member) throws Exception {
        run("groupChat", "{type:'" + type + "',groupId:'" + g + "',userList:['" + m1 + "','" + m2 + "'],avatar:{}}");
        ActivityController<T> creator = open(cls);
        ShadowLooper.idleMainLooper();
        assertTrue(tiles(creator.get()).getChildAt(0).isActivated());
        creator.pause().stop();
        login(member);
        creator.destroy();
        return open(cls).get();
    }

    @After
    public void tearDown() {
        for (Activity a; (a = EaseUI.getInstance().getTopActivity()) != null; ) EaseUI.getInstance().popActivity(a);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ViewGroup tiles(Activity a) {
        return (ViewGroup) a.findViewById(R.id.surface_view_group);
    }

    private static String name(ViewGroup tile) {
        return ((TextView) tile.findViewById(R.id.tv_name)).getText().toString();
    }

    private EMMessage record() {
        return EMClient.getInstance().chatManager().getConversation(g, null).getLastMessage();
    }

    private static String text(EMMessage m) {
        return ((EMTextMessageBody) m.getBody()).getMessage();
    }

    /** Five seconds in the call (the window shown, so that its chronometer ticks), then closeCall. */
    private String closeCall(Activity a) throws Exception {
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        run("closeCall", "{chatType:'group'}");
        return RuntimeEnvironment.getApplication().getString(R.string.call_duration) + "00:05";
    }

    @Test
    public void voiceCall() throws Exception {
        JSONObject[] invite = new JSONObject[1];
        module.jsmethod_addCallEventListener(new UZModuleContext(new JSONObject("{name:'didRecvInvite'}"), (ret, err, d) -> invite[0] = ret));
        GroupVoiceActivity a = ring("voice", GroupVoiceActivity.class, m1);
        assertEquals(c, invite[0].getString("creater"));
        assertEquals(c, ((TextView) a.findViewById(R.id.tv_incoming_call_name)).getText().toString());
        assertEquals(2, ((GridView) a.findViewById(R.id.gv_member_avatar)).getAdapter().getCount());
        click(a, R.id.btn_add);
        assertEquals(2, tiles(a).getChildCount());
        assertEquals(c, name((ViewGroup) tiles(a).getChildAt(1)));

        String duration = closeCall(a);
        assertTrue(a.isFinishing());
        assertEquals(duration, text(record()));
        assertTrue(record().getBooleanAttribute("is_group_voice_call", false));
    }

    @Test
    public void videoCall() throws Exception {
        ConferenceActivity2 a = ring("video", ConferenceActivity2.class, m1);
        assertEquals(c, ((TextView) a.findViewById(R.id.tv_creater_name)).getText().toString());
        click(a, R.id.btn_add);
        View own = ((ConferenceVoiceMemberView) tiles(a).getChildAt(0)).getSurfaceView();
        assertEquals(c, name((ViewGroup) tiles(a).getChildAt(1)));
        click(a, R.id.btn_camera);
        assertEquals(View.GONE, own.getVisibility());
        click(a, R.id.btn_camera);
        assertEquals(View.VISIBLE, own.getVisibility());

        run("setHandsFreeEnable", "{enable:false}");
        assertFalse(a.findViewById(R.id.btn_handsfree).isClickable());
        assertFalse(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        String duration = closeCall(a);
        assertTrue(a.isFinishing());
        assertEquals(duration, text(record()));
        assertTrue(record().getBooleanAttribute("is_group_video_call", false));
    }

    @Test
    public void inviteeRejectsAndRecordsCancelled() throws Exception {
        GroupVoiceActivity a = ring("voice", GroupVoiceActivity.class, m2);
        click(a, R.id.btn_cancel);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.Has_been_cancelled), text(record()));
    }

    @Test
    public void creatorHangsUpBeforeAnswerSoTheInviteeFindsNoConference() throws Exception {
        run("groupChat", "{type:'video',groupId:'" + g + "',userList:['" + m1 + "'],avatar:{}}");
        ActivityController<ConferenceActivity2> creator = open(ConferenceActivity2.class);
        ShadowLooper.idleMainLooper();
        run("closeCall", "{chatType:'group'}");
        assertTrue(creator.get().isFinishing());
        creator.pause().stop().destroy();
        assertEquals(creator.get().getString(R.string.Has_been_cancelled), text(record()));

        login(m1);
        ConferenceActivity2 a = open(ConferenceActivity2.class).get();
        click(a, R.id.btn_add);
        assertEquals(1, tiles(a).getChildCount());
    }

    @Test
    public void malformedInviteOpensNothing() throws Exception {
        call("sendText", "{conversationId:'" + m1 + "',text:'x',ext:{conferenceId:'conf0',password:'p',msg_extension:'{bad'}}");
        login(m1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
