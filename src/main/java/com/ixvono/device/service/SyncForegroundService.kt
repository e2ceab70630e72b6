/*
 * A foreground service that does no work of its own. It posts one ongoing, low-importance
 * notification so the process stays in the foreground while a sync runs elsewhere, and the
 * companion's start and stop are its only entry points.
 */
package com.ixvono.device.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * 吊坠同步期间的前台服务：保持进程在后台下载时不被回收。
 */
class SyncForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "ixvono_sync"
        const val NOTIFICATION_ID = 1003

        /**
         * Android requires a service started this way to call startForeground soon after, which
         * onStartCommand does on every start.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SyncForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not make a second channel, so repeated
        // starts are harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "数据同步", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在同步")
            .setContentText("正在从设备同步录音…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        // NOTIFICATION_ID stays fixed, so each start replaces the same notification instead of
        // adding one.
        startForeground(NOTIFICATION_ID, notification)
        // START_NOT_STICKY: if the system kills the process, the service is not recreated, and the
        // next sync must call start again.
        return START_NOT_STICKY
    }
}
