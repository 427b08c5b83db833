/*
 * Checks LocationProviderSelector.select against five rows of fine permission, GPS enabled and
 * network enabled. In these rows GPS wins with fine permission and GPS on, otherwise network when
 * enabled, then GPS when it is the only one on; nothing enabled gives null.
 */
package com.solrilix.location

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationProviderSelectorTest {
    @Test
    fun prefersGpsOnlyWithFinePermissionAndFallsBackToTheEnabledProvider() {
        val gps = LocationProviderChoice.GPS
        val network = LocationProviderChoice.NETWORK
        // fine permission, gps enabled, network enabled -> choice
        val cases = listOf(
            Triple(true, true, true) to gps,
            Triple(false, true, true) to network,
            Triple(true, false, true) to network,
            Triple(false, true, false) to gps,
            Triple(true, false, false) to null,
        )
        // The Triple itself is the assertion message, so a failing row names its inputs.
        cases.forEach { (input, expected) ->
            assertEquals(
                "$input",
                expected,
                LocationProviderSelector.select(input.first, input.second, input.third),
            )
        }
    }
}
