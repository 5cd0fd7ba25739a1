/*
 * Wraps only the job identifier string of a queued message.
 */
package com.rallelio.staging

data class QueuedMessage(val jobId: String)
