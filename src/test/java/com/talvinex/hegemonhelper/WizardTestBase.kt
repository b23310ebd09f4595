package com.talvinex.hegemonhelper

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as its launcher does (HelperApp, then MainActivity) and drives its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class WizardTestBase {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun text(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    fun click(id: Int) = rule.onNodeWithText(text(id)).performClick()

    fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the ADB work on the IO threads to end in [id]'s text. */
    fun awaitText(id: Int) = rule.waitUntil(20_000) { shown(text(id)) }

    fun pickVersion(label: String) {
        rule.onNodeWithText(text(R.string.version_label)).performClick()
        rule.onNodeWithText(label).performClick()
    }

    /** From Welcome to the first screen after Debugging: Pair or Connect, by [version]. */
    fun walkPastDebugging(version: String) {
        click(R.string.btn_next)
        pickVersion(version)
        repeat(3) { click(R.string.btn_next) }
    }

    fun type(label: Int, value: String) = rule.onNodeWithText(text(label)).performTextReplacement(value)

    /** Connects from the Connect screen and waits for its message. */
    fun connect(port: Int, host: String = "127.0.0.1", expected: Int = R.string.connect_ok) {
        type(R.string.connect_ip, host)
        type(R.string.connect_port, port.toString())
        click(R.string.btn_connect)
        awaitText(expected)
    }
}
