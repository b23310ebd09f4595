package com.talvinex.hegemonhelper.ui

import androidx.annotation.StringRes

/** A status or error message, held as a string resource id. */
internal data class UiMessage(@StringRes val text: Int, val isError: Boolean)
