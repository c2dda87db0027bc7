/*
 * The start command, not a test: starts the app under Robolectric (its host here) the way the
 * launcher would, lets it settle, prints the text on screen and writes a PNG of the screen.
 * Left out of the plain test run (surefire excludes) and run on its own:
 *   mvn -B -o test -Dtest=StartApp [-Dactivity=MainActivity] [-Dpng=target/start/screen.png]
 * Without -Dactivity the manifest's launcher activity starts.
 */
package com.brariren.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity").orEmpty()
        val intent = if (name.isBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent().setClassName(app, if (name.startsWith(".") || '.' !in name) "${app.packageName}.${name.removePrefix(".")}" else name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // Frames only as the clock moves: an endless spinner (the activation gate's) would hold setup().
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(type, intent).setup()
        val started = shadowOf(app).nextStartedActivity
        // An activity that hands over (the launcher to MainActivity) is followed to the next one.
        val shown = started?.component?.let { next ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(next.className) as Class<Activity>, started).setup()
        } ?: controller
        val activity = shown.get()
        var last = ""
        var stable = 0
        for (round in 0 until 150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = texts(activity).joinToString("\n")
            stable = if (now == last) stable + 1 else 0
            last = now
            if (stable >= 10) break
            Thread.sleep(100)
        }
        println("== ${activity.javaClass.name}\n$last")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val png = File(System.getProperty("png") ?: "target/start/screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote ${png.absolutePath} ${bitmap.width}x${bitmap.height}")
        if (shown !== controller) shown.pause().stop().destroy()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(activity: Activity): List<String> {
        fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text?.takeIf(String::isNotEmpty)) } }
    }
}
