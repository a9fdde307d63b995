/*
 * Gives each test a new UzUIEaseChat bound to the web view of a Robolectric-built
 * EntranceActivity. call invokes jsmethod_<name> by reflection, records every callback and drains
 * the main looper. ask then polls for answers that arrive later from other threads. user and login
 * wrap easeRegister and login. open builds the activity that the module started last. The teardown
 * resets the static EaseUI, Configs and MyConfig state that the module touches.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A fresh module on the engine's web view for each test, its jsmethods, and clearing what a test leaves. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /**
     * Replaced before every test; the state it leaves in singletons is what tearDownModule clears.
     */
    protected UzUIEaseChat module;

    @Before
    public void setUpModule() {
        // The reset also runs first, so each test starts from the same static state whatever ran
        // before it.
        tearDownModule();
        module = new UzUIEaseChat(Robolectric.buildActivity(EntranceActivity.class).setup().get().getWebView());
    }

    @After
    public void tearDownModule() {
        // Pops from the top until the stack is empty, removing every screen a test left
        // registered.
        for (Activity a; (a = EaseUI.getInstance().getTopActivity()) != null; ) EaseUI.getInstance().popActivity(a);
        Configs.isVoiceCalling = Configs.isVideoCalling = false;
        Configs.bg = null;
        // The values restored here are MyConfig's own defaults.
        MyConfig.getInstance().setHangupTime(50);
        MyConfig.getInstance().setCallHint(null);
        MyConfig.getInstance().setCallStateModule(null);
    }

    protected List<JSONObject> call(String name, String args) throws Exception {
        return call(name, args, false);
    }

    /** Calls jsmethod_name, then idles the main looper; the list gets each answer's ret, withErr with its err as "err". */
    protected List<JSONObject> call(String name, String args, boolean withErr) throws Exception {
        // A copy-on-write list, because callbacks can land on SDK threads while the test reads the
        // list.
        List<JSONObject> out = new CopyOnWriteArrayList<>();
        UzUIEaseChat.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module,
                new UZModuleContext(new JSONObject(args), (ret, err, del) -> out.add(withErr ? merge(ret, err) : ret)));
        // Runs tasks posted to the main thread, such as answers sent back through runOnUiThread,
        // before returning.
        ShadowLooper.idleMainLooper();
        return out;
    }

    private static JSONObject merge(JSONObject ret, JSONObject err) {
        try {
            // When there is an error, the ret object itself is changed: for example {status:false}
            // becomes {status:false, err:{code:203}}.
            return err == null ? ret : ret.put("err", err);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls and waits (3 s at most) for the first answer, which may come from a background thread. */
    protected JSONObject ask(String name, String args) throws Exception {
        List<JSONObject> out = call(name, args);
        // Checks every 10 ms, idling the main looper each time so that answers posted there from
        // worker threads are delivered, for up to 3000 ms.
        for (long end = System.currentTimeMillis() + 3000; out.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        // The assertion message is the method name, so a timeout shows which call never answered.
        assertFalse(name, out.isEmpty());
        return out.get(0);
    }

    protected String user() throws Exception {
        // The nanoTime suffix gives each call a distinct name; the registration result is not
        // checked.
        String u = "u" + System.nanoTime();
        ask("easeRegister", "{username:" + u + ",password:p}");
        return u;
    }

    protected JSONObject login(String u) throws Exception {
        // Logging out first lets the login go through even when another account is still signed
        // in.
        call("logout", "{}");
        return ask("login", "{username:" + u + ",password:p}");
    }

    /** Sets up the activity started last, which must be a cls. */
    protected static <T extends Activity> ActivityController<? extends T> open(Class<T> cls) throws Exception {
        // getNextStartedActivity consumes that intent. asSubclass throws ClassCastException when
        // the started class is not a cls.
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(cls), in).setup();
    }
}
