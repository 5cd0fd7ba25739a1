package com.rallelio.staging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Each photo's picture, keyed by its contentPath. */
internal suspend fun loadPhotoBodies(
    photoBitmaps: SnapshotStateMap<String, Bitmap>,
    api: RallelioApi,
    token: String,
    photos: List<UserPhoto>,
) = loadBodies(photoBitmaps, api, token, photos.map { it.contentPath })

/** Each agent's avatar and gallery pictures, keyed by their paths. */
internal suspend fun loadAgentBodies(
    agentBitmaps: SnapshotStateMap<String, Bitmap>,
    api: RallelioApi,
    token: String,
    agents: List<AgentPreview>,
) = loadBodies(agentBitmaps, api, token, agents.flatMap { listOfNotNull(it.avatarPath) + it.galleryPaths })

/** Pictures already held are kept; one that fails to load is left out. */
private suspend fun loadBodies(bitmaps: SnapshotStateMap<String, Bitmap>, api: RallelioApi, token: String, paths: List<String>) {
    for (path in paths.distinct().filter { it !in bitmaps }) {
        withContext(Dispatchers.IO) {
            runCatching { api.photoBytes(token, path).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
        }?.let { bitmaps[path] = it }
    }
}
