package dev.nymph.auto.ui.compose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun showsTheLinesItLoads() {
        val lines = listOf("12-16 08:00:00 I/Run: 开始", "12-16 08:00:01 E/Run: 失败")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NymphTheme { LogScreen(loadLines = { lines }, onBack = {}, onShare = {}, onExport = {}, onClear = {}) }
        }
        compose.onNodeWithText("12-16 08:00:01 E/Run: 失败").assertExists()
    }
}
