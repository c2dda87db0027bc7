/*
 * Resets external XMLTV state by emptying the four in-memory program and match maps and marking
 * refresh incomplete, then deleting both disk caches.
 */
package com.brariren.player

import android.content.Context
import java.io.File

internal fun clearExternalXmlTvCache(context: Context) {
    ExternalXmlTvApi.strongProgramsByTargetKey = emptyMap()
    ExternalXmlTvApi.broadProgramsByTargetKey = emptyMap()
    ExternalXmlTvApi.strongMatchInfoByTargetKey = emptyMap()
    ExternalXmlTvApi.broadMatchInfoByTargetKey = emptyMap()
    ExternalXmlTvApi.hasCompletedRefresh = false
    File(context.cacheDir, "external-xmltv").deleteRecursively()
    ExternalXmlTvApi.clearLegacyCache(context)
}
