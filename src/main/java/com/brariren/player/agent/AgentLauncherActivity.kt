/*
 * Gates entry to the player behind a device-activation check. The activity picks a launcher mode,
 * runs that mode's polling loop inside a Compose LaunchedEffect, and hands off to MainActivity
 * once the server reports the device ACTIVE with a usable configuration. The loops see the Compose
 * state from onCreate (identity, rotation count, mode and UI state) only through provider and
 * callback lambdas. Each pass therefore reads the current identity and reports progress back
 * without holding state itself. Changing the identity or the mode restarts the effect, which
 * cancels the running loop and starts the one for the new values. The playerOpened flag ends every
 * loop and keeps the player from being launched twice.
 */
package com.brariren.player.agent

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.brariren.player.MainActivity
import kotlinx.coroutines.delay

class AgentLauncherActivity : ComponentActivity() {
    /**
     * Set once by openPlayer and never reset. Both loops test it on each pass, so no new sync
     * starts after the player has been launched.
     */
    private var playerOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContent so the first composed frame is already landscape and
        // edge-to-edge.
        applyAgentImmersiveMode()

        setContent {
            // Kept in state so the activation loop can replace it after a rotation. Because its
            // fields key the LaunchedEffect, replacing it relaunches the effect with the new
            // Device ID.
            val identityState = remember { mutableStateOf(AgentIdentity.getOrCreate(this)) }
            var identity by identityState
            // Lives here rather than inside runActivationLoop because every rotation restarts that
            // loop, which would reset a local counter. It goes back to 0 after a successful sync
            // and when INACTIVE or VERIFICATION_UNAVAILABLE hands over to ACTIVATION.
            val identityConflictRotationsState = remember { mutableIntStateOf(0) }
            var identityConflictRotations by identityConflictRotationsState
            // These store reads happen once, through remember, so later changes to the stores are
            // not seen while this composition lives.
            val isDebugBuild = remember { AgentActivationStore.isDebugBuild(this) }
            val debugActivated = remember { AgentActivationStore.isDebugActivated(this) }
            val previouslyActive = remember { AgentStateStore.wasPreviouslyActive(this) }
            // A device that was active before starts in STARTUP, with its lightweight
            // authorization screen; any other device starts in ACTIVATION. INACTIVE and
            // VERIFICATION_UNAVAILABLE are not chosen at start.
            val launcherModeState = remember {
                mutableStateOf(
                    if (previouslyActive) {
                        AgentLauncherMode.STARTUP
                    } else {
                        AgentLauncherMode.ACTIVATION
                    }
                )
            }
            var launcherMode by launcherModeState
            // Read only by the STARTUP screen; the other modes render uiState instead.
            val startupMessageState = remember { mutableStateOf("Authorizing...") }
            val startupMessage by startupMessageState
            val uiStateHolder = remember {
                mutableStateOf(
                    AgentActivationUiState(
                        title = "Checking device...",
                        message = "Contacting the Streamora Agent service.",
                        isLoading = true
                    )
                )
            }
            var uiState by uiStateHolder

            // A new deviceId, deviceSecret or launcherMode cancels the running loop and starts the
            // matching one. debugActivated is remembered once, so it never changes within this
            // composition.
            LaunchedEffect(identity.deviceId, identity.deviceSecret, debugActivated, launcherMode) {
                // A debug activation skips every server check.
                if (debugActivated) {
                    openPlayer()
                    return@LaunchedEffect
                }

                when (launcherMode) {
                    // STARTUP syncs once through AgentStartupCoordinator with the short startup
                    // timeouts, under its one-line authorization screen. The result opens the
                    // player or writes uiState and moves to the mode that fits it.
                    AgentLauncherMode.STARTUP -> {
                        runAgentLauncherStartup(
                            debugActivated = debugActivated,
                            activity = this@AgentLauncherActivity,
                            context = this@AgentLauncherActivity,
                            launcherMode = launcherModeState,
                            startupMessage = startupMessageState,
                            identity = identityState,
                            uiState = uiStateHolder,
                            identityConflictRotations = identityConflictRotationsState
                        )
                    }

                    // PENDING, or ACTIVE with nothing installed, clears the rotation count and
                    // moves to ACTIVATION.
                    AgentLauncherMode.INACTIVE -> {
                        runInactiveLoop(
                            context = this@AgentLauncherActivity,
                            identityProvider = { identity },
                            onUiStateChanged = { inactiveState -> uiState = inactiveState },
                            onNeedsActivation = {
                                identityConflictRotations = 0
                                launcherMode = AgentLauncherMode.ACTIVATION
                            }
                        )
                    }

                    // With offlineVerificationExpired set, the loop shows the
                    // verification-unavailable text. A DISABLED or SUSPENDED reply moves the mode
                    // to INACTIVE. Moving to ACTIVATION also clears the stored server activation
                    // evidence first.
                    AgentLauncherMode.VERIFICATION_UNAVAILABLE -> {
                        runInactiveLoop(
                            context = this@AgentLauncherActivity,
                            identityProvider = { identity },
                            offlineVerificationExpired = true,
                            onUiStateChanged = { inactiveState -> uiState = inactiveState },
                            onNeedsActivation = {
                                identityConflictRotations = 0
                                AgentStateStore.clearServerActivationEvidence(this@AgentLauncherActivity)
                                launcherMode = AgentLauncherMode.ACTIVATION
                            },
                            onServerInactive = {
                                launcherMode = AgentLauncherMode.INACTIVE
                            }
                        )
                    }

                    // Only this loop rotates the identity. It writes through onIdentityChanged and
                    // the rotation callbacks, so the values it reads back always come from the
                    // composable's state.
                    AgentLauncherMode.ACTIVATION -> {
                        runActivationLoop(
                            context = this@AgentLauncherActivity,
                            identityProvider = { identity },
                            onIdentityChanged = { newIdentity -> identity = newIdentity },
                            identityConflictRotationsProvider = { identityConflictRotations },
                            onIdentityConflictRotationsChanged = { value ->
                                identityConflictRotations = value
                            },
                            onUiStateChanged = { activationState -> uiState = activationState }
                        )
                    }
                }
            }

            // STARTUP has its own screen. The other modes share AgentActivationScreen and differ
            // only in the uiState their loop emits.
            when (launcherMode) {
                AgentLauncherMode.STARTUP -> {
                    AgentStartupScreen(message = startupMessage)
                }

                AgentLauncherMode.ACTIVATION,
                AgentLauncherMode.INACTIVE,
                AgentLauncherMode.VERIFICATION_UNAVAILABLE -> {
                    // The skip shows only in a debug build that is not yet debug-activated.
                    // Tapping it stores the flag and opens the player directly, without waiting
                    // for the effect to restart.
                    AgentActivationScreen(
                        agentId = identity.deviceId,
                        uiState = uiState,
                        showDeveloperContinue = isDebugBuild && !debugActivated,
                        onDebugActivate = {
                            AgentActivationStore.setDebugActivated(this@AgentLauncherActivity, true)
                            openPlayer()
                        }
                    )
                }
            }
        }
    }

    /**
     * Polls sync until the device is ACTIVE and the player opens, or until an identity rotation
     * returns so the effect can relaunch. The wait between passes depends on the outcome: 10
     * seconds for PENDING or an incomplete configuration, and 15 seconds for inactive states and
     * failures.
     */
    internal suspend fun runActivationLoop(
        context: Context,
        identityProvider: () -> AgentInstallationIdentity,
        onIdentityChanged: (AgentInstallationIdentity) -> Unit,
        identityConflictRotationsProvider: () -> Int,
        onIdentityConflictRotationsChanged: (Int) -> Unit,
        onUiStateChanged: (AgentActivationUiState) -> Unit
    ) {
        // The generic checking state appears only before the first response. Later passes keep the
        // last outcome on screen while the request runs.
        var hasCompletedFirstRequest = false

        while (!playerOpened) {
            if (!hasCompletedFirstRequest) {
                onUiStateChanged(
                    AgentActivationUiState(
                        title = "Checking device...",
                        message = "Contacting the Streamora Agent service.",
                        isLoading = true
                    )
                )
            }

            val currentIdentity = identityProvider()
            val result = AgentApi.sync(
                context = context,
                deviceId = currentIdentity.deviceId,
                deviceSecret = currentIdentity.deviceSecret
            )
            hasCompletedFirstRequest = true

            // return@fold ends only the current pass, while a bare return leaves the whole loop.
            // Any success resets the rotation count and records the status before it is handled.
            result.fold(
                onSuccess = { sync ->
                    onIdentityConflictRotationsChanged(0)
                    AgentStateStore.recordSuccessfulSync(context, sync.status)
                    when (sync.status) {
                        // The status alone is not enough. The configuration must be present and
                        // complete before anything is installed or the player opens.
                        AgentSyncStatus.ACTIVE -> {
                            val config = sync.configuration
                            if (config == null || !config.isComplete()) {
                                onUiStateChanged(
                                    AgentActivationUiState(
                                        title = "Configuration required",
                                        message = "This device is approved, but its service configuration is incomplete.",
                                        isLoading = false,
                                        isError = true
                                    )
                                )
                                // Stays in the loop and checks again in 10 seconds, in case the
                                // configuration is completed on the server.
                                delay(10_000)
                                return@fold
                            }

                            // When needsInstall reports that this configuration is already in
                            // place, the install is skipped and the player opens directly.
                            if (AgentConfigurationInstaller.needsInstall(context, config)) {
                                onUiStateChanged(
                                    AgentActivationUiState(
                                        title = "Activating device...",
                                        message = "Installing the service configuration assigned to this Device ID.",
                                        isLoading = true
                                    )
                                )
                                AgentConfigurationInstaller.install(context, config)
                            }

                            // isLoading stays true because the activity is about to hand off to
                            // MainActivity and finish.
                            onUiStateChanged(
                                AgentActivationUiState(
                                    title = "Activated",
                                    message = "Your service is ready.",
                                    isLoading = true
                                )
                            )
                            openPlayer()
                            return
                        }

                        // Polls every 10 seconds until the device is added to an account.
                        AgentSyncStatus.PENDING -> {
                            onUiStateChanged(
                                AgentActivationUiState(
                                    title = "Waiting for activation",
                                    message = "Sign in at the activation portal and add this Device ID to your account. This screen will refresh automatically.",
                                    isLoading = true
                                )
                            )
                            delay(10_000)
                        }

                        // In this loop these statuses only slow polling to 15 seconds; the mode
                        // does not switch to INACTIVE.
                        AgentSyncStatus.SUSPENDED,
                        AgentSyncStatus.DISABLED -> {
                            onUiStateChanged(
                                AgentActivationUiState(
                                    title = "Your service is currently inactive.",
                                    message = "Access to this device has been paused or disabled by your Agent provider. Please contact your provider to restore service.",
                                    isLoading = false,
                                    isError = true
                                )
                            )
                            delay(15_000)
                        }
                    }
                },
                onFailure = { error ->
                    if (AgentApi.isDeviceIdentityConflict(error)) {
                        // Allows three rotations in a row: a count of 0, 1 or 2 creates a new
                        // identity. At 3 the loop shows the registration issue and retries the
                        // same identity every 15 seconds until a success resets the count.
                        val rotations = identityConflictRotationsProvider()
                        if (rotations < 3) {
                            onIdentityConflictRotationsChanged(rotations + 1)
                            onUiStateChanged(
                                AgentActivationUiState(
                                    title = "Creating new Device ID...",
                                    message = "Preparing a new Device ID for this installation.",
                                    isLoading = true
                                )
                            )
                            // rotate returns the replacement identity; passing it to
                            // onIdentityChanged updates the state that keys the effect.
                            val replacementIdentity = AgentIdentity.rotate(context)
                            onIdentityChanged(replacementIdentity)
                            delay(250)
                            // The identity change restarts the effect with the new Device ID.
                            return
                        }

                        onUiStateChanged(
                            AgentActivationUiState(
                                title = "Device registration issue",
                                message = "A unique Device ID could not be created. Please try again.",
                                isLoading = true,
                                isError = true
                            )
                        )
                        delay(15_000)
                        // Skips the general failure state below; the next pass retries with the
                        // same identity.
                        return@fold
                    }

                    onUiStateChanged(
                        AgentActivationUiState(
                            title = "Activation service unavailable",
                            message = error.message
                                ?.takeIf { it.isNotBlank() }
                                ?: "Unable to reach activation.streamora.example. The app will retry automatically.",
                            isLoading = true,
                            isError = true
                        )
                    )
                    delay(15_000)
                }
            )
        }
    }

    /**
     * Shows an inactive or verification-unavailable screen, waits 15 seconds, then syncs, and
     * repeats until the server gives a reason to leave. Unlike the activation loop, it never
     * rotates the identity and ignores failures. It leaves by opening the player, calling
     * onNeedsActivation, or calling onServerInactive.
     */
    internal suspend fun runInactiveLoop(
        context: Context,
        identityProvider: () -> AgentInstallationIdentity,
        onUiStateChanged: (AgentActivationUiState) -> Unit,
        onNeedsActivation: suspend () -> Unit,
        offlineVerificationExpired: Boolean = false,
        onServerInactive: () -> Unit = {}
    ) {
        while (!playerOpened) {
            // Re-emitted at the top of every pass. This also replaces an updating state left by an
            // install that did not lead to the player.
            onUiStateChanged(
                AgentActivationUiState(
                    title = if (offlineVerificationExpired) {
                        "Service verification unavailable"
                    } else {
                        "Your service is currently inactive."
                    },
                    message = if (offlineVerificationExpired) {
                        "We haven't been able to verify this device with the activation service for 15 days. Playback is temporarily paused, but your settings and viewing history are safe. We'll keep checking automatically. If this continues, please contact your account owner."
                    } else {
                        "Access to this device has been paused or disabled by your Agent provider. Please contact your provider to restore service."
                    },
                    isLoading = false,
                    isError = true
                )
            )
            // The wait comes before the sync, so the first check happens 15 seconds after the loop
            // starts.
            delay(15_000)

            val currentIdentity = identityProvider()
            val result = AgentApi.sync(
                context = context,
                deviceId = currentIdentity.deviceId,
                deviceSecret = currentIdentity.deviceSecret
            )
            result.fold(
                onSuccess = { sync ->
                    AgentStateStore.recordSuccessfulSync(context, sync.status)
                    when (sync.status) {
                        AgentSyncStatus.ACTIVE -> {
                            val config = sync.configuration
                            // A missing or incomplete configuration is not an error in this loop.
                            // The decision rests on whether any configuration is already
                            // installed.
                            if (config != null && config.isComplete()) {
                                if (AgentConfigurationInstaller.needsInstall(context, config)) {
                                    onUiStateChanged(
                                        AgentActivationUiState(
                                            title = "Updating your service...",
                                            message = "Applying the latest service configuration.",
                                            isLoading = true
                                        )
                                    )
                                    AgentConfigurationInstaller.install(context, config)
                                }
                            }

                            // Any installed configuration opens the player, including one kept
                            // from before when the new one was incomplete. With none installed,
                            // the device goes back through activation.
                            if (AgentConfigurationInstaller.hasInstalledConfiguration(context)) {
                                openPlayer()
                                return
                            }

                            onNeedsActivation()
                            return
                        }
                        // PENDING means the device has to be activated again.
                        AgentSyncStatus.PENDING -> {
                            onNeedsActivation()
                            return
                        }
                        // Without expired verification, nothing changes and polling continues.
                        // With it, the mode becomes INACTIVE, which runs this loop again without
                        // the offline flag.
                        AgentSyncStatus.DISABLED,
                        AgentSyncStatus.SUSPENDED -> {
                            if (offlineVerificationExpired) {
                                onServerInactive()
                                return
                            }
                        }
                    }
                },
                onFailure = {
                    // Keep showing the inactive/verification screen. The next loop sync retries.
                }
            )
        }
    }

    /**
     * The playerOpened guard means the debug skip and a loop that both reach this point start
     * MainActivity only once. finish then closes the launcher.
     */
    internal fun openPlayer() {
        if (playerOpened) return
        playerOpened = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun applyAgentImmersiveMode() {
        // The whole launcher runs in landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Content draws behind the system bars. The bars stay hidden and come back only as
        // transient overlays after a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }

        // The transparent colors and, from Android 10 (API 29) on, disabled contrast enforcement
        // keep transiently shown bars from drawing a solid color or a system scrim over the
        // content.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
    }
}
