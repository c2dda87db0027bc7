package com.brariren.player

import ProviderStub
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The settings pages of issue #14 through MainActivity, with the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking<Unit> { RuntimeEnvironment.getApplication().playlistDataStore.edit { it.clear() } }
    }).around(rule)
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = stub.close()

    private fun showing(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun key(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    private fun addStandInPlaylist() {
        rule.waitUntil(30_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(30_000) { showing("Exit") }
    }

    @Test
    fun theMenuKeyOpensTheSettingsTheDpadOpensAPageAndBackWalksUpThenCloses() {
        addStandInPlaylist()
        key(KeyEvent.KEYCODE_MENU)
        rule.onNodeWithText("General").assertExists()
        key(KeyEvent.KEYCODE_DPAD_DOWN) // General -> Playlists
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(5_000) { !showing("General") }
        assertTrue(showing("Playlists"))
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(showing("General"))
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(showing("General"))
        assertTrue(showing("All channels • 5 channels"))
    }
}
