/*
 * notify keeps a running set of senders and a message count across calls. It builds a notification
 * from the optional provider, falling back to the app label and icon. It posts under one fixed id,
 * so each new message replaces the previous one, and then plays a tone and vibrates according to
 * the Configs flags. notify is synchronized because it changes those shared counters. The
 * notification channel is created on first use if nobody has made it yet.
 */
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.dorrobex.vuieasechat.MyApplication;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Configs;

import java.util.HashSet;
import java.util.Set;

/** Tells the user of received messages: a notification on the module's channel, a tone, a vibration. */
public class EaseNotifier {
    /**
     * Supplies per-message content: body text, ticker text, title, small icon and the intent
     * opened on tap. getLatestText also receives the number of distinct senders and the total
     * message count so far.
     */
    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    /**
     * Used both as the notification id and as the PendingIntent request code. Each post therefore
     * replaces the last notification, and FLAG_UPDATE_CURRENT refreshes the existing intent's
     * extras.
     */
    private static final int NOTIFY_ID = 341;
    private EaseNotificationInfoProvider provider;
    /**
     * No method here clears this set or messageNum, so both grow for the notifier's lifetime.
     */
    private final Set<String> fromUsers = new HashSet<String>();
    private int messageNum;

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) { this.provider = provider; }

    private static Context context() { return EMClient.getInstance().getContext().getApplicationContext(); }

    public synchronized void notify(EMMessage message) {
        Context ctx = context();
        // Three messages from two senders leave fromUsers at size 2 and messageNum at 3, which are
        // the values passed to getLatestText.
        fromUsers.add(message.getFrom());
        messageNum++;
        // Without a provider, the title is null, the icon is 0 and the intent is null, so the
        // fallbacks below apply.
        String title = provider == null ? null : provider.getTitle(message);
        int icon = provider == null ? 0 : provider.getSmallIcon(message);
        Intent intent = provider == null ? null : provider.getLaunchIntent(message);
        Notification.Builder b = new Notification.Builder(ctx, MyApplication.chanleId)
                .setContentTitle(title != null ? title : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                .setSmallIcon(icon != 0 ? icon : ctx.getApplicationInfo().icon)
                .setWhen(message.getMsgTime())
                .setAutoCancel(true);
        // Without a provider, the notification carries only the title, the icon and the message
        // time.
        if (provider != null) {
            b.setContentText(provider.getDisplayedText(message))
                    .setTicker(provider.getLatestText(message, fromUsers.size(), messageNum));
        }
        // When there is no launch intent, tapping the notification only dismisses it, through
        // auto-cancel.
        if (intent != null) {
            b.setContentIntent(PendingIntent.getActivity(ctx, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel at high importance, named with the app label, when nothing has
        // created it under this id yet.
        if (nm.getNotificationChannel(MyApplication.chanleId) == null) {
            nm.createNotificationChannel(new NotificationChannel(MyApplication.chanleId,
                    ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(NOTIFY_ID, b.build());
        // The tone and vibration follow every posted notification.
        vibrateAndPlayTone(message);
    }

    public void vibrateAndPlayTone(EMMessage message) {
        Context ctx = context();
        if (Configs.msgVoice) {
            // getRingtone can return null when no default notification sound resolves, hence the
            // check.
            Ringtone tone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (tone != null) tone.play();
        }
        if (Configs.msgVibrate) {
            ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] {0, 180, 80, 120}, -1);
        }
    }
}
