/*
 * Location source chosen by LocationProviderSelector and mapped to framework names by the
 * controller.
 */
package com.solrilix.location

internal enum class LocationProviderChoice {
    GPS,
    NETWORK,
}
