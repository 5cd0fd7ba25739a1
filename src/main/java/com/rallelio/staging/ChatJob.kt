/*
 * Holds a job's status string and an error code that may be null.
 */
package com.rallelio.staging

data class ChatJob(val status: String, val errorCode: String?)
