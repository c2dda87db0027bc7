/*
 * Hosts the Compose UI in a single activity and intercepts key and touch input before normal view
 * dispatch. Back, settings-shortcut and media keys go to handlers that the composed screens
 * register, either through the callbacks passed to BrariRenApp or through the shared
 * PlayerBackControlBridge and PlayerRemoteControlBridge handlers. Each consumed key-down sets a
 * flag so the matching key-up is swallowed as well. onCreate installs recovery, reads the recovery
 * plan once, and shows a loading screen until a one-time EPG cleanup finishes on the IO
 * dispatcher.
 */
package com.brariren.player

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Set through the BrariRenApp callbacks; null means that screen currently offers no handler, so
     * the key falls through.
     */
    private var settingsBackHandler: (() -> Unit)? = null
    /**
     * Each DownConsumed flag pairs a consumed key-down with its key-up, so super never sees an
     * unmatched ACTION_UP.
     */
    private var settingsBackDownConsumed = false

    private var addPlaylistBackHandler: (() -> Unit)? = null
    private var addPlaylistBackDownConsumed = false
    private var settingsShortcutHandler: (() -> Unit)? = null
    private var settingsShortcutDownConsumed = false
    private var consumingBottomSystemGesture = false
    private var playerBackDownConsumed = false


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when {
            // Only the first down (repeatCount 0) fires a handler, so holding Back does not
            // navigate repeatedly. Priority is add-playlist, then settings, then player.
            event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
                addPlaylistBackHandler?.let {
                    addPlaylistBackDownConsumed = true
                    it()
                    return true
                }
                settingsBackHandler?.let {
                    settingsBackDownConsumed = true
                    it()
                    return true
                }
                PlayerBackControlBridge.handler?.let { playerBack ->
                    playerBackDownConsumed = playerBack()
                    if (playerBackDownConsumed) return true
                }
            }
            // The up that follows a consumed down is swallowed too, and the flag is reset so the
            // next press starts fresh.
            event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && addPlaylistBackDownConsumed -> {
                addPlaylistBackDownConsumed = false
                return true
            }
            event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && settingsBackDownConsumed -> {
                settingsBackDownConsumed = false
                return true
            }
            event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && playerBackDownConsumed -> {
                playerBackDownConsumed = false
                return true
            }
        }

        // INFO, SETTINGS and MENU all act as the same settings shortcut.
        val settingsShortcut = event.keyCode == KeyEvent.KEYCODE_INFO ||
            event.keyCode == KeyEvent.KEYCODE_SETTINGS ||
            event.keyCode == KeyEvent.KEYCODE_MENU
        when {
            settingsShortcut && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
                settingsShortcutHandler?.let {
                    settingsShortcutDownConsumed = true
                    it()
                    return true
                }
            }
            settingsShortcut && event.action == KeyEvent.ACTION_UP && settingsShortcutDownConsumed -> {
                settingsShortcutDownConsumed = false
                return true
            }
        }

        val playerMediaKey = event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
            event.keyCode == KeyEvent.KEYCODE_MUTE

        // A media or volume key is consumed only when the player handler returns true. With a null
        // handler or a false result the key reaches super, so volume keys still change system
        // volume. Key-ups are not tracked here.
        if (
            playerMediaKey &&
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            PlayerRemoteControlBridge.handler?.invoke(event.keyCode) == true
        ) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppRecovery.install(applicationContext)
        // Consumed once, before composition, and handed to BrariRenApp as its initial plan.
        val initialRecoveryPlan = AppRecovery.consumeRecoveryPlan(applicationContext)
        applyBrarirenImmersiveMode(this)
        EpgPersistentStore.initialize(applicationContext)
        setContent {
            // Remembered, so recomposition keeps the flag instead of returning to the loading
            // screen.
            val startupMaintenanceReady = remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                try {
                    // Startup EPG maintenance runs on IO; the loading screen stays until it finishes.
                    withContext(Dispatchers.IO) {
                        // Failures clearing the legacy cache are ignored.
                        try { ExternalXmlTvApi.clearLegacyCache(applicationContext) } catch (_: Throwable) {}

                        // One-time migration removing the built-in public XMLTV data.
                        val epgMigrationPrefs = getSharedPreferences("brariren_epg_migrations_v1", Context.MODE_PRIVATE)
                        val epgMigrationKey = "removed_builtin_public_xmltv_v1"
                        // The flag is written only on success, so a failed migration is retried on
                        // the next launch.
                        if (!epgMigrationPrefs.getBoolean(epgMigrationKey, false)) {
                            runCatching {
                                EpgPersistentStore.clearXmlTvPrograms()
                                ExternalXmlTvApi.clear(applicationContext)
                                EpgSettingsStore.setStatus(
                                    applicationContext,
                                    "Provider EPG ready • legacy public XMLTV cache removed"
                                )
                            }.onSuccess {
                                epgMigrationPrefs.edit().putBoolean(epgMigrationKey, true).apply()
                            }
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that coroutine cancellation is not recorded as a maintenance
                    // failure.
                    throw cancelled
                } catch (throwable: Exception) {
                    AppDiagnostics.record("Startup EPG maintenance", throwable)
                } finally {
                    // Runs on success, failure and cancellation alike, so the app never stays
                    // stuck on the loading screen.
                    startupMaintenanceReady.value = true
                }
            }
            if (!startupMaintenanceReady.value) {
                BrarirenFastStartupScreen(label = "Loading...")
            } else BrariRenApp(
                onSettingsShortcutAvailable = { settingsShortcutHandler = it },
                onSettingsBackAvailable = { settingsBackHandler = it },
                onAddPlaylistBackAvailable = { addPlaylistBackHandler = it },
                initialRecoveryPlan = initialRecoveryPlan,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        applyBrarirenImmersiveMode(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, reapplies immersive mode.
        if (hasFocus) applyBrarirenImmersiveMode(this)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Consume touch gestures that start within the bottom edge strip.
        val bottomGuardPx = resources.displayMetrics.density * 36f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> consumingBottomSystemGesture = event.y >= window.decorView.height - bottomGuardPx
            // The up or cancel that ends a swallowed gesture is consumed too, and it clears the
            // flag for the next gesture.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (consumingBottomSystemGesture) {
                consumingBottomSystemGesture = false
                return true
            }
        }
        // Moves and other events in the middle of a swallowed gesture never reach the views.
        if (consumingBottomSystemGesture) return true
        return super.dispatchTouchEvent(event)
    }

    override fun onDestroy() {
        // The bridge handlers live outside the activity, so they are cleared here along with the
        // local ones. This keeps key events from invoking handlers registered by a destroyed UI.
        settingsShortcutHandler = null
        settingsBackHandler = null
        addPlaylistBackHandler = null
        PlayerRemoteControlBridge.handler = null
        PlayerBackControlBridge.handler = null
        super.onDestroy()
    }
}
