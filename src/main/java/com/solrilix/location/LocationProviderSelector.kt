/*
 * Prefers GPS with fine permission, then network, then GPS as a fallback even without fine
 * permission. Returns null when neither is enabled.
 */
package com.solrilix.location

internal object LocationProviderSelector {
    fun select(
        hasFinePermission: Boolean,
        gpsEnabled: Boolean,
        networkEnabled: Boolean,
    ): LocationProviderChoice? =
        when {
            hasFinePermission && gpsEnabled -> LocationProviderChoice.GPS
            networkEnabled -> LocationProviderChoice.NETWORK
            gpsEnabled -> LocationProviderChoice.GPS
            else -> null
        }
}
