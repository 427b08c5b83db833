/*
 * Hosts the app's single Compose screen and routes incoming intents to it. Each intent's data URI
 * is turned into an optional route-import URL and held in observable state. NavigatorScreen
 * receives that URL and clears it through onRouteImportHandled once it has acted on it. The
 * activity also keeps the screen awake while it exists and lets the user override the system dark
 * theme.
 */
package com.solrilix

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import com.solrilix.tracks.routeImportBundleUrl
import com.solrilix.ui.screen.NavigatorScreen
import com.solrilix.ui.theme.SolriLixTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new URL from onNewIntent recomposes the screen; resetting it to null
     * after handling keeps one import from running twice.
     */
    private val routeImportBundleUrl = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        routeImportBundleUrl.value = intent.routeImportBundleUrl()
        enableEdgeToEdge()
        setContent {
            val systemInDarkTheme = isSystemInDarkTheme()
            // Starts from the system theme; the user's toggle is saved across recreation.
            var darkTheme by rememberSaveable {
                mutableStateOf(systemInDarkTheme)
            }
            SolriLixTheme(darkTheme = darkTheme) {
                NavigatorScreen(
                    darkTheme = darkTheme,
                    onToggleTheme = { darkTheme = !darkTheme },
                    routeImportBundleUrl = routeImportBundleUrl.value,
                    onRouteImportHandled = { routeImportBundleUrl.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls, including onCreate's read if the
        // activity is recreated, see this one.
        setIntent(intent)
        routeImportBundleUrl.value = intent.routeImportBundleUrl()
    }

    override fun onDestroy() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Gives null when the intent or its data URI is null; otherwise the result comes from the Uri
     * extension in the tracks package.
     */
    private fun Intent?.routeImportBundleUrl(): String? = this?.data?.routeImportBundleUrl()
}
