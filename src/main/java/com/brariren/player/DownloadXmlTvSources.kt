/*
 * Fetches XMLTV source files concurrently, at most three at a time, returning each source with its
 * index and file. A failed download is logged and gives a null file rather than ending the batch.
 */
package com.brariren.player

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun List<XmlTvSource>.downloadXmlTvSources(
    context: Context,
    forceDownload: Boolean,
    completedDownloads: AtomicInteger,
    onProgress: (suspend (String) -> Unit)?
): List<Triple<Int, XmlTvSource, File?>> = coroutineScope {
    // At most three sources are downloaded at the same time.
    val downloadSlots = Semaphore(3)

    this@downloadXmlTvSources.mapIndexed { sourceIndex, source ->
        async {
            val file = downloadSlots.withPermit {
                runCatching {
                    ExternalXmlTvApi.getCachedSourceFile(context, source, forceDownload)
                }.onFailure { error ->
                    Log.w("brariRenEPG", "XMLTV download failed for ${source.name}: ${error.message}")
                }.getOrNull()
            }
            // Failures count too, so progress still reaches the list size; the count rises after
            // the permit is released.
            val completed = completedDownloads.incrementAndGet()
            onProgress?.invoke("Updating EPG: downloaded $completed/${this@downloadXmlTvSources.size} • ${source.name}")
            // awaitAll keeps the input order, so each result's index matches its source's
            // position.
            Triple(sourceIndex, source, file)
        }
    }.awaitAll()
}
