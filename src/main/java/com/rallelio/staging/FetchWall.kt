/*
 * Fetches wall posts from the API for the given access string.
 */
package com.rallelio.staging

internal suspend fun fetchWall(api: RallelioApi, access: String): List<WallPost> = api.wall(access)
