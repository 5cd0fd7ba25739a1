/*
 * Asks the API to renew the stored session and returns its result unchanged.
 */
package com.rallelio.staging

class SessionRenewal(private val api: RallelioApi) {
    suspend fun run(): SessionResult = api.renewStoredSession()
}
