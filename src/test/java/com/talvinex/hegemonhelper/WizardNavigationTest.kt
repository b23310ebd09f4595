package com.talvinex.hegemonhelper

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WizardNavigationTest : WizardTestBase() {

    @Test
    fun startsOnWelcomeWithConscryptFirst() {
        assertEquals("Conscrypt", Security.getProviders()[0].name)
        assertTrue(shown(text(R.string.welcome_title)))
        assertFalse(shown(text(R.string.btn_back)))
    }

    @Test
    fun pairingVersionWalksThroughPairAndBack() {
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.step_counter_open, 1)))
        rule.onNodeWithText(text(R.string.btn_next)).assertIsNotEnabled()
        pickVersion("Android TV 14+")
        assertTrue(shown(text(R.string.step_counter, 1, 5)))
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.dev_title)))
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.debug_wifi_title)))
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.pair_title)) && shown(text(R.string.step_counter, 4, 5)))
        rule.onNodeWithText(text(R.string.btn_next)).assertIsNotEnabled()
        click(R.string.btn_back)
        assertTrue(shown(text(R.string.debug_wifi_title)))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(shown(text(R.string.dev_title)))
    }

    @Test
    fun usbVersionSkipsPair() {
        click(R.string.btn_next)
        pickVersion("Android TV 11")
        rule.onNodeWithText(text(R.string.btn_next)).assertIsEnabled()
        click(R.string.btn_next)
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.debug_usb_title)))
        click(R.string.btn_next)
        assertTrue(shown(text(R.string.connect_title)) && shown(text(R.string.connect_hint_usb)))
        assertTrue(shown(text(R.string.step_counter, 4, 4)))
        assertFalse(shown(text(R.string.btn_next)))
    }
}
