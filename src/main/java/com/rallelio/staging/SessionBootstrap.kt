/*
 * Runs the API's bootstrap call, and any exception from it reaches the caller.
 */
package com.rallelio.staging

class SessionBootstrap(private val api: RallelioApi) {
    suspend fun run() {
        api.bootstrap()
    }
}
