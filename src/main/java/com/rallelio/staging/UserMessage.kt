/*
 * Turns any failure into the text shown on the status line.
 */
package com.rallelio.staging

import android.content.Context

/**
 * An ApiException shows the API's own message; anything else the generic error text.
 */
fun Throwable.userMessage(context: Context): String =
    if (this is ApiException) message else context.getString(R.string.generic_error)

/**
 * The extension already compiles to userMessage(Throwable, Context), so this twin needs another
 * JVM name.
 */
@JvmName("userMessageOf")
fun userMessage(error: Throwable, context: Context): String = error.userMessage(context)
