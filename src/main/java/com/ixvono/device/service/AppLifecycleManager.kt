package com.ixvono.device.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * AppLifecycleManager — 前后台检测
 *
 * - onActivityStopped 不立刻置 background，延迟 5s 检查，
 *   确认没有新的 Activity resumed 才触发背景回调
 * - onActivityResumed 回到前台时，取消已排队的退后台 Runnable
 */
class AppLifecycleManager(
    private val app: Application,
    private val onForeground: () -> Unit = {},
    private val onBackground: () -> Unit = {},
) : Application.ActivityLifecycleCallbacks {

    companion object {
        const val TAG = "Lifecycle"
        /** 退后台确认延迟(ms) — 短暂切换在此窗口内回来就不触发背景回调 */
        private const val BACKGROUND_GRACE_MS = 5000L
    }

    // Main looper, so the delayed check runs on the same thread as the lifecycle callbacks that
    // change these fields.
    private val handler = Handler(Looper.getMainLooper())
    // Resumes minus pauses. The old activity is stopped only after the new one resumes, so
    // onActivityStopped sees at least 1 during an in-app switch.
    private var resumedCount = 0
    private var isForeground = false
    private var backgroundRunnable: Runnable? = null

    fun init() {
        // Events before this call are not seen, so resumedCount starts at 0 even if an activity is
        // already on screen.
        app.registerActivityLifecycleCallbacks(this)
        Log.i(TAG, "lifecycle registered")
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCount++
        // 取消已排队的退后台确认（说明只是短暂切走又回来了）
        backgroundRunnable?.let { handler.removeCallbacks(it) }
        backgroundRunnable = null
        if (!isForeground && resumedCount > 0) {
            isForeground = true
            Log.i(TAG, "app → foreground")
            onForeground()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        resumedCount--
    }

    override fun onActivityStopped(activity: Activity) {
        // 不立刻置 background！延迟检查，给短暂切换留出缓冲时间
        if (resumedCount <= 0 && isForeground) {
            // isForeground stays set through the grace window, so a resume inside it fires no
            // second onForeground; the runnable clears it once the app is really in the background.
            val r = Runnable {
                // 5s 后仍然没有任何 Activity resumed → 真退后台
                if (isForeground && resumedCount <= 0) {
                    isForeground = false
                    Log.i(TAG, "app → background（已确认，非短暂切换）")
                    onBackground()
                }
            }
            backgroundRunnable = r
            // Example: stopped at 0 s and resumed at 3 s, so the runnable is removed and
            // onBackground never fires. With no resume by 5 s, it fires once.
            handler.postDelayed(r, BACKGROUND_GRACE_MS)
        }
    }

    // 其余回调不关心
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
}
