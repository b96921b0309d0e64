/*
 * Posts a one-time notification ten days before the licence renewal deadline. The receiver reruns
 * schedule on its own alarm, after boot and after a package update. Schedule then arms an alarm
 * for the remaining delay, posts when that delay is zero, or cancels both alarm and notification
 * once the licence has expired or notifications are off. A preference remembers which deadline was
 * already notified, so reruns do not post it again.
 */
package com.bratetra.studiopro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.Date;

public final class LicenseReminder extends BroadcastReceiver {

  private static final String ACTION = "com.bratetra.studiopro.LICENSE_RENEWAL_REMINDER";
  private static final String CHANNEL = "license-renewal";
  private static final int ID = 101;
  private static final long TEN_DAYS_MS = 10L * 24 * 60 * 60 * 1000;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION.equals(action)
        || Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      // Alarms do not survive a reboot, so boot re-arms the reminder, and the alarm's own
      // broadcast comes back here to post once the delay has run out.
      schedule(context, new StudioLicense(context));
    }
  }

  static boolean enabled(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    // A channel not created yet counts as enabled, since schedule creates it only just before
    // posting.
    return channel == null
        || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  // Delay until ten days before expiry; -1 once the licence has already expired.
  static long delayUntilNotice(long expiry, long now) {
    if (expiry <= now) return -1L;
    // Expiry 25 days ahead gives 15 days; 3 days ahead clamps to 0, meaning notify now.
    return Math.max(0L, expiry - TEN_DAYS_MS - now);
  }

  static void schedule(Context context, StudioLicense license) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (alarms == null || notifications == null) return;

    long expiry = license.renewalDeadline();
    long delay = delayUntilNotice(expiry, license.now());
    // The same request code and action match the same PendingIntent, so each alarm replaces the
    // previous one and cancel finds it.
    PendingIntent pending = PendingIntent.getBroadcast(context, ID,
        new Intent(context, LicenseReminder.class).setAction(ACTION),
        PendingIntent.FLAG_IMMUTABLE);

    SharedPreferences prefs =
        context.getSharedPreferences("StudioLicenseReminder", Context.MODE_PRIVATE);
    long shown = prefs.getLong("notified-expiry", 0L);

    // Checked before the already-notified test so an expired licence or disabled notifications
    // also withdraw a notice already posted.
    if (delay < 0L || !enabled(context)) {
      alarms.cancel(pending);
      notifications.cancel(ID);
      return;
    }
    if (shown == expiry) return;

    // A different stored deadline means an older notice may still be showing, so it is withdrawn
    // before rescheduling.
    if (shown != 0L) notifications.cancel(ID);
    if (delay > 0L) {
      alarms.setAndAllowWhileIdle(
          AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pending);
      return;
    }

    alarms.cancel(pending);
    notifications.createNotificationChannel(new NotificationChannel(
        CHANNEL, "Renovação da licença", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent openStudio = PendingIntent.getActivity(context, ID,
        new Intent(context, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE);
    String date = DateFormat.getDateFormat(context).format(new Date(expiry));
    Notification.Builder notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(context.getResources().getIdentifier(
            "ic_license_reminder", "drawable", context.getPackageName()))
        .setContentTitle("Sua licença do Studio Pro vai vencer")
        .setContentText("Válida até " + date + ". Abra o Studio Pro para ver a renovação.")
        .setContentIntent(openStudio)
        .setAutoCancel(true);
    notifications.notify(ID, notification.build());
    prefs.edit().putLong("notified-expiry", expiry).apply();
  }
}
