/*
 * Drives a step-by-step wizard by keeping one immutable UiState in a StateFlow and replacing it
 * through update on every user action. Pairing and connecting check the typed fields, set busy,
 * run the ADB call on the IO dispatcher, then map the outcome to a string-resource message. A
 * successful pair moves to Connect, and a successful connect moves to Launcher and starts
 * refreshHome. Launcher actions refresh the detected home package when they finish, and the busy
 * flag holds off navigation and new pair, connect or launcher actions while one runs.
 */
package com.talvinex.hegemonhelper.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvinex.hegemonhelper.R
import com.talvinex.hegemonhelper.adb.AdbManager
import com.talvinex.hegemonhelper.adb.LauncherController
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all wizard state and runs the blocking ADB work.
 *
 * Every network/shell call goes through Dispatchers.IO. UI-facing results are mapped to
 * string resources.
 */
class WizardViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only this class writes the backing flow; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(UiState())
    internal val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Not read here directly; it is handed to each LauncherController that controller builds.
     */
    private val prefs = app.getSharedPreferences("launcher_state", Context.MODE_PRIVATE)

    // --- navigation -----------------------------------------------------------------

    fun next() = move(+1)
    /** Returns false when already at the first step. */
    fun back(): Boolean {
        // Returning false at Welcome lets the caller do its own back handling; while busy, move
        // ignores the step but this still returns true.
        if (_state.value.step == Step.Welcome) return false
        move(-1)
        return true
    }

    private fun move(delta: Int) = _state.update {
        if (it.busy) return@update it
        // Steps are found by position in it.flow: from index 2, delta -1 gives index 1, and
        // stepping past either end makes getOrNull return null, leaving the state unchanged.
        val target = it.flow.getOrNull(it.flow.indexOf(it.step) + delta) ?: return@update it
        it.copy(step = target, message = null)
    }

    internal fun selectVersion(version: TvVersion) = _state.update {
        // Picking a different version clears paired so pairing has to be redone; picking the same
        // one leaves the state untouched.
        if (it.version == version) it else it.copy(version = version, paired = false, message = null)
    }

    // --- pairing --------------------------------------------------------------------

    fun setPairHost(v: String) = _state.update { it.copy(pairHost = v.trim()) }
    /**
     * Keeps only digits, at most five, so "37a1 2" becomes "3712"; the 1..65535 range is checked
     * in pair.
     */
    fun setPairPort(v: String) = _state.update { it.copy(pairPort = v.filter(Char::isDigit).take(5)) }
    /**
     * The code is cut to six digits here, and pair rejects anything shorter.
     */
    fun setPairCode(v: String) = _state.update { it.copy(pairCode = v.filter(Char::isDigit).take(6)) }

    fun pair() {
        // The coroutine uses this snapshot, so edits made while pairing runs do not change the
        // request.
        val snapshot = _state.value
        val port = snapshot.pairPort.toIntOrNull()
        if (snapshot.busy || snapshot.pairHost.isBlank() || port == null || port !in 1..65535 ||
            snapshot.pairCode.length != 6
        ) {
            _state.update { it.copy(message = UiMessage(R.string.invalid_input, isError = true)) }
            return
        }
        _state.update { it.copy(busy = true, progress = R.string.pair_progress, message = null) }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    AdbManager.get(getApplication()).pair(snapshot.pairHost, port, snapshot.pairCode)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    false
                }
            }
            _state.update {
                if (ok) {
                    it.copy(
                        busy = false, paired = true, step = Step.Connect,
                        // The connect step defaults to the pairing host when left blank.
                        connectHost = it.connectHost.ifBlank { snapshot.pairHost },
                        message = UiMessage(R.string.pair_ok, isError = false),
                    )
                } else {
                    it.copy(busy = false, message = UiMessage(R.string.pair_fail, isError = true))
                }
            }
        }
    }

    // --- connecting -----------------------------------------------------------------

    fun setConnectHost(v: String) = _state.update { it.copy(connectHost = v.trim()) }
    fun setConnectPort(v: String) = _state.update { it.copy(connectPort = v.filter(Char::isDigit).take(5)) }

    fun connect() {
        val snapshot = _state.value
        val port = snapshot.connectPort.toIntOrNull()
        if (snapshot.busy || snapshot.connectHost.isBlank() || port == null || port !in 1..65535) {
            _state.update { it.copy(message = UiMessage(R.string.invalid_input, isError = true)) }
            return
        }
        _state.update { it.copy(busy = true, progress = R.string.connect_progress, message = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val adb = AdbManager.get(getApplication())
                    // Drop any previous connection first; failures here are ignored.
                    runCatching { adb.disconnect() }
                    // The result is the message resource itself; a false return and any other
                    // exception both end in connect_fail.
                    if (adb.connect(snapshot.connectHost, port)) R.string.connect_ok
                    else R.string.connect_fail
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: AdbPairingRequiredException) {
                    R.string.connect_needs_pairing
                } catch (cause: Exception) {
                    R.string.connect_fail
                }
            }
            // Success is read back from the chosen resource id, which drives both the step change
            // and the error flag.
            val ok = result == R.string.connect_ok
            _state.update {
                it.copy(
                    busy = false,
                    step = if (ok) Step.Launcher else it.step,
                    message = UiMessage(result, isError = !ok),
                )
            }
            // The current home is only looked up once a connection exists.
            if (ok) refreshHome()
        }
    }

    // --- launcher actions -----------------------------------------------------------

    fun refreshHome() {
        // Uses refreshing, not busy, so a lookup neither blocks nor is blocked by other actions.
        _state.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            val home = withContext(Dispatchers.IO) {
                try {
                    // Stores just the package name; any failure or a missing home both leave home
                    // as null.
                    controller().currentHome()?.pkg
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    null
                }
            }
            _state.update { it.copy(home = home, refreshing = false) }
        }
    }

    fun makeDefault() = runLauncherAction(Action.Make) { controller().makeHegemonDefault() }

    fun removeDefault() = runLauncherAction(Action.Remove) { controller().removeDefault() }

    private fun runLauncherAction(action: Action, block: () -> LauncherController.Result) {
        // A second tap while busy is dropped without a message.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, progress = R.string.working, message = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try { block() } catch (cause: CancellationException) { throw cause }
                catch (cause: Exception) { LauncherController.Result.FAILED }
            }
            _state.update { it.copy(busy = false, message = messageFor(action, result)) }
            // Runs after every outcome so the shown home matches the device after the attempt.
            refreshHome()
        }
    }

    /**
     * Make tells NOT_INSTALLED apart from FAILED, while Remove reports every non-OK result as
     * remove_fail.
     */
    private fun messageFor(action: Action, result: LauncherController.Result) = when (action) {
        Action.Make -> when (result) {
            LauncherController.Result.OK -> UiMessage(R.string.make_ok, false)
            LauncherController.Result.NOT_INSTALLED -> UiMessage(R.string.make_not_installed, true)
            LauncherController.Result.FAILED -> UiMessage(R.string.make_fail, true)
        }
        Action.Remove -> when (result) {
            LauncherController.Result.OK -> UiMessage(R.string.remove_ok, false)
            else -> UiMessage(R.string.remove_fail, true)
        }
    }

    /**
     * A fresh controller per call, built over the AdbManager.get instance and the same prefs.
     */
    private fun controller() = LauncherController(AdbManager.get(getApplication()), prefs)

    override fun onCleared() {
        // Close the shared ADB connection off the main thread, ignoring failures.
        val app = getApplication<Application>()
        // onCleared runs on the main thread, so the blocking close is moved to a plain thread,
        // with the Application captured before it starts.
        Thread { runCatching { AdbManager.get(app).close() } }.start()
    }

    /**
     * Selects which set of messages messageFor returns for a LauncherController result.
     */
    private enum class Action { Make, Remove }
}
