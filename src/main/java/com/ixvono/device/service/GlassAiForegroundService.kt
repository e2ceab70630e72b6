/*
 * Keeps a glasses voice assistant running in the background as a foreground service that holds a
 * partial wake lock, linking glasses Bluetooth frames to a realtime speech session. onCreate
 * creates the notification channel and wake lock, then ACTION_START promotes the service to
 * foreground and attaches a GlassAiManager to the app's glassBle flows. A wake from the glasses,
 * or ACTION_WAKE, runs handleWake. It steps aside while the conversation page is active; otherwise
 * it opens a GlassRealtimeClient, feeds it decoded PCM and brings up MainActivity. Callbacks from
 * both objects write one State flow and rewrite the same notification, and onDestroy tears it all
 * down.
 */
package com.ixvono.device.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.ixvono.device.IxvonoApp
import com.ixvono.device.MainActivity
import com.ixvono.device.device.glass.GlassAiManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 前台服务 —— 眼镜 AI 助手长运行核心
 *
 * 通过 IxvonoApp.isConversationActive 判断页面状态：
 * - 页面活跃 → 跳过，不重复处理
 * - 页面不活跃 → 自己连接 Realtime，静默对话，亮屏
 */
class GlassAiForegroundService : Service() {

    companion object {
        const val TAG = "GlassAiFgSvc"
        const val CHANNEL_ID = "ixvono_glass_ai"
        const val CHANNEL_NAME = "眼镜AI助手"
        const val NOTIFICATION_ID = 1002

        /**
         * Used both as an action this service accepts and as the action of the broadcast sent from
         * handleWake.
         */
        const val ACTION_WAKE = "com.ixvono.device.GLASS_AI_WAKE"
        const val ACTION_START = "com.ixvono.device.GLASS_AI_START"
        const val ACTION_STOP = "com.ixvono.device.GLASS_AI_STOP"

        /** True from ACTION_START until the service is destroyed. */
        @Volatile var running = false
            private set

        /**
         * Uses startForegroundService on API 26+, which lets the service start from the background
         * as long as it calls startForeground soon after. The ACTION_START branch does that.
         */
        fun start(context: Context) {
            val intent = Intent(context, GlassAiForegroundService::class.java).apply {
                action = ACTION_START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * stopService sends no action, so it goes straight to onDestroy, whereas ACTION_STOP
         * passes through onStartCommand and then stopSelf.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, GlassAiForegroundService::class.java))
        }

