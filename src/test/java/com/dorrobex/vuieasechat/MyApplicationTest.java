/*
 * Checks how MyApplication.onApplicationCreate turns UIEaseChat feature params in a config file
 * into a notification channel and into the static chanleId. start writes a widget XML file from
 * name/value pairs, runs onApplicationCreate on the Robolectric application and returns its
 * NotificationManager.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NotificationManager start(String... params) throws Exception {
        StringBuilder xml = new StringBuilder("<widget><feature name=\"UIEaseChat\">");
        // The params alternate between name and value, so start("a", "1") writes one param named a
        // with value 1; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
            xml.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.append("</feature></widget>").toString().getBytes("UTF-8"));
        Context c = RuntimeEnvironment.getApplication();
        // A new MyApplication is made on each call, but chanleId is static and keeps its value
        // between calls.
        new MyApplication().onApplicationCreate(c, new AppInfo(f));
        return c.getSystemService(NotificationManager.class);
    }

    @Test
    public void createsChannelFromFeatureValues() throws Exception {
        NotificationChannel ch = start("androidChannelId", "7", "androidChannel", "Chat", "androidChannelDes", "Messages",
                "androidChannelLight", "1", "androidChannelVibration", "1").getNotificationChannel("7");
        assertEquals("Chat", ch.getName().toString());
        assertEquals("Messages", ch.getDescription());
        assertTrue(ch.shouldShowLights());
        assertTrue(ch.shouldVibrate());
        assertEquals("7", MyApplication.chanleId);
    }

    @Test
    public void noChannelWithoutName() throws Exception {
        // An id alone, with no androidChannel name, creates no channel.
        assertTrue(start("androidChannelId", "7").getNotificationChannels().isEmpty());
    }

    @Test
    public void channelIdFallsBackTo113() throws Exception {
        // An empty id falls back to 113.
        start("androidChannelId", "");
        assertEquals("113", MyApplication.chanleId);
        // Changing the id between runs shows that each start rewrites chanleId: a config with no
        // id at all goes back to 113 rather than keeping 7.
        MyApplication.chanleId = "7";
        start();
        assertEquals("113", MyApplication.chanleId);
    }
}
