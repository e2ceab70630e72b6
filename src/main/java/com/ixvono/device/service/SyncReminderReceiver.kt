/*
 * Posts a reminder notification when a daily alarm fires and the last recorded sync is missing or
 * at least 24 hours old. schedule24h sets a single RTC_WAKEUP alarm 24 hours ahead that targets
 * this receiver with ALARM_ACTION. onReceive reads the timestamp under PREF_LAST_SYNC from the
 * "ixvono_sync" preferences, which this code only reads and never writes. It then creates the
 * notification channel if needed and posts a notification that opens MainActivity when tapped.
 */
package com.ixvono.device.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.ixvono.device.MainActivity

/**
 * 同步定时提醒 Receiver — AlarmManager 24h 间隔。
 * 若距上次同步已超 24h → 发系统通知。
 */
class SyncReminderReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "sync_reminder"
        const val NOTIFY_ID = 1001
        const val ALARM_ACTION = "com.ixvono.device.SYNC_REMINDER"
        const val PREF_LAST_SYNC = "last_sync_time"

        /** 注册24h后首次提醒 */
        fun schedule24h(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, SyncReminderReceiver::class.java).apply { action = ALARM_ACTION }
            // Request code 0, the same intent and FLAG_UPDATE_CURRENT give the same PendingIntent
            // on every call, so calling schedule24h again replaces the pending alarm instead of
            // adding a second one.
            val pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // 24 × 3,600,000 ms = 86,400,000 ms from now, in wall-clock time to match RTC_WAKEUP.
            val triggerAt = System.currentTimeMillis() + 24 * 3600_000L
            try {
                // Any exception from AlarmManager is swallowed, so scheduling never throws to the
                // caller; the alarm is then simply not set.
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } catch (_: Exception) {}
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action that reaches this receiver is ignored.
        if (intent.action != ALARM_ACTION) return

        // 检查距上次同步
        val prefs = context.getSharedPreferences("ixvono_sync", Context.MODE_PRIVATE)
        val lastSync = prefs.getLong(PREF_LAST_SYNC, 0L)
        val elapsed = System.currentTimeMillis() - lastSync
        val hours = elapsed / 3600_000L

        // Whole hours by integer division: never synced (0) notifies; 30h elapsed gives 30 and
        // notifies; 23h59m gives 23 and does not. A clock set back before lastSync gives negative
        // hours and no notification.
        if (lastSync <= 0L || hours >= 24) {
            createChannel(context)

            val tapIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pi = PendingIntent.getActivity(context, 0, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle("泊聆数据同步")
                .setContentText("超过 24 小时未同步，打开 APP 自动备份数据")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed NOTIFY_ID makes each reminder replace the previous one instead of
            // stacking.
            try { nm.notify(NOTIFY_ID, notification) } catch (_: Exception) {}
        }
    }

    private fun createChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel exists, so the name, importance and description below
        // apply only when it is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, "同步提醒",
            NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "每日数据同步提醒" }
        nm.createNotificationChannel(ch)
    }
}
