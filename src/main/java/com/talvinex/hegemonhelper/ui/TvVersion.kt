/*
 * Holds a fixed list of TV version choices, each a display label paired with a flag for whether
 * pairing is needed.
 */
package com.talvinex.hegemonhelper.ui

/** TV version choices; [requiresPairing] marks versions that need pairing. */
internal data class TvVersion(val label: String, val requiresPairing: Boolean) {
    companion object {
        /**
         * Of the six entries, only the last sets requiresPairing.
         */
        val all = listOf(
            TvVersion("Android TV 9", requiresPairing = false),
            TvVersion("Android TV 10", requiresPairing = false),
            TvVersion("Android TV 11", requiresPairing = false),
            TvVersion("Android TV 12", requiresPairing = false),
            TvVersion("Android TV 13", requiresPairing = false),
            TvVersion("Android TV 14+", requiresPairing = true)
        )
    }
}
