/*
 * Fetches agent previews from the API using a given access string.
 */
package com.rallelio.staging

internal suspend fun fetchAgents(api: RallelioApi, access: String): List<AgentPreview> = api.agents(access)
