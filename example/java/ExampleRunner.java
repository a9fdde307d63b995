/*
 * Drives the chat module headlessly under Robolectric from a JSON list of steps. It starts the
 * application, opens the entrance screen, builds the module on that screen's web view, then runs
 * each step in order and prints what it sees. A step can call a module method, click or type into
 * a view, press back, dump or finish the top screen, or print a note. After every step, settle()
 * drains the main looper, reports started screens, new notifications, toasts and dialogs, and pops
 * finished screens, so the head of screens is always the current top activity. Scalar values from
 * callbacks are kept in seen and substituted into later call args.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.vuieasechat.MyApplication;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start: does the engine's part for example/session.json (mvn test -Dtest=ExampleRunner [-Dsession=path]). */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Stack of live activity controllers with the top screen first. run() acts on its head;
     * settle() pushes started screens and pops finishing ones, but never the entrance screen at
     * the bottom.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Application app;
    private UzUIEaseChat module;
    /**
     * The last dialog and toast already reported, so settle() prints each one only once rather
     * than after every step.
     */
    private Dialog dialog;
    private Toast toast;
    /**
     * Notifications already printed, so each is reported once across all steps.
     */
    private final Set<Notification> notified = new HashSet<>();
    /** The last value of each key seen in a callback; "${key}" in a step's args stands for it. */
    private final Map<String, Object> seen = new HashMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs the module's application start-up against the widget config before any screen
        // exists; the channel lookup below shows whether a channel with that id was registered.
        new MyApplication().onApplicationCreate(app, new AppInfo(new File(AppInfo.realPath("widget://config.xml"))));
        NotificationChannel ch = app.getSystemService(NotificationManager.class).getNotificationChannel(MyApplication.chanleId);
        System.out.println("app started: channel " + MyApplication.chanleId + (ch == null ? " (not created)" : " \"" + ch.getName()
                + "\" \"" + ch.getDescription() + "\" lights=" + ch.shouldShowLights() + " vibration=" + ch.shouldVibrate()));
        // setup() takes the entrance activity through create, start and resume, so its web view
        // exists before the module is built on it.
        ActivityController<EntranceActivity> home = Robolectric.buildActivity(EntranceActivity.class).setup();
        screens.push(home);
        module = new UzUIEaseChat(home.get().getWebView());
        // The session file defaults to example/session.json and is read whole as a UTF-8 JSON
        // array; a missing or malformed file aborts the whole run.
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("session", "example/session.json"))), "UTF-8"));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("> " + step);
            // Only failures inside the invoked module method, which reflection wraps in
            // InvocationTargetException, are caught and logged. Other exceptions, such as an
            // unknown method name or a view id not shown, end the whole run.
            try {
                run(step);
            } catch (InvocationTargetException e) {
                System.out.println("step failed: " + e.getCause() + " at " + e.getCause().getStackTrace()[0]);
            }
            // Settles after every step, failed or not, so screens it opened or closed are tracked
            // before the next step runs.
            settle();
        }
    }

    private void run(JSONObject step) throws Exception {
        // Every step acts on the top screen as left by the previous settle().
        Activity cur = screens.peek().get();
        if (step.has("call")) {
            final String name = step.getString("call");
            // Placeholders are replaced in the args' JSON text before it is parsed. For example,
            // with seen holding id=42, {"to":"${id}"} becomes {"to":"42"}; a key never seen
            // becomes the text null.
            Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(String.valueOf(step.optJSONObject("args")));
            StringBuffer args = new StringBuffer();
            while (m.find())
                m.appendReplacement(args, Matcher.quoteReplacement(String.valueOf(seen.get(m.group(1)))));
            m.appendTail(args);
            // Without args the module gets an empty object, and the "null" text built above is not
            // parsed.
            UZModuleContext c = new UZModuleContext(step.has("args") ? new JSONObject(args.toString()) : new JSONObject(),
                    (ret, err, delete) -> {
                        System.out.println("callback " + name + ": ret=" + ret + " err=" + err);
                        remember(ret);
                    });
            // Maps a step's call name to the module's public jsmethod_ method taking a context;
            // for example, "login" becomes jsmethod_login.
            UzUIEaseChat.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, c);
        } else if (step.has("click")) {
            // view() throws when the id is not shown; that exception is not caught, so it stops
            // the run.
            view(cur, step.getString("click")).performClick();
        } else if (step.has("text")) {
            JSONObject t = step.getJSONObject("text");
            ((EditText) view(cur, t.getString("id"))).setText(t.getString("value"));
        } else if (step.has("back")) {
            cur.onBackPressed();
        } else if (step.has("screen")) {
            System.out.println("screen " + cur.getClass().getSimpleName() + ":");
            print(cur.getWindow().getDecorView());
        } else if (step.has("finish")) {
            cur.finish();
        } else if (step.has("note")) {
            System.out.println("note: " + step.getString("note"));
        } else {
            System.out.println("unknown step, skipped");
        }
    }

    /**
     * Resolves the id name against the activity's own package resources, then searches only views
     * that are shown.
     */
    private View view(Activity a, String idName) {
        View v = shown(a.getWindow().getDecorView(), a.getResources().getIdentifier(idName, "id", a.getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view " + idName + " shown on " + a.getClass().getSimpleName());
        return v;
    }

    /** The first view with that id that is shown (rows of a list may hold several). */
    private View shown(View v, int id) {
        // A hidden view hides its whole subtree, so the search prunes it there.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shown(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Dumps shown, non-empty text in tree order. A view whose id is above 0xffffff is tagged with
     * its resource entry name; smaller ids, including unset ones, get no tag.
     */
    private void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  \"" + ((TextView) v).getText() + "\""
                    + (v.getId() > 0xffffff ? " #" + v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Flattens a callback result into seen. Arrays and objects are walked recursively, and only
     * leaf values are kept, each under its own key, so a later key of the same name overwrites an
     * earlier one whatever its nesting; for example, {"user":{"id":7}} stores id=7.
     */
    private void remember(Object o) {
        if (o instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                remember(((JSONArray) o).opt(i));
        if (!(o instanceof JSONObject))
            return;
        for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = ((JSONObject) o).opt(key);
            if (v instanceof JSONObject || v instanceof JSONArray)
                remember(v);
            else
                seen.put(key, v);
        }
    }

    private void settle() throws Exception {
        // Idles the main looper in rounds for about 300 ms of wall time, sleeping 20 ms between
        // rounds, so work that background threads post has time to land.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        // Each started-activity intent is consumed once. Those naming a component become new
        // screens built with that intent; the others are only printed.
        for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (in.getComponent() == null) {
                System.out.println("started (no screen): " + in);
                continue;
            }
            Class<? extends Activity> c = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(c, in).setup());
            System.out.println("screen opened: " + c.getSimpleName());
        }
        // Prints only notifications not reported before.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (notified.add(n))
                System.out.println("notification on " + n.getChannelId() + ": " + n.extras.get(Notification.EXTRA_TITLE)
                        + " - " + n.extras.get(Notification.EXTRA_TEXT));
        // Compared with the last reported toast, so the same toast is not printed again after each
        // later step.
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != toast) {
            toast = t;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a new dialog that is still showing is reported.
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            System.out.println("dialog shown: " + d.getClass().getSimpleName());
        }
        // Pops finishing screens from the top and runs their pause, stop and destroy, idling the
        // looper after each so their teardown callbacks run. The bottom screen is kept even when
        // it is finishing.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            System.out.println("screen closed: " + screens.pop().pause().stop().destroy().get().getClass().getSimpleName());
            ShadowLooper.idleMainLooper();
        }
    }
}
