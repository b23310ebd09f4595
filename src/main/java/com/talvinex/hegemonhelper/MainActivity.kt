/*
 * Opens the app's single Compose screen, drawn edge to edge, with WizardApp wrapped in
 * HelperTheme.
 */
package com.talvinex.hegemonhelper

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.talvinex.hegemonhelper.ui.WizardApp
import com.talvinex.hegemonhelper.ui.theme.HelperTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content then draws behind the system bars, so composables must handle insets themselves.
        enableEdgeToEdge()
        setContent {
            HelperTheme { WizardApp() }
        }
    }
}
