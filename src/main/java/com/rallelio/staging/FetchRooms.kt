/*
 * Fetches the list of social rooms from the API using an access string.
 */
package com.rallelio.staging

internal suspend fun fetchRooms(api: RallelioApi, access: String): List<SocialRoom> = api.rooms(access)
