package com.talvinex.hegemonhelper.ui

/** Steps of the setup flow, in order. */
internal enum class Step {
    /**
     * Ordinals follow this declaration order, so moving an entry changes its ordinal.
     */
    Welcome,
    Version,
    DevOptions,
    Debugging,
    Pair,
    Connect,
    Launcher
}
