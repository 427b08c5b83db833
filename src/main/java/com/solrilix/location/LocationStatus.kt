/*
 * Lists every location state the app can show, from missing permission to a resolved
 * DeviceLocation.
 */
package com.solrilix.location

sealed interface LocationStatus {
    data object PermissionRequired : LocationStatus
    data object PermissionDenied : LocationStatus
    data object ServicesDisabled : LocationStatus
    data object Locating : LocationStatus
    data object Unavailable : LocationStatus
    data class Available(val location: DeviceLocation) : LocationStatus
}
