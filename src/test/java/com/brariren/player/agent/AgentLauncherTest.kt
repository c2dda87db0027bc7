package com.brariren.player.agent

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.brariren.player.BootStartupSettingsStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AgentLauncherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun bootReceiverStartsTheLauncherOnlyWhenEnabled() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        BootStartupSettingsStore.setEnabled(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AgentLauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun launcherShowsActivationAndServiceUnavailableWhenTheServiceCannotBeReached() {
        // Frames only as the clock moves, so the spinner's endless animation cannot hold the looper.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(AgentLauncherActivity::class.java).setup()
        val deviceId = AgentIdentity.getDeviceId(app)
        // The real sync URL fails here; wait for that reply a bounded time, a little virtual time a step.
        val deadline = System.currentTimeMillis() + 60_000
        var texts = texts(controller.get())
        while ("Activation service unavailable" !in texts && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            texts = texts(controller.get())
        }
        assertTrue(texts.toString(), "Activation service unavailable" in texts && "DEVICE ID" in texts && deviceId in texts)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(activity: Activity): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }
}
