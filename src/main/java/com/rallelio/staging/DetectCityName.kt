/*
 * Returns detectCurrentCity's result unchanged, null included.
 */
package com.rallelio.staging

import android.content.Context

internal suspend fun detectCityName(context: Context): String? = detectCurrentCity(context)
