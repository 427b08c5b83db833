package com.solrilix.tracks

import android.net.Uri
import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

fun String.routeImportBundleUrl(): String? {
    // Strings that URI cannot parse give null instead of throwing.
    val uri = runCatching { URI(this) }.getOrNull() ?: return null
    if (uri.scheme == "solrilix" && uri.host == "route" && uri.path == "/import") {
        return uri.rawQuery
            ?.split('&')
            ?.firstNotNullOfOrNull { part ->
                val pair = part.split('=', limit = 2)
                if (pair.firstOrNull() == "bundle") {
                    // A bare "bundle" with no "=" decodes to an empty string.
                    URLDecoder.decode(pair.getOrElse(1) { "" }, Charsets.UTF_8.name())
                } else {
                    null
                }
            }
    }
    return if ((uri.scheme == "http" || uri.scheme == "https") &&
        uri.path?.contains("/mobile-bundle/") == true
    ) {
        this
    } else {
        null
    }
}

fun Uri.routeImportBundleUrl(): String? = toString().routeImportBundleUrl()
