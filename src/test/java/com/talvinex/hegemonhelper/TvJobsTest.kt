package com.talvinex.hegemonhelper

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.talvinex.hegemonhelper.adb.AdbManager
import com.talvinex.hegemonhelper.adb.LauncherController
import java.io.IOException
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standintv.StandInTv
import standintv.StandInTv.Companion.HEGEMON_PKG
import standintv.StandInTv.Companion.STOCK_PKG

/** The ADB jobs, from the app's own screens against the stand-in TV on loopback. */
class TvJobsTest : WizardTestBase() {
    private val tvs = mutableListOf<StandInTv>()

    private fun tv(needsPairing: Boolean = false, hegemon: Boolean = true, ignoresSetHome: Boolean = false) =
        StandInTv(needsPairing, hegemon, ignoresSetHome).start().also { tvs += it }

    @After fun stopTvs() = tvs.forEach { it.close() }

    private fun homes(tv: StandInTv) = tv.shell("cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME")

    /** Connects to a TV that needs no pairing and waits for the current home to be read. */
    private fun launcherScreen(tv: StandInTv) {
        walkPastDebugging("Android TV 11")
        connect(tv.port)
        rule.waitUntil(20_000) { shown(STOCK_PKG) }
    }

    @Test
    fun pairsThenConnectsAndReadsHome() {
        val tv = tv(needsPairing = true)
        walkPastDebugging("Android TV 14+")
        type(R.string.pair_ip, "127.0.0.1")
        type(R.string.pair_port, tv.pairingPort.toString())
        type(R.string.pair_code, "12345")
        click(R.string.btn_pair)
        awaitText(R.string.invalid_input)
        type(R.string.pair_code, if (tv.pairingCode == "000000") "000001" else "000000")
        click(R.string.btn_pair)
        awaitText(R.string.pair_fail)
        type(R.string.pair_code, tv.pairingCode)
        click(R.string.btn_pair)
        awaitText(R.string.pair_ok)
        rule.onNodeWithText(text(R.string.connect_ip)).assertTextContains("127.0.0.1")
        connect(tv.port)
        assertTrue(shown(text(R.string.launcher_title)))
        rule.waitUntil(20_000) { shown(STOCK_PKG) }

        // Another version clears pairing; Pair's Next waits for a new one.
        repeat(2) { click(R.string.btn_back) }
        rule.onNodeWithText(text(R.string.btn_next)).assertIsEnabled()
        repeat(3) { click(R.string.btn_back) }
        pickVersion("Android TV 13")
        pickVersion("Android TV 14+")
        repeat(3) { click(R.string.btn_next) }
        rule.onNodeWithText(text(R.string.btn_next)).assertIsNotEnabled()
    }

    @Test
    fun connectNeedsPairingOrFails() {
        val tv = tv(needsPairing = true)
        walkPastDebugging("Android TV 11")
        connect(tv.port, expected = R.string.connect_needs_pairing)
        connect(ServerSocket(0).use { it.localPort }, expected = R.string.connect_fail)
        connect(tv.port, host = "", expected = R.string.invalid_input)
    }

    /** Make default, then Remove default, each ending in its message and the home shown following the TV. */
    private fun makeThenRemove(tv: StandInTv, whileHegemonIsHome: () -> Unit = {}) {
        launcherScreen(tv)
        click(R.string.btn_make_default)
        awaitText(R.string.make_ok)
        rule.waitUntil(20_000) { shown(HEGEMON_PKG) }
        whileHegemonIsHome()
        click(R.string.btn_remove_default)
        awaitText(R.string.remove_ok)
        rule.waitUntil(20_000) { shown(STOCK_PKG) }
    }

    @Test
    fun makesAndRemovesDefault() = makeThenRemove(tv())

    @Test
    fun disablesStockLauncherWhenSetHomeIsIgnored() {
        val tv = tv(ignoresSetHome = true)
        makeThenRemove(tv) { assertFalse(STOCK_PKG in homes(tv)) }
        assertTrue(STOCK_PKG in homes(tv))
    }

    @Test
    fun reportsHegemonNotInstalled() {
        launcherScreen(tv(hegemon = false))
        click(R.string.btn_make_default)
        awaitText(R.string.make_not_installed)
    }

    @Test
    fun reportsFailureWhenTheConnectionIsLost() {
        launcherScreen(tv())
        AdbManager.get(rule.activity).disconnect()
        click(R.string.btn_make_default)
        awaitText(R.string.make_fail)
        rule.waitUntil(20_000) { shown(text(R.string.launcher_unknown)) }
        click(R.string.btn_remove_default)
        awaitText(R.string.remove_fail)
    }

    @Test
    fun removeWithNothingRecordedRestoresFirstOtherHome() {
        val tv = tv()
        launcherScreen(tv)
        click(R.string.btn_make_default)
        awaitText(R.string.make_ok)
        val fresh = rule.activity.getSharedPreferences("fresh_install", 0)
        assertEquals(LauncherController.Result.OK, LauncherController(AdbManager.get(rule.activity), fresh).removeDefault())
        assertTrue("packageName=$STOCK_PKG" in tv.shell("cmd package resolve-activity -c android.intent.category.HOME"))
    }

    @Test
    fun leavingTheWizardClosesTheConnection() {
        launcherScreen(tv())
        val adb = AdbManager.get(rule.activity)
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        rule.waitUntil(5_000) { runCatching { adb.shell("pm list packages") }.exceptionOrNull() is IOException }
    }
}
