/*
 * Measures walking distance from platform location fixes. start registers one listener on the
 * first enabled provider. Each fix that arrives is measured against a stored reference point, and
 * the step is added to a running total in meters only if it falls within a plausible range. stop
 * unregisters the listener and halts accumulation but keeps the total and the reference point,
 * while reset clears both. Callers start and stop around a walk and can read getDistanceKm and
 * paceMinPerKm at any time.
 */
package com.dalvaren.maoqiudaily.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GPS 步行里程：累计位移过滤抖动。
 */
class WalkLocationTracker(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * This is the reference point for the next step. It stays null until the first fix after
     * construction or reset, and that first fix adds no distance.
     */
    private var last: Location? = null
    private var distanceMeters: Double = 0.0
    /**
     * Fixes that arrive while this is false are ignored entirely. It is also cleared when
     * registration throws a SecurityException.
     */
    private var tracking: Boolean = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (!tracking) return
            val prev = last
            if (prev != null) {
                val delta = prev.distanceTo(location).toDouble()
                // 过滤静止漂移：参考点不动，短步累积到 MIN_STEP_METERS 后一并计入
                if (delta < MIN_STEP_METERS) return
                // 过滤离谱跳变
                if (delta <= MAX_STEP_METERS) {
                    distanceMeters += delta
                }
            }
            // This line is also reached after a jump beyond MAX_STEP_METERS. In that case a 300 m
            // jump adds nothing, but the next step is measured from the new point.
            last = location
        }

        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start() {
        // Without either permission, start does nothing and tracking stays false.
        if (!hasPermission()) return
        tracking = true
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val enabledProviders = providers.filter { locationManager.isProviderEnabled(it) }
        // Only the first enabled provider (GPS before network) feeds the listener, so the gap
        // between a GPS fix and a coarse network fix is never counted as a step.
        for (provider in enabledProviders.take(1)) {
            try {
                locationManager.requestLocationUpdates(
                    provider,
                    UPDATE_INTERVAL_MS,
                    MIN_UPDATE_METERS,
                    listener,
                    Looper.getMainLooper(),
                )
            } catch (_: SecurityException) {
                // Any SecurityException stops accumulation.
                tracking = false
            }
        }
        // With no enabled provider, the listener is still registered on GPS, and tracking remains
        // true unless registration throws.
        if (enabledProviders.isEmpty()) {
            try {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_MS,
                    MIN_UPDATE_METERS,
                    listener,
                    Looper.getMainLooper(),
                )
            } catch (_: SecurityException) {
                tracking = false
            }
        }
    }

    /**
     * The total and the reference point are kept. After a later start, the first fix is measured
     * against the old point and may therefore be dropped as a jump.
     */
    fun stop() {
        tracking = false
        try {
            locationManager.removeUpdates(listener)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Registration and the tracking flag are left unchanged, so this can also be called mid-walk
     * to restart the count.
     */
    fun reset() {
        last = null
        distanceMeters = 0.0
    }

    fun getDistanceKm(): Float = (distanceMeters / 1000.0).toFloat()

    fun paceMinPerKm(elapsedSec: Int): Int? {
        val km = getDistanceKm()
        // Below 0.01 km, which is 10 meters, the pace would be unreliable and is reported as null.
        if (km < 0.01f || elapsedSec <= 0) return null
        // Minutes per kilometer, truncated. For example, 600 s over 1.5 km gives 6.67, which
        // becomes 6, and 30 s over 1 km gives 0.5, which is raised to 1.
        return (elapsedSec / 60f / km).toInt().coerceAtLeast(1)
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 3000L
        private const val MIN_UPDATE_METERS = 2f
        private const val MIN_STEP_METERS = 5.0
        private const val MAX_STEP_METERS = 120.0

        private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return c * r
        }
    }
}
