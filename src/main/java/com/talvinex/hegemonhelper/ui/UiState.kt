package com.talvinex.hegemonhelper.ui

import androidx.annotation.StringRes
import com.talvinex.hegemonhelper.R

/** Everything the wizard shows; [flow], [numberedSteps] and [canGoNext] follow from the rest. */
internal data class UiState(
    val step: Step = Step.Welcome,
    val version: TvVersion? = null,
    val paired: Boolean = false,
    val pairHost: String = "",
    val pairPort: String = "",
    val pairCode: String = "",
    val connectHost: String = "",
    val connectPort: String = "",
    val busy: Boolean = false,
    /** The text shown beside the progress indicator while [busy]. */
    @StringRes val progress: Int = R.string.working,
    val message: UiMessage? = null,
    /** The package of the TV's current home activity, or null when none is known. */
    val home: String? = null,
    /** True while the current home is being read. */
    val refreshing: Boolean = false,
) {
    /** The steps in [Step] order; Pair only when the chosen version requires pairing. */
    val flow: List<Step>
        get() = Step.entries.filter { it != Step.Pair || version?.requiresPairing == true }

    /** The steps of [flow] that show a step counter. */
    val numberedSteps: List<Step>
        get() = flow.filter { it != Step.Welcome && it != Step.Launcher }

    val canGoNext: Boolean
        get() = when (step) {
            Step.Version -> version != null
            Step.Pair -> paired
            else -> true
        }
}
