package com.rallelio.staging

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The locality of the device's last known location, or null when there is no location or the
 * geocoder finds none. The caller asks for the location permission first; only the geocoder,
 * which may go to the network, runs off the calling thread.
 */
@SuppressLint("MissingPermission")
internal suspend fun detectCurrentCity(context: Context): String? = runCatching {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        ?: return null
    withContext(Dispatchers.IO) {
        @Suppress("DEPRECATION")
        Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.locality
    }
}.getOrNull()
