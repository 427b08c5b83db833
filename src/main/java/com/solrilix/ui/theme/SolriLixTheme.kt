/*
 * Builds the app's Material 3 theme by choosing a dark or light colour scheme from the colour
 * resources and wrapping the content in MaterialTheme. It follows the system dark-mode setting
 * unless the caller passes darkTheme.
 */
package com.solrilix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.solrilix.R

/**
 * The app's Material theme; the colours come from res/values/colors.xml.
 */
@Composable
fun SolriLixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only primary, secondary, background and their on-colours are set here. Every other colour
    // role keeps the default of darkColorScheme or lightColorScheme.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            onPrimary = colorResource(R.color.black),
            secondary = colorResource(R.color.teal_200),
            onSecondary = colorResource(R.color.black),
            background = colorResource(R.color.black),
            onBackground = colorResource(R.color.white),
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            onPrimary = colorResource(R.color.white),
            secondary = colorResource(R.color.teal_700),
            onSecondary = colorResource(R.color.white),
            background = colorResource(R.color.white),
            onBackground = colorResource(R.color.black),
        )
    }
    // Content reads these colours through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}
