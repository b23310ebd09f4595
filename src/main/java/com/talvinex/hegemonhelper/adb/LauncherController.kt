package com.talvinex.hegemonhelper.adb

import android.content.SharedPreferences

/**
 * Manages the default Home (launcher) app by sending
 * `pm set-home-activity` / `pm disable-user` / `pm enable` / `cmd package`
 * commands over ADB.
 */
class LauncherController(
    private val adb: AdbManager,
    private val prefs: SharedPreferences,
) {
    enum class Result { OK, NOT_INSTALLED, FAILED }

    /** A Home-role-capable activity, as a package and class name. */
    data class HomeActivity(val pkg: String, val cls: String) {
        val component: String get() = "$pkg/$cls"
    }

    /** Reports the currently-configured Home-role activity, or null. */
    fun currentHome(): HomeActivity? {
        val out = adb.shell(
            "cmd package resolve-activity -c android.intent.category.HOME " +
                "-a android.intent.action.MAIN"
        )
        // The first matching line wins for each field, and if either field is missing the result
        // is null.
        val pkg = out.lineSequence()
            .map { it.trim() }
            .firstNotNullOfOrNull { line ->
                if (line.startsWith("packageName=")) line.removePrefix("packageName=") else null
            } ?: return null
        val cls = out.lineSequence()
            .map { it.trim() }
            .firstNotNullOfOrNull { line ->
                if (line.startsWith("name=")) line.removePrefix("name=") else null
            } ?: return null
        // Treat the android platform package as no Home activity.
        if (pkg == "android") return null
        return HomeActivity(pkg, cls)
    }

    /**
     * Sets Hegemon Launcher as the default Home app. If `pm set-home-activity`
     * doesn't take effect, disables the current default Home package instead;
     * [removeDefault] undoes this.
     */
    fun makeHegemonDefault(): Result {
        if (!isHegemonInstalled()) return Result.NOT_INSTALLED
        val previous = currentHome()
        // Skipped when Hegemon already holds Home, so a repeat call doesn't overwrite the recorded
        // previous launcher.
        if (previous != null && previous.pkg != HEGEMON_PKG) {
            prefs.edit().putString(KEY_PREVIOUS, previous.component).apply()
        }
        adb.shell("pm set-home-activity $HEGEMON_COMPONENT")
        // The command can be silently ignored, so success is judged by resolving Home again.
        if (currentHome()?.pkg == HEGEMON_PKG) return Result.OK

        // Fallback: disable whatever currently holds the Home role.
        if (previous != null && previous.pkg != HEGEMON_PKG) {
            adb.shell("pm disable-user --user 0 ${previous.pkg}")
            // Merged into a new set, so packages disabled earlier stay recorded for removeDefault.
            prefs.edit().putStringSet(KEY_DISABLED,
                (prefs.getStringSet(KEY_DISABLED, emptySet()) ?: emptySet()) + previous.pkg)
                .apply()
            if (currentHome()?.pkg == HEGEMON_PKG) return Result.OK
        }
        return Result.FAILED
    }

    /**
     * Restores the previous default Home app (re-enabling anything we disabled).
     * If nothing was recorded, falls back to the first Home activity found that
     * is neither Hegemon nor TV settings.
     */
    fun removeDefault(): Result {
        val disabled = prefs.getStringSet(KEY_DISABLED, emptySet()) ?: emptySet()
        // Re-enable first so a disabled previous launcher can be set and resolved again.
        disabled.forEach { adb.shell("pm enable $it") }

        val previous = prefs.getString(KEY_PREVIOUS, null)?.let { parseComponent(it) }
            ?: listHomes().firstOrNull { it.pkg != HEGEMON_PKG && it.pkg != SETTINGS_FALLBACK_PKG }
        // Re-enabling counts as success here; with nothing disabled there was nothing to undo.
        if (previous == null) {
            // Nothing to restore to.
            return if (disabled.isNotEmpty()) finishRemove(Result.OK) else Result.FAILED
        }
        adb.shell("pm set-home-activity ${previous.component}")
        // Prefs are cleared only on success, so a failed attempt can be retried with the same
        // record.
        if (currentHome()?.let { it.pkg != HEGEMON_PKG } == true) return finishRemove(Result.OK)
        return Result.FAILED
    }

    private fun finishRemove(result: Result): Result {
        prefs.edit().remove(KEY_DISABLED).remove(KEY_PREVIOUS).apply()
        return result
    }

    /**
     * Exact match, since the filter argument may also list packages containing this name.
     */
    private fun isHegemonInstalled(): Boolean =
        adb.shell("pm list packages $HEGEMON_PKG")
            .lineSequence().any { it.trim() == "package:$HEGEMON_PKG" }

    /** Lists every Home-role-capable activity on the device (brief output). */
    private fun listHomes(): List<HomeActivity> =
        adb.shell(
            "cmd package query-activities --brief -a android.intent.action.MAIN " +
                "-c android.intent.category.HOME"
        ).lineSequence()
            .mapNotNull { line -> parseComponent(line.trim()) }
            .toList()

    private fun parseComponent(text: String): HomeActivity? {
        // Accepts only a bare "pkg/cls" token: "a/b/c" gives pkg "a" and cls "b/c", while "/b",
        // "a/" and lines with spaces give null.
        if (' ' in text) return null
        val slash = text.indexOf('/')
        if (slash <= 0 || slash == text.lastIndex) return null
        return HomeActivity(text.substring(0, slash), text.substring(slash + 1))
    }

    companion object {
        const val HEGEMON_PKG = "com.talvinex.hegemonlauncher"
        const val HEGEMON_COMPONENT = "$HEGEMON_PKG/$HEGEMON_PKG.ui.MainActivity"
        private const val KEY_DISABLED = "disabled_packages"
        private const val KEY_PREVIOUS = "previous_home"
        private const val SETTINGS_FALLBACK_PKG = "com.android.tv.settings"
    }
}
