package com.talvinex.hegemonhelper

import android.app.Application
import java.security.Security
import org.conscrypt.Conscrypt

class HelperApp : Application() {
    /**
     * Runs before any activity starts, so later security lookups already see Conscrypt.
     */
    override fun onCreate() {
        super.onCreate()
        // Register Conscrypt as the top-priority security provider
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
    }
}
