/*
 * Records crashes and navigation checkpoints in one private preferences file, so the app can
 * relaunch itself after a fatal error and restore where the user was. install must run once,
 * early; its handler marks a recovery as pending, counts crashes that fall within 30 seconds of
 * each other, schedules a relaunch and kills the process. Screens call saveStableCheckpoint as the
 * user moves around. On the next start, consumeRecoveryPlan reads that checkpoint once.
 * markHealthy resets the crash counting after a normal run.
 */
package com.brariren.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object AppRecovery {
    private const val PREFS = "brariren_app_recovery_v1"
    private const val KEY_PENDING = "recovery_pending"
    private const val KEY_SAFE_ROOT = "force_safe_root"
    private const val KEY_SECTION = "stable_section"
    private const val KEY_LIVE_GROUP = "stable_live_group"
    private const val KEY_LIVE_CHANNEL = "stable_live_channel"
    private const val KEY_LIVE_FOCUS = "stable_live_focus"
    private const val KEY_MOVIE_CATEGORY = "stable_movie_category"
    private const val KEY_MOVIE_FOCUS_ID = "stable_movie_focus_id"
    private const val KEY_MOVIE_FOCUS = "stable_movie_focus"
    private const val KEY_TV_CATEGORY = "stable_tv_category"
    private const val KEY_TV_FOCUS_ID = "stable_tv_focus_id"
    private const val KEY_TV_FOCUS = "stable_tv_focus"
    private const val KEY_LAST_CRASH_AT = "last_crash_at"
    private const val KEY_CRASH_COUNT = "crash_count"
    /**
     * Largest gap between two crashes for the second one to raise the count instead of restarting
     * it at 1.
     */
    private const val CRASH_LOOP_WINDOW_MS = 30_000L
    /**
     * compareAndSet in install flips this once, so later calls never wrap the handler a second
     * time.
     */
    private val installed = AtomicBoolean(false)

    fun install(context: Context) {
        if (!installed.compareAndSet(false, true)) return
        // The application context is kept because the handler outlives any activity that was
        // passed in.
        val appContext = context.applicationContext
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                AppDiagnostics.recordFatal(appContext, error)
                val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                val last = prefs.getLong(KEY_LAST_CRASH_AT, 0L)
                // Crashes close together count as a crash loop; a second one forces the safe root screen.
                val count = if (last > 0L && now - last <= CRASH_LOOP_WINDOW_MS) {
                    // For example, a crash 12 s after one that left the count at 1 gives 2 and
                    // forces safe root, while a crash 45 s later starts again at 1.
                    prefs.getInt(KEY_CRASH_COUNT, 0) + 1
                } else {
                    1
                }
                // commit writes synchronously; apply writes to disk in the background and could be
                // lost when the process is killed below.
                prefs.edit()
                    .putBoolean(KEY_PENDING, true)
                    .putBoolean(KEY_SAFE_ROOT, count >= 2)
                    .putLong(KEY_LAST_CRASH_AT, now)
                    .putInt(KEY_CRASH_COUNT, count)
                    .commit()

                // This is null when the package has no launch activity; then no relaunch is
                // scheduled, but the process still ends.
                val launch = appContext.packageManager
                    .getLaunchIntentForPackage(appContext.packageName)
                    ?.apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }
                if (launch != null) {
                    // Schedule a relaunch shortly after the process is killed.
                    runCatching {
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this
                        // request code, so repeated crashes leave only one relaunch pending.
                        val pending = PendingIntent.getActivity(
                            appContext,
                            7953,
                            launch,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val alarm = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // Elapsed realtime is unaffected by wall-clock changes; a failure here is
                        // caught by the inner runCatching, so the kill below still happens.
                        alarm.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 500L,
                            pending
                        )
                    }
                }
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }.onFailure {
                // This runs only when recording, saving or building the launch intent threw before
                // the process was killed.
                previousHandler?.uncaughtException(thread, error)
            }
        }
    }

    /**
     * Every field is overwritten together, so omitted arguments reset to their defaults instead of
     * keeping older values. The pending flag and crash counters are left alone.
     */
    fun saveStableCheckpoint(
        context: Context,
        section: String,
        liveGroup: String = "All channels",
        liveChannelKey: String = "",
        liveFocusTarget: String = "CATEGORY",
        movieCategoryId: String = "",
        movieFocusId: Int = -1,
        movieFocusTarget: String = "CATEGORY",
        tvShowCategoryId: String = "",
        tvShowFocusId: Int = -1,
        tvShowFocusTarget: String = "CATEGORY"
    ) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SECTION, section)
            .putString(KEY_LIVE_GROUP, liveGroup)
            .putString(KEY_LIVE_CHANNEL, liveChannelKey)
            .putString(KEY_LIVE_FOCUS, liveFocusTarget)
            .putString(KEY_MOVIE_CATEGORY, movieCategoryId)
            .putInt(KEY_MOVIE_FOCUS_ID, movieFocusId)
            .putString(KEY_MOVIE_FOCUS, movieFocusTarget)
            .putString(KEY_TV_CATEGORY, tvShowCategoryId)
            .putInt(KEY_TV_FOCUS_ID, tvShowFocusId)
            .putString(KEY_TV_FOCUS, tvShowFocusTarget)
            .apply()
    }

    /**
     * Returns an all-default plan with pending false unless the crash handler set the pending
     * flag. Otherwise it reads the checkpoint, using the same fallbacks as AppRecoveryPlan.
     * Clearing the flag makes the plan single-use, so a second call returns defaults.
     */
    fun consumeRecoveryPlan(context: Context): AppRecoveryPlan {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_PENDING, false)) return AppRecoveryPlan()
        val plan = AppRecoveryPlan(
            pending = true,
            safeRoot = prefs.getBoolean(KEY_SAFE_ROOT, false),
            section = prefs.getString(KEY_SECTION, "LIVE_TV") ?: "LIVE_TV",
            liveGroup = prefs.getString(KEY_LIVE_GROUP, "All channels") ?: "All channels",
            liveChannelKey = prefs.getString(KEY_LIVE_CHANNEL, "").orEmpty(),
            liveFocusTarget = prefs.getString(KEY_LIVE_FOCUS, "CATEGORY") ?: "CATEGORY",
            movieCategoryId = prefs.getString(KEY_MOVIE_CATEGORY, "").orEmpty(),
            movieFocusId = prefs.getInt(KEY_MOVIE_FOCUS_ID, -1),
            movieFocusTarget = prefs.getString(KEY_MOVIE_FOCUS, "CATEGORY") ?: "CATEGORY",
            tvShowCategoryId = prefs.getString(KEY_TV_CATEGORY, "").orEmpty(),
            tvShowFocusId = prefs.getInt(KEY_TV_FOCUS_ID, -1),
            tvShowFocusTarget = prefs.getString(KEY_TV_FOCUS, "CATEGORY") ?: "CATEGORY"
        )
        prefs.edit().putBoolean(KEY_PENDING, false).apply()
        return plan
    }

    /**
     * The next crash then counts from 1 and safe root is no longer forced; the pending flag and
     * checkpoint stay as they are.
     */
    fun markHealthy(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_CRASH_COUNT, 0)
            .putLong(KEY_LAST_CRASH_AT, 0L)
            .putBoolean(KEY_SAFE_ROOT, false)
            .apply()
    }
}