        /**
         * 更新前台通知内容
         */
        fun updateNotification(context: Context, title: String, text: String) {
            // Callable from any context, including the service's own callbacks. It rebuilds the
            // same layout as buildNotification with request codes 0 and 1, so FLAG_UPDATE_CURRENT
            // reuses the same two PendingIntents.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .setContentIntent(pending)
                .addAction(android.R.drawable.ic_delete, "停止", PendingIntent.getService(
                    context, 1, Intent(context, GlassAiForegroundService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // Shares NOTIFICATION_ID, so this replaces the foreground notification in place, with
            // the same stop action and priority as buildNotification.
            nm.notify(NOTIFICATION_ID, notification)
        }
    }

    // ── 业务状态 ──
    enum class State { IDLE, LISTENING, THINKING, SPEAKING }

    /**
     * Written by the manager-state collector, by handleWake and by the realtime callbacks. The
     * last writer wins, so a client callback can override the mapped manager state until that
     * state changes again.
     */
    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state

    /**
     * SupervisorJob keeps one failed launch from cancelling the state collector or later wake
     * launches; work runs on Default threads, not the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var wakeLock: PowerManager.WakeLock? = null
    private var glassAi: GlassAiManager? = null
    private var realtimeClient: GlassRealtimeClient? = null
    private var collectJob: Job? = null

    // ────────────────── lifecycle ──────────────────

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
        // The channel must exist before startForeground posts a notification on CHANNEL_ID, so it
        // is created here ahead of any start command.
        createChannel()
        acquireWakeLock()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A null intent is the system recreating this sticky service: it starts as before.
            ACTION_START, null -> {
                Log.i(TAG, "Starting glass AI background service")
                // On API 26+, a service started through startForegroundService must call
                // startForeground promptly. Only ACTION_START (or a sticky restart) reaches this
                // call, which is why start() always sets that action.
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification("待命中", "眼镜已连接，可语音唤醒")
                )
                // attachGlassAi returns early once a manager exists, so repeated ACTION_START
                // intents reuse it rather than attaching twice.
                attachGlassAi()
                running = true
            }
            ACTION_WAKE -> {
                Log.i(TAG, "Manual wake triggered")
                handleWake()
            }
            ACTION_STOP -> {
                Log.i(TAG, "Stopping by ACTION_STOP")
                // stopSelf ends in onDestroy, which does all of the cleanup.
                stopSelf()
            }
        }
        // With START_STICKY the system may recreate the service with a null intent, which the
        // ACTION_START branch takes.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroying")
        // The manager is detached before the client is dropped. scope.cancel comes last and stops
        // the collector and any wake launch still polling for ready.
        detachGlassAi()
        releaseWakeLock()
        realtimeClient?.disconnect()
        realtimeClient = null
        scope.cancel()
        running = false
        super.onDestroy()
    }

    // ────────────────── WakeLock ──────────────────

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "IxvonoDevice::GlassAiWakeLock",
        ).apply {
            // 10 × 60 × 60 × 1000 = 36,000,000 ms, ten hours; after that the lock lapses on its
            // own even if the service keeps running.
            acquire(10 * 60 * 60 * 1000L)
        }
        Log.i(TAG, "WakeLock acquired")
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // The isHeld check skips release once the timed lock has already lapsed.
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null
    }

    // ────────────────── Glass AI integration ──────────────────

    private fun attachGlassAi() {
        if (glassAi != null) return

        val app = application as IxvonoApp
        val ai = GlassAiManager()
        glassAi = ai

        // Listens to the application-wide glassBle frame and state flows, so the Bluetooth link
        // itself is owned by IxvonoApp, not by this service.
        ai.attach(app.glassBle.frames, app.glassBle.state)

        // 唤醒回调：0x97 → 检查页面是否活跃 → 不活跃则自己处理
        ai.onWake = {
            Log.i(TAG, "★★★ Glasses wake detected (0x97) — starting AI conversation ★★★")
            handleWake()
        }

        // 解码后的 PCM → 发送给 Realtime
        ai.onDecodedPcm = { pcm ->
            realtimeClient?.sendAudio(pcm)
        }

        // 说话结束 → 等待响应
        ai.onSpeechEnd = {
            Log.i(TAG, "Speech ended — waiting for AI response")
            _state.value = State.THINKING
            updateNotification(this, "思考中", "正在生成回复…")
        }

        // 同步 GlassAiManager 的状态
        collectJob = scope.launch {
            // RECOGNIZING and THINKING both map to THINKING, because this service's State has no
            // separate recognising step.
            ai.state.collect { s ->
                _state.value = when (s) {
                    GlassAiManager.State.IDLE -> State.IDLE
                    GlassAiManager.State.LISTENING -> State.LISTENING
                    GlassAiManager.State.RECOGNIZING -> State.THINKING
                    GlassAiManager.State.THINKING -> State.THINKING
                    GlassAiManager.State.SPEAKING -> State.SPEAKING
                }
            }
        }

        Log.i(TAG, "Glass AI attached")
    }

    private fun detachGlassAi() {
        // The collector is cancelled first so the service stops mirroring manager state before the
        // manager is detached.
        collectJob?.cancel()
        collectJob = null
        glassAi?.detach()
        glassAi = null
    }

    // ────────────────── 唤醒处理 ──────────────────

    private fun handleWake() {
        val app = application as IxvonoApp

        // 页面活跃 → 跳过
        if (app.isConversationActive) {
            Log.i(TAG, "Conversation page is active — skipping background wake handling")
            return
        }

        // 页面不活跃 → 自己连接 Realtime，静默对话
        Log.i(TAG, "Background service handling wake (conversation page not active)")
        // These two updates run immediately, on the caller's thread, before any network work
        // starts.
        _state.value = State.LISTENING
        updateNotification(this, "聆听中", "请说话…")

        // handleWake does not wait for this launch, so the broadcast and screen wake below run
        // before the session is ready.
        scope.launch {
            try {
                val apiKey = resolveApiKey(app)
                // The client is created on the first background wake and reused until onDestroy.
                // The API key is read only at creation, so a changed key takes effect after the
                // service restarts.
                // Locked, so two quick wakes share one client rather than each making its own.
                val client = synchronized(this@GlassAiForegroundService) {
                    realtimeClient ?: createRealtimeClient(apiKey).also { realtimeClient = it }
                }

                // After preconnect, ready is polled every 100 ms for at most 50 checks. For
                // example, if ready turns true during the third delay, the loop exits with waitMs
                // = 300.
                client.preconnect()

                // 等待 session ready（最多 5 秒）
                var waitMs = 0
                while (!client.ready && waitMs < 5000) {
                    delay(100)
                    waitMs += 100
                }
                if (!client.ready) {
                    // Caught just below, which shows an error notification and returns to IDLE;
                    // the client stays in realtimeClient and is reused on the next wake.
                    throw Exception("Session not ready after 5s")
                }

                Log.i(TAG, "Realtime session ready, listening for audio")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start realtime session: ${e.message}")
                updateNotification(this@GlassAiForegroundService, "错误", "无法启动对话")
                _state.value = State.IDLE
            }
        }

        // 广播唤醒事件
        sendBroadcast(
            Intent(ACTION_WAKE)
        )
        // Any failure inside tryWakeScreen is only logged, so the wake still proceeds with the
        // session started above.
        tryWakeScreen()
    }

    // ────────────────── 屏幕唤醒 ──────────────────

    private fun tryWakeScreen() {
        try {
            val launchIntent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context. With SINGLE_TOP,
                // an instance already on top receives the intent and its wake_for_ai extra through
                // onNewIntent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("wake_for_ai", true)
            }
            startActivity(launchIntent)
            Log.i(TAG, "Screen wake requested")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to wake screen: ${e.message}")
        }
    }

    // ────────────────── Realtime 客户端 ──────────────────

    private fun createRealtimeClient(apiKey: String): GlassRealtimeClient {
        // The prompt lines are joined with newlines into one instruction string passed to the
        // client at construction.
        val systemPrompt = listOf(
            "你是智能眼镜上的AI语音助手，用自然、清晰的中文回答用户问题。回答原则：",
            "1. 先理清用户的问题和需要哪些信息；涉及事实、时效、数据时，主动联网查证后再回答；",
            "2. 回答要完整、准确、有条理，把用户需要知道的说清楚，不要敷衍或一句话带过，也不必刻意压短；",
            "3. 没有把握的要明确说明，绝不编造；",
            "4. 语言口语化、自然，便于聆听，但不啰嗦。",
        ).joinToString("\n")

        return GlassRealtimeClient(
            apiKey = apiKey,
            instructions = systemPrompt,
            voice = "Tina",
        ).apply {
            // The client gets the application context rather than the service.
            appContext = applicationContext

            onUserTranscript = { text ->
                Log.i(TAG, "User: $text")
                updateNotification(this@GlassAiForegroundService, "已识别", text.take(50))
            }

            onAiTextDelta = { delta ->
                Log.d(TAG, "AI delta: $delta")
            }

            onSpeechStarted = {
                Log.i(TAG, "Speech started")
                _state.value = State.LISTENING
                updateNotification(this@GlassAiForegroundService, "聆听中", "请说话…")
            }

            onSpeechStopped = {
                Log.i(TAG, "Speech stopped — processing")
                _state.value = State.THINKING
                updateNotification(this@GlassAiForegroundService, "思考中", "正在生成回复…")
            }

            // The state goes to SPEAKING at once. Only when drainAudioPlayback reports that
            // playback has finished does it return to IDLE, restore the standby notification and
            // call reset on the manager.
            onResponseDone = {
                Log.i(TAG, "Response complete — audio playback starting")
                _state.value = State.SPEAKING
                updateNotification(this@GlassAiForegroundService, "播放中", "AI 正在回复…")
                // ★ 等音频播完再 reset
                drainAudioPlayback {
                    Log.i(TAG, "Audio playback finished")
                    _state.value = State.IDLE
                    updateNotification(this@GlassAiForegroundService, "待命中", "眼镜已连接，可语音唤醒")
                    glassAi?.reset()
                }
            }

            // Error and overdue both end the turn the same way: IDLE plus a reset on the manager.
            // The client is left connected in realtimeClient.
            onError = { msg ->
                Log.e(TAG, "Realtime error: $msg")
                updateNotification(this@GlassAiForegroundService, "错误", msg)
                _state.value = State.IDLE
                glassAi?.reset()
            }

            onOverdue = {
                Log.e(TAG, "Account overdue")
                updateNotification(this@GlassAiForegroundService, "账号欠费", "请充值后再试")
                _state.value = State.IDLE
                glassAi?.reset()
            }

            onLog = { msg -> Log.d(TAG, "[Realtime] $msg") }
        }
    }

    /** 从设备仓库读取 API Key，失败时用默认值 */
    private fun resolveApiKey(app: IxvonoApp): String {
        // Called from inside scope.launch, so runBlocking blocks a Default worker thread, not the
        // main thread. Any exception from the repository is swallowed, and it ends in the same
        // fallback as a null result.
        var key: String? = null
        // 同步读取（runBlocking）
        try {
            key = runBlocking {
                app.deviceRepo.getQwenApiKey()
            }
        } catch (_: Exception) {}
        return key ?: "YOUR_API_KEY"
    }

    // ────────────────── Notification ──────────────────

    private fun buildNotification(title: String, text: String): Notification {
        // Must stay in step with updateNotification, which rebuilds the same content, actions and
        // request codes for later updates.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, GlassAiForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(pending)
            .addAction(android.R.drawable.ic_delete, "停止", stopPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only on API 26+. Creating one again with the same id does
        // not duplicate it, so each onCreate can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "保持眼镜 AI 助手在后台运行，支持息屏唤醒"
                // Badges are turned off for this channel, since it only carries the ongoing status
                // notification.
                setShowBadge(false)
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
}
