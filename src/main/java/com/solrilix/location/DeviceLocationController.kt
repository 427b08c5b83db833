/*
 * Wraps LocationManager and reports progress only through the onStatusChanged callback. start()
 * ends any earlier session, checks location services and picks GPS or network via
 * LocationProviderSelector. It then reports Locating, asks for a one-shot fix, and registers for
 * periodic updates on the main executor. Both sources report Available fixes through the same
 * callback. stop() cancels the pending one-shot and unregisters the listener, and activeProvider
 * records whether a session is live.
 */
package com.solrilix.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal

class DeviceLocationController(
    context: Context,
    private val onStatusChanged: (LocationStatus) -> Unit,
) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    /**
     * Framework name of the provider in use, or null when no session runs. stop() checks it before
     * unregistering, and the one-shot callback compares against it.
     */
    private var activeProvider: String? = null
    /**
     * Kept so the restart in onProviderDisabled uses the same permission level as the caller's
     * last start.
     */
    private var hasFinePermission = false
    private var currentLocationSignal: CancellationSignal? = null

    private val listener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onStatusChanged(LocationStatus.Available(location.toDeviceLocation()))
            }

            // With all location services off this reports ServicesDisabled. When only the active
            // provider turns off, it restarts, which may fall back to the other provider. The
            // disabling of an unused provider is ignored.
            override fun onProviderDisabled(provider: String) {
                if (!locationManager.isLocationEnabled()) {
                    onStatusChanged(LocationStatus.ServicesDisabled)
                } else if (provider == activeProvider) {
                    start(hasFinePermission = hasFinePermission)
                }
            }

            // Not used; the empty body only satisfies the interface on older API levels.
            @Deprecated("Deprecated in the framework, but required on older API levels")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?,
            ) = Unit
        }

    fun start(hasFinePermission: Boolean) {
        // Stopping first means a repeated start leaves no earlier registration or one-shot request
        // behind.
        stop()
        this.hasFinePermission = hasFinePermission
        if (!locationManager.isLocationEnabled()) {
            onStatusChanged(LocationStatus.ServicesDisabled)
            return
        }

        val provider =
            LocationProviderSelector
                .select(
                    hasFinePermission = hasFinePermission,
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                )?.toFrameworkName()
        // Null only when the selector finds no enabled provider usable with the given permission.
        if (provider == null) {
            onStatusChanged(LocationStatus.Unavailable)
            return
        }

        activeProvider = provider
        onStatusChanged(LocationStatus.Locating)
        try {
            // A one-shot fix gives a position before the first periodic update arrives. A null
            // result reports Unavailable only if this provider is still active, so a callback from
            // a replaced provider can't override the new state. stop() cancels a pending request.
            currentLocationSignal = CancellationSignal()
            locationManager.getCurrentLocation(provider, currentLocationSignal, appContext.mainExecutor) { location ->
                if (location != null) {
                    onStatusChanged(LocationStatus.Available(location.toDeviceLocation()))
                } else if (activeProvider == provider) {
                    onStatusChanged(LocationStatus.Unavailable)
                }
            }
            locationManager.requestLocationUpdates(
                provider,
                UPDATE_INTERVAL_MILLIS,
                UPDATE_DISTANCE_METERS,
                appContext.mainExecutor,
                listener,
            )
        } catch (_: SecurityException) {
            activeProvider = null
            onStatusChanged(LocationStatus.PermissionDenied)
        } catch (_: IllegalArgumentException) {
            activeProvider = null
            onStatusChanged(LocationStatus.Unavailable)
        }
    }

    /**
     * A second call finds both fields null and does nothing.
     */
    fun stop() {
        currentLocationSignal?.cancel()
        currentLocationSignal = null
        if (activeProvider != null) {
            locationManager.removeUpdates(listener)
            activeProvider = null
        }
    }

    private fun LocationProviderChoice.toFrameworkName(): String =
        when (this) {
            LocationProviderChoice.GPS -> LocationManager.GPS_PROVIDER
            LocationProviderChoice.NETWORK -> LocationManager.NETWORK_PROVIDER
        }

    /**
     * Missing speed or bearing becomes null rather than a framework default, so callers can tell
     * "unknown" from zero.
     */
    private fun Location.toDeviceLocation(): DeviceLocation =
        DeviceLocation(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracy,
            timestampMillis = time,
            speedMetersPerSecond = if (hasSpeed()) speed else null,
            bearingDegrees = if (hasBearing()) bearing else null,
        )

    /**
     * Updates come at most about every 2 seconds, and only after the device has moved at least 3
     * metres.
     */
    private companion object {
        const val UPDATE_INTERVAL_MILLIS = 2_000L
        const val UPDATE_DISTANCE_METERS = 3f
    }
}
