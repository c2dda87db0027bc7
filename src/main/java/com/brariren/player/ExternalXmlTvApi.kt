/*
 * Builds TV guide listings for playlist channels from external XMLTV feeds. refresh downloads each
 * source to a cache file that is reused for six hours, then streams it through a pull parser. Each
 * feed channel is matched against indexes of the targets on three tiers (exact id, cleaned alias
 * and fuzzy broad name), and every match is scored with region, sports and name-closeness
 * adjustments. The best strong match (exact or cleaned) and the best broad match per target are
 * published into volatile in-memory maps and persisted through EpgPersistentStore under suffixed
 * keys. The getters read memory and, until the first refresh completes, fall back to persisted
 * programmes; a mutex keeps refreshes from overlapping.
 */
package com.brariren.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.util.Xml
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xmlpull.v1.XmlPullParser

object ExternalXmlTvApi {
    /**
     * Wall-clock cap on one whole source download, checked between reads in download and separate
     * from the per-read socket timeout.
     */
    private const val MAX_SOURCE_DOWNLOAD_MS = 60_000L
    /**
     * A cached feed file younger than this is reused by getCachedSourceFile unless a download is
     * forced.
     */
    private const val FILE_CACHE_MS = 6 * 3_600_000L // 6 hours
    private const val DAY_MS = 86_400_000L
    /**
     * Upper edge of the time window: 48 hours ahead of now. The lower edge is pastDays before now.
     */
    private const val FUTURE_WINDOW_MS = 172_800_000L
    /**
     * Appended to a target key, after a unit-separator control character, to form its persisted
     * strong-match key; BROAD_SUFFIX does the same for broad matches, so both can be stored for
     * one target.
     */
    private const val STRONG_SUFFIX = "\u001Fxmltv-strong-v2"
    private const val BROAD_SUFFIX = "\u001Fxmltv-broad-v2"

    /**
     * Affinity adds -90 to +120, exact adds 100 more, cleaned closeness adds 0 to 70 and broad
     * similarity adds 60 to 100. So an exact score is at least 3010 while a cleaned one is at most
     * 2190, and a cleaned score is at least 1910 while a broad one is at most 1220; a better tier
     * always outscores a worse one.
     */
    private const val EXACT_BASE_SCORE = 3_000
    private const val CLEANED_BASE_SCORE = 2_000
    private const val BROAD_BASE_SCORE = 1_000
    /**
     * Lowest broadNameSimilarity (0 to 100) that still produces a token-based broad candidate.
     */
    private const val BROAD_MIN_SIMILARITY = 60

    /**
     * Serializes refreshes so that two callers never interleave writes to the published maps or
     * the persisted entries.
     */
    private val refreshMutex = Mutex()

    /**
     * Set once a locked refresh finishes. From then on the getters trust memory alone, and a
     * missing key means no match rather than not loaded yet.
     */
    @Volatile private var hasCompletedRefresh = false
    /**
     * These maps are replaced whole and never mutated after publishing, so a reader on another
     * thread sees either the old or the new complete map through the volatile reference.
     */
    @Volatile private var strongProgramsByTargetKey: Map<String, List<LiveGuideProgram>> = emptyMap()
    @Volatile private var broadProgramsByTargetKey: Map<String, List<LiveGuideProgram>> = emptyMap()
    @Volatile private var strongMatchInfoByTargetKey: Map<String, XmlTvMatchInfo> = emptyMap()
    @Volatile private var broadMatchInfoByTargetKey: Map<String, XmlTvMatchInfo> = emptyMap()

    /**
     * Memory comes first. After a completed refresh an empty result is final; before that, an
     * empty memory entry falls through to the copy persisted by an earlier run, limited to the
     * current window.
     */
    suspend fun getStrongPrograms(targetKey: String): List<LiveGuideProgram> {
        val memory = strongProgramsByTargetKey[targetKey].orEmpty()
        if (hasCompletedRefresh) return memory
        if (memory.isNotEmpty()) return memory
        return readPersistedPrograms("$targetKey$STRONG_SUFFIX")
    }

    /**
     * Uses the same lookup order as getStrongPrograms, against the broad map and the
     * broad-suffixed persisted key.
     */
    suspend fun getBroadPrograms(targetKey: String): List<LiveGuideProgram> {
        val memory = broadProgramsByTargetKey[targetKey].orEmpty()
        if (hasCompletedRefresh) return memory // absence after a completed refresh = no broad match
        if (memory.isNotEmpty()) return memory
        return readPersistedPrograms("$targetKey$BROAD_SUFFIX")
    }

    /**
     * Strong programmes win whenever they are non-empty, and broad ones are only a fallback, so
     * one target's listings never mix the two.
     */
    suspend fun getPrograms(targetKey: String): List<LiveGuideProgram> {
        val strong = getStrongPrograms(targetKey)
        if (strong.isNotEmpty()) return strong
        return getBroadPrograms(targetKey)
    }

    /**
     * Match details live only in memory, so before any refresh these return null even when
     * persisted programmes exist.
     */
    fun getStrongMatchInfo(targetKey: String): XmlTvMatchInfo? =
        strongMatchInfoByTargetKey[targetKey]

    fun getBroadMatchInfo(targetKey: String): XmlTvMatchInfo? =
        broadMatchInfoByTargetKey[targetKey]

    /**
     * Runs the work on Dispatchers.IO. Returns the number of programmes persisted, with strong and
     * broad counted separately, or a failure when every source failed.
     */
    suspend fun refresh(
        context: Context,
        sources: List<XmlTvSource>,
        targets: List<XmlTvTarget>,
        forceDownload: Boolean = false,
        onProgress: (suspend (String) -> Unit)? = null
    ): Result<Int> {
        // With nothing to match, memory is cleared without the mutex, persisted entries are left
        // alone and no refresh is marked complete, so the getters can still fall back to the
        // store.
        if (sources.isEmpty() || targets.isEmpty()) {
            strongProgramsByTargetKey = emptyMap()
            broadProgramsByTargetKey = emptyMap()
            strongMatchInfoByTargetKey = emptyMap()
            broadMatchInfoByTargetKey = emptyMap()
            return Result.success(0)
        }
        return withContext(Dispatchers.IO) {
            refreshSources(context, sources, targets, forceDownload, onProgress)
        }
    }

    /**
     * Deletes only the downloaded feed files; the in-memory maps and the EpgPersistentStore
     * entries are untouched.
     */
    suspend fun clear(context: Context) {
        withContext(Dispatchers.IO) {
            File(context.cacheDir, "external-xmltv").deleteRecursively()
        }
    }

    fun clearLegacyCache(context: Context) {
        File(context.cacheDir, "xmltv-fallback").deleteRecursively()
    }

    /**
     * Expects a key that already carries its suffix, and reads within the same window refresh
     * uses: pastDays back from now to FUTURE_WINDOW_MS ahead.
     */
    private suspend fun readPersistedPrograms(targetKey: String): List<LiveGuideProgram> {
        val now = System.currentTimeMillis()
        val settings = EpgPersistentStore.settings()
        return EpgPersistentStore.readPrograms(
            EpgPersistentStore.xmlTvKey(targetKey),
            now - settings.pastDays * DAY_MS,
            now + FUTURE_WINDOW_MS
        )
    }

    /**
     * One feed channel: its id attribute plus its trimmed, de-duplicated display-name texts in
     * document order.
     */
    internal data class ChannelInfo(
        val id: String,
        val displayNames: List<String>
    )

    /**
     * Variant markers that must agree between a target and a feed channel before a cleaned or
     * broad match is allowed.
     */
    private data class FeedIdentity(
        val hasPlus: Boolean,
        val direction: FeedDirection
    )

    private enum class FeedDirection {
        EAST,
        WEST,
        NONE
    }

    private enum class EpgRegion {
        CANADA,
        UNITED_STATES,
        UNITED_KINGDOM,
        INDIA,
        PHILIPPINES,
        UNKNOWN
    }

    private data class ProgrammeBody(
        val title: String,
        val description: String
    )

    /**
     * One possible target for a feed channel at one tier. sourceIndex is the source's position in
     * the refresh list and breaks ties in isBetterMatch.
     */
    internal data class MatchCandidate(
        val target: XmlTvTarget,
        val xmlChannelId: String,
        val sourceName: String,
        val sourceIndex: Int,
        val tier: XmlTvMatchTier,
        val score: Int
    )

    /**
     * A candidate paired with the cleaned programmes of its feed channel. All targets matched to
     * the same channel share one list instance.
     */
    internal data class ParsedTargetMatch(
        val targetKey: String,
        val xmlChannelId: String,
        val sourceName: String,
        val sourceIndex: Int,
        val tier: XmlTvMatchTier,
        val score: Int,
        val programs: List<LiveGuideProgram>
    ) {
        fun toMatchInfo() = XmlTvMatchInfo(sourceName, xmlChannelId, tier, score)
    }

    /**
     * Example: entries (start 0), (start 200, end 100), (100 to 200 titled " News ") and (100 to
     * 200 titled "news") give a single entry. The first two are invalid, and distinctBy keeps the
     * first of the two duplicates. The result is sorted by start.
     */
    internal fun cleanPrograms(programs: List<LiveGuideProgram>): List<LiveGuideProgram> {
        return programs
            .filter { it.startMillis > 0L && it.endMillis > it.startMillis }
            .distinctBy { listOf(it.startMillis, it.endMillis, it.title.trim().lowercase(Locale.US)) }
            .sortedBy { it.startMillis }
    }

    /**
     * Example: tier EXACT_ID from a source named "Guide" gives "xmltv:exact_id:Guide", which is
     * cut to 120 characters. A null info gives plain "xmltv".
     */
    internal fun buildPersistenceSource(info: XmlTvMatchInfo?): String {
        return if (info == null) {
            "xmltv"
        } else {
            "xmltv:${info.tier.name.lowercase(Locale.US)}:${info.sourceName}"
        }.take(120)
    }

    /**
     * Builds the lookup tables once per refresh. Exact keys are the trimmed, lowercased epg ids;
     * relaxed keys are every relaxedAliases form of the id and the name; broad keys are
     * normalizeBroad names; token keys are each meaningful token of those broad names.
     */
    internal fun buildTargetIndexes(targets: List<XmlTvTarget>): TargetIndexes {
        val exactIdMap = mutableMapOf<String, MutableList<XmlTvTarget>>()
        val cleanedMap = mutableMapOf<String, MutableList<XmlTvTarget>>()
        val broadMap = mutableMapOf<String, MutableList<XmlTvTarget>>()
        val broadTokenMap = mutableMapOf<String, MutableList<XmlTvTarget>>()
        val broadByKey = mutableMapOf<String, String>()
        targets.forEach { target ->
            if (target.epgChannelId.isNotBlank()) {
                exactIdMap.getOrPut(normalizeId(target.epgChannelId)) { mutableListOf() }.add(target)
            }
            val cleanedValues = buildSet {
                if (target.epgChannelId.isNotBlank()) addAll(relaxedAliases(target.epgChannelId))
                addAll(relaxedAliases(target.channelName))
            }
            cleanedValues.filter { it.isNotBlank() }.forEach { normalized ->
                cleanedMap.getOrPut(normalized) { mutableListOf() }.add(target)
            }
            val broadName = normalizeBroad(target.channelName)
            // Stored even when blank, so every target key has an entry; a blank name later scores
            // 0 in broadNameSimilarity.
            broadByKey[target.key] = broadName
            if (broadName.isNotBlank()) {
                broadMap.getOrPut(broadName) { mutableListOf() }.add(target)
                meaningfulTokens(broadName).forEach { token ->
                    broadTokenMap.getOrPut(token) { mutableListOf() }.add(target)
                }
            }
        }
        // associateBy keeps the last target for a duplicated key, and each candidate list is
        // de-duplicated by key so a target counts once per lookup key.
        return TargetIndexes(
            targetsByKey = targets.associateBy { it.key },
            exactIdTargets = exactIdMap.mapValues { (_, candidates) -> candidates.distinctBy { it.key } },
            relaxedAliasTargets = cleanedMap.mapValues { (_, candidates) -> candidates.distinctBy { it.key } },
            broadAliasTargets = broadMap.mapValues { (_, candidates) -> candidates.distinctBy { it.key } },
            broadTokenTargets = broadTokenMap.mapValues { (_, candidates) -> candidates.distinctBy { it.key } },
            broadNameByTargetKey = broadByKey
        )
    }

    /**
     * Streams one cached feed and returns at most one strong and one broad match per target key
     * for this source. Matching runs once per channel id and is memoized in candidateCache. A
     * programme body is read only when its channel has candidates and it overlaps [windowStart,
     * windowEnd], so unmatched or out-of-window entries are skipped without building strings.
     */
    internal fun parseSource(
        source: XmlTvSource,
        sourceIndex: Int,
        file: File,
        targetIndexes: TargetIndexes,
        windowStart: Long,
        windowEnd: Long
    ): List<ParsedTargetMatch> {
        val candidateCache = mutableMapOf<String, List<MatchCandidate>>()
        val programsMap = mutableMapOf<String, MutableList<LiveGuideProgram>>()
        openXmlInput(source, file).use { input ->
            val parser = Xml.newPullParser()
            // With namespaces off, tags are matched by their plain names, compared
            // case-insensitively below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(input, null)
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name.lowercase(Locale.US)) {
                        "channel" -> {
                            val channelInfo = readChannel(parser)
                            if (channelInfo.id.isNotBlank()) {
                                // A channel element replaces any candidates built earlier for the
                                // same id, including ones a preceding programme derived from the
                                // id alone.
                                candidateCache[channelInfo.id] = buildChannelCandidates(
                                    source = source,
                                    sourceIndex = sourceIndex,
                                    channelInfo = channelInfo,
                                    targetIndexes = targetIndexes
                                )
                            }
                        }
                        "programme" -> {
                            val channelId = parser.getAttributeValue(null, "channel").orEmpty()
                            // A programme whose channel was never declared, or is declared later,
                            // is matched from its id alone with no display names.
                            val candidates = candidateCache.getOrPut(channelId) {
                                buildChannelCandidates(
                                    source = source,
                                    sourceIndex = sourceIndex,
                                    channelInfo = ChannelInfo(channelId, emptyList()),
                                    targetIndexes = targetIndexes
                                )
                            }
                            if (candidates.isEmpty()) {
                                // skipCurrentTag leaves the parser on the programme's end tag, and
                                // the parser.next() at the bottom moves past it.
                                skipCurrentTag(parser)
                            } else {
                                val start = parseXmlTvTime(parser.getAttributeValue(null, "start").orEmpty())
                                val end = parseXmlTvTime(parser.getAttributeValue(null, "stop").orEmpty())
                                // Unparseable times come back as 0 and are rejected here. A
                                // programme is kept whenever it overlaps the window, so one ending
                                // a minute after windowStart still counts.
                                if (start <= 0L || end <= start || end < windowStart || start > windowEnd) {
                                    skipCurrentTag(parser)
                                } else {
                                    // readProgrammeBody also stops on the programme's end tag, so
                                    // the shared next() call continues with the following element.
                                    val programme = readProgrammeBody(parser)
                                    programsMap.getOrPut(channelId) { mutableListOf() }.add(
                                        LiveGuideProgram(
                                            programme.title.ifBlank { "No information" },
                                            programme.description,
                                            start,
                                            end
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                event = parser.next()
            }
        }

        // Best match per target, with broad-name matches kept apart from exact and cleaned ones
        val bestStrong = mutableMapOf<String, ParsedTargetMatch>()
        val bestBroad = mutableMapOf<String, ParsedTargetMatch>()
        // Iterates feed channels, not targets. A target reached by several channels keeps the
        // match isBetterMatch prefers, decided separately within the strong and broad groups.
        candidateCache.forEach { (channelId, candidates) ->
            val programs = cleanPrograms(programsMap[channelId].orEmpty())
            // A channel with no valid programmes in the window yields no match, so it cannot
            // displace a weaker channel that has listings.
            if (programs.isEmpty()) return@forEach
            candidates.forEach { candidate ->
                val match = ParsedTargetMatch(
                    targetKey = candidate.target.key,
                    xmlChannelId = candidate.xmlChannelId,
                    sourceName = candidate.sourceName,
                    sourceIndex = candidate.sourceIndex,
                    tier = candidate.tier,
                    score = candidate.score,
                    programs = programs
                )
                // EXACT_ID and CLEANED_MATCH compete in one map here, and the score bands
                // guarantee that an exact match beats a cleaned one from the same source.
                val best = if (candidate.tier == XmlTvMatchTier.BROAD_NAME) bestBroad else bestStrong
                val existing = best[candidate.target.key]
                if (existing == null || isBetterMatch(match, existing)) {
                    best[candidate.target.key] = match
                }
            }
        }
        return bestStrong.values + bestBroad.values
    }

    private suspend fun refreshSources(
        context: Context,
        sources: List<XmlTvSource>,
        targets: List<XmlTvTarget>,
        forceDownload: Boolean = false,
        onProgress: (suspend (String) -> Unit)? = null
    ): Result<Int> {
        // withLock releases the mutex when the inner call returns or throws.
        refreshMutex.withLock {
            return refreshSourcesLocked(context, sources, targets, forceDownload, onProgress)
        }
    }

    private suspend fun refreshSourcesLocked(
        context: Context,
        sources: List<XmlTvSource>,
        targets: List<XmlTvTarget>,
        forceDownload: Boolean = false,
        onProgress: (suspend (String) -> Unit)? = null
    ): Result<Int> {
        // This is the same empty-input reset as in refresh, applied while holding the lock.
        if (sources.isEmpty() || targets.isEmpty()) {
            strongProgramsByTargetKey = emptyMap()
            broadProgramsByTargetKey = emptyMap()
            strongMatchInfoByTargetKey = emptyMap()
            broadMatchInfoByTargetKey = emptyMap()
            return Result.success(0)
        }

        // Both window edges are taken from the current time, so programmes outside [now -
        // pastDays, now + 48 h] are never parsed or stored.
        val windowStart = System.currentTimeMillis() - EpgPersistentStore.settings().pastDays * DAY_MS
        val windowEnd = System.currentTimeMillis() + FUTURE_WINDOW_MS
        val targetIndexes = buildTargetIndexes(targets)
        // Strong matches are grouped per target by tier; broad matches are grouped per target
        // under the target object.
        val strongMap = mutableMapOf<String, MutableMap<XmlTvMatchTier, ParsedTargetMatch>>()
        val broadMap = mutableMapOf<String, MutableMap<XmlTvTarget, ParsedTargetMatch>>()
        var totalPrograms = 0
        var failedSources = 0

        // Every download progress message is sent before the first download starts, and one
        // matching message follows after all sources are parsed.
        sources.forEach { source ->
            onProgress?.invoke(
                context.getString(R.string.backup_restore_epg_downloading_source, source.name)
            )
        }

        val sourceTargetMatches = mutableListOf<Pair<Int, List<ParsedTargetMatch>>>()

        // A failing source (no download and no usable cached copy, bad gzip or malformed XML) is
        // counted and skipped, and the other sources still contribute.
        sources.downloadXmlTvSources(context, forceDownload, AtomicInteger(), onProgress).forEach { (index, source, file) ->
            try {
                sourceTargetMatches += index to parseSource(source, index, checkNotNull(file), targetIndexes, windowStart, windowEnd)
            } catch (_: Throwable) {
                failedSources += 1
            }
        }

        onProgress?.invoke(
            context.getString(R.string.live_guide_matching_title)
        )

        // Matches are replayed in source order, so where isBetterMatch reports a tie the earlier
        // source's entry stays.
        sourceTargetMatches
            .sortedWith(compareBy<Pair<Int, List<ParsedTargetMatch>>> { it.first }.thenBy { it.second.size })
            .forEach { (_, matches) ->
                matches.forEach { match ->
                    if (match.programs.isEmpty()) return@forEach
                    // Exact and cleaned matches are kept per tier across all sources, so
                    // resolution can prefer tier over score.
                    when (match.tier) {
                        XmlTvMatchTier.EXACT_ID -> {
                            val byTier = strongMap.getOrPut(match.targetKey) { mutableMapOf() }
                            val existing = byTier[XmlTvMatchTier.EXACT_ID]
                            if (existing == null || isBetterMatch(match, existing)) byTier[XmlTvMatchTier.EXACT_ID] = match
                        }
                        XmlTvMatchTier.CLEANED_MATCH -> {
                            val byTier = strongMap.getOrPut(match.targetKey) { mutableMapOf() }
                            val existing = byTier[XmlTvMatchTier.CLEANED_MATCH]
                            if (existing == null || isBetterMatch(match, existing)) byTier[XmlTvMatchTier.CLEANED_MATCH] = match
                        }
                        XmlTvMatchTier.BROAD_NAME -> {
                            // Broad matches whose key is not among the current targets are
                            // dropped.
                            val target = targetIndexes.targetsByKey[match.targetKey] ?: return@forEach
                            val byTarget = broadMap.getOrPut(match.targetKey) { mutableMapOf() }
                            val existing = byTarget[target]
                            if (existing == null || isBetterMatch(match, existing)) byTarget[target] = match
                        }
                    }
                }
            }

        val resolvedStrong = mutableMapOf<String, ParsedTargetMatch>()
        strongMap.forEach { (targetKey, tierMap) ->
            val bestMatch = when {
                tierMap[XmlTvMatchTier.EXACT_ID] != null -> tierMap[XmlTvMatchTier.EXACT_ID]
                tierMap[XmlTvMatchTier.CLEANED_MATCH] != null -> tierMap[XmlTvMatchTier.CLEANED_MATCH]
                else -> tierMap.values.maxByOrNull { it.score }
            }
            if (bestMatch != null) {
                resolvedStrong[targetKey] = bestMatch
            }
        }
        // Publishes whole new maps; targets without a strong match are simply absent.
        strongProgramsByTargetKey = resolvedStrong.mapValues { (_, match) -> match.programs }
        strongMatchInfoByTargetKey = resolvedStrong.mapValues { (_, match) -> match.toMatchInfo() }

        val resolvedBroad = mutableMapOf<String, ParsedTargetMatch>()
        broadMap.forEach { (targetKey, candidatesByTarget) ->
            val bestMatch = candidatesByTarget.values.maxByOrNull { it.score }
            if (bestMatch != null) {
                resolvedBroad[targetKey] = bestMatch
            }
        }
        broadProgramsByTargetKey = resolvedBroad.mapValues { (_, match) -> match.programs }
        broadMatchInfoByTargetKey = resolvedBroad.mapValues { (_, match) -> match.toMatchInfo() }

        // Every resolved match is persisted under its suffixed key. A target with both a strong
        // and a broad match adds its programmes to totalPrograms twice.
        resolvedStrong.forEach { (targetKey, match) ->
            EpgPersistentStore.savePrograms(
                EpgPersistentStore.xmlTvKey("$targetKey$STRONG_SUFFIX"),
                match.programs,
                buildPersistenceSource(match.toMatchInfo())
            )
            totalPrograms += match.programs.size
        }
        resolvedBroad.forEach { (targetKey, match) ->
            val broadKey = EpgPersistentStore.xmlTvKey("$targetKey$BROAD_SUFFIX")
            EpgPersistentStore.savePrograms(broadKey, match.programs, buildPersistenceSource(match.toMatchInfo()))
            totalPrograms += match.programs.size
        }

        // Set even when every source failed, so from here on the getters no longer fall back to
        // persisted programmes.
        hasCompletedRefresh = true

        // Example: with 3 sources, 1 failed and no programmes found, the result is success(0);
        // with all 3 failed it is a failure.
        return when {
            totalPrograms > 0 -> Result.success(totalPrograms)
            failedSources == sources.size -> Result.failure(IllegalStateException("All XMLTV source downloads failed."))
            else -> Result.success(0)
        }
    }

    /**
     * Higher score wins, then more programmes, then the lower sourceIndex. Example: two matches at
     * 3190 with 40 and 55 programmes pick the one with 55. A full tie returns false, so the
     * current match stays.
     */
    internal fun isBetterMatch(candidate: ParsedTargetMatch, current: ParsedTargetMatch): Boolean {
        if (candidate.score != current.score) return candidate.score > current.score
        if (candidate.programs.size != current.programs.size) return candidate.programs.size > current.programs.size
        return candidate.sourceIndex < current.sourceIndex
    }

    /**
     * Exact candidates come from the normalized id and skip the feed and locality checks. Cleaned
     * candidates use relaxed aliases of the id and of every display name and add name closeness.
     * Broad candidates match whole broad names (+100) or shared tokens with similarity of at least
     * 60. Cleaned and broad candidates must pass the feed-identity and locality filters. Results
     * are kept per target and tier, then sorted by score, highest first.
     */
    private fun buildChannelCandidates(
        source: XmlTvSource,
        sourceIndex: Int,
        channelInfo: ChannelInfo,
        targetIndexes: TargetIndexes
    ): List<MatchCandidate> {
        // A channel with neither an id nor names can match nothing.
        if (channelInfo.id.isBlank() && channelInfo.displayNames.isEmpty()) return emptyList()
        val candidates = mutableMapOf<Pair<String, XmlTvMatchTier>, MatchCandidate>()

        fun addCandidate(target: XmlTvTarget, tier: XmlTvMatchTier, score: Int) {
            val key = target.key to tier
            val candidate = MatchCandidate(
                target = target,
                xmlChannelId = channelInfo.id,
                sourceName = source.name,
                sourceIndex = sourceIndex,
                tier = tier,
                score = score
            )
            val existing = candidates[key]
            // A target reached through several aliases keeps only its best score for that tier.
            if (existing == null || candidate.score > existing.score) {
                candidates[key] = candidate
            }
        }

        // Example: the feed id " CNN.us " normalizes to "cnn.us" and finds a target whose epg id
        // is "CNN.us". Its score is 3000 + 100 + affinity, so 3190 when both regions are the
        // United States.
        targetIndexes.exactIdTargets[normalizeId(channelInfo.id)].orEmpty().forEach { target ->
            addCandidate(
                target = target,
                tier = XmlTvMatchTier.EXACT_ID,
                score = EXACT_BASE_SCORE + sourceAffinityScore(target, source) + 100
            )
        }

        (buildSet {
            // Aliases from the id and all display names are pooled and de-duplicated, so a target
            // is looked up once per distinct alias.
            addAll(relaxedAliases(channelInfo.id))
            channelInfo.displayNames.forEach { addAll(relaxedAliases(it)) }
        }).filter { it.isNotBlank() }.forEach { relaxed ->
            targetIndexes.relaxedAliasTargets[relaxed].orEmpty()
                .filter { target ->
                    hasCompatibleFeedIdentity(target, channelInfo) &&
                        hasCompatibleLocality(target, channelInfo)
                }
                .forEach { target ->
                    addCandidate(
                        target = target,
                        tier = XmlTvMatchTier.CLEANED_MATCH,
                        score = CLEANED_BASE_SCORE +
                            sourceAffinityScore(target, source) +
                            rawNameClosenessScore(target.channelName, channelInfo.displayNames.firstOrNull() ?: channelInfo.id)
                    )
                }
        }

        (channelInfo.displayNames + channelInfo.id)
            .map(::normalizeBroad)
            .filter(String::isNotBlank)
            .distinct()
            .forEach { broadName ->
                targetIndexes.broadAliasTargets[broadName].orEmpty()
                    .filter { target ->
                        hasCompatibleFeedIdentity(target, channelInfo) &&
                            hasCompatibleLocality(target, channelInfo)
                    }
                    .forEach { target ->
                        addCandidate(
                            target = target,
                            tier = XmlTvMatchTier.BROAD_NAME,
                            score = BROAD_BASE_SCORE + 100 + sourceAffinityScore(target, source)
                        )
                    }

                // Token path: any target sharing a meaningful token is scored against its own
                // stored broad name. Example: "global news bc" against "global bc" scores 77.
                meaningfulTokens(broadName)
                    .flatMap { token -> targetIndexes.broadTokenTargets[token].orEmpty() }
                    .distinctBy { it.key }
                    .filter { target ->
                        hasCompatibleFeedIdentity(target, channelInfo) &&
                            hasCompatibleLocality(target, channelInfo)
                    }
                    .forEach { target ->
                        val score = broadNameSimilarity(
                            targetIndexes.broadNameByTargetKey[target.key].orEmpty(),
                            broadName
                        )
                        // Example: similarity 77 on a same-region source gives 1000 + 77 + 90 =
                        // 1167.
                        if (score >= BROAD_MIN_SIMILARITY) {
                            addCandidate(
                                target = target,
                                tier = XmlTvMatchTier.BROAD_NAME,
                                score = BROAD_BASE_SCORE + score + sourceAffinityScore(target, source)
                            )
                        }
                    }
            }

        // Scores only decide the order here; the callers keep one best candidate per target and
        // tier.
        return candidates.values.sortedByDescending { it.score }
    }

    /**
     * Plus status must agree, and then the directions must be equal. A target "ABC East" fails
     * against a feed "ABC" (EAST against NONE). A feed listing both "ABC East" and "ABC West"
     * counts as NONE.
     */
    private fun hasCompatibleFeedIdentity(
        target: XmlTvTarget,
        channelInfo: ChannelInfo
    ): Boolean {
        val targetIdentity = feedIdentity(listOf(target.channelName, target.epgChannelId))
        val xmlIdentity = feedIdentity(channelInfo.displayNames + channelInfo.id)
        if (targetIdentity.hasPlus != xmlIdentity.hasPlus) return false
        val targetDirection = targetIdentity.direction
        val xmlDirection = xmlIdentity.direction
        return when {
            targetDirection == FeedDirection.NONE && xmlDirection == FeedDirection.NONE -> true
            else -> targetDirection == xmlDirection
        }
    }

    // Detects "plus" variants and east/west feeds from channel names and ids
    private fun feedIdentity(values: List<String>): FeedIdentity {
        var hasPlus = false
        var sawEast = false
        var sawWest = false
        values.filter { it.isNotBlank() }.forEach { value ->
            val raw = stripEpgShareSuffix(value.trim())
            val stripped = stripMarks(raw)
            val lower = stripped.lowercase(Locale.US)
            // Plus means a '+' anywhere, the word plus, or a value longer than four characters
            // ending in plus, such as "espnplus".
            if ('+' in lower || Regex("\\bplus\\b").containsMatchIn(lower) || lower.endsWith("plus") && lower.length > 4) {
                hasPlus = true
            }
            val normalized = normalizeRelaxed(raw)
            val words = normalized.split(Regex("\\s+")).filter(String::isNotBlank)
            // East means the word east or eastern, a final lone "e" after another word (as in
            // "KABC E"), or a value longer than four characters ending in east.
            if (words.any { it == "east" || it == "eastern" } ||
                words.size >= 2 && words.last() == "e" ||
                lower.endsWith("east") && lower.length > 4
            ) {
                sawEast = true
            }
            if (words.any { it == "west" || it == "western" } ||
                words.size >= 2 && words.last() == "w" ||
                lower.endsWith("west") && lower.length > 4
            ) {
                sawWest = true
            }
        }
        // Seeing both directions, or neither, leaves the direction undecided.
        val direction = when {
            sawEast && !sawWest -> FeedDirection.EAST
            sawWest && !sawEast -> FeedDirection.WEST
            else -> FeedDirection.NONE
        }
        return FeedIdentity(hasPlus = hasPlus, direction = direction)
    }

    /**
     * Example: a US sports target on a source named for US sports scores 90 + 25 = 115, and a
     * non-sports US target on it scores 90 - 20 = 70. A known region mismatch costs 70.
     */
    private fun sourceAffinityScore(target: XmlTvTarget, source: XmlTvSource): Int {
        val targetRegion = inferTargetRegion(target)
        val sourceRegion = inferSourceRegion(source)
        var score = 0
        if (targetRegion != EpgRegion.UNKNOWN && sourceRegion != EpgRegion.UNKNOWN) {
            score += if (targetRegion == sourceRegion) 90 else -70
        }
        val sourceLooksLikeUsSports = source.name.contains("sports", ignoreCase = true) ||
            source.url.contains("US_SPORTS", ignoreCase = true)
        if (sourceLooksLikeUsSports) {
            score += if (looksLikeSportsTarget(target)) 25 else -20
        }
        if (source.name.startsWith("External XMLTV", ignoreCase = true)) score += 5
        return score
    }

    /**
     * The first match wins in this order. A code must sit between separators or string ends, so
     * "guide_us2.xml" is United States through "_us2." while "campus" matches nothing.
     */
    private fun inferSourceRegion(source: XmlTvSource): EpgRegion {
        val value = "${source.name} ${source.url}".lowercase(Locale.US)
        return when {
            "philipp" in value || Regex("(?:^|[_/.-])ph\\d?(?:[_.-]|$)").containsMatchIn(value) -> EpgRegion.PHILIPPINES
            "india" in value || Regex("(?:^|[_/.-])in\\d?(?:[_.-]|$)").containsMatchIn(value) -> EpgRegion.INDIA
            "united kingdom" in value || Regex("(?:^|[_/.-])uk\\d?(?:[_.-]|$)").containsMatchIn(value) -> EpgRegion.UNITED_KINGDOM
            "united states" in value || "us sports" in value || Regex("(?:^|[_/.-])us(?:_sports)?\\d?(?:[_.-]|$)").containsMatchIn(value) -> EpgRegion.UNITED_STATES
            "canada" in value || Regex("(?:^|[_/.-])ca\\d?(?:[_.-]|$)").containsMatchIn(value) -> EpgRegion.CANADA
            else -> EpgRegion.UNKNOWN
        }
    }

    private fun inferTargetRegion(target: XmlTvTarget): EpgRegion {
        // True when the text carries a "code:" or "code|" style region prefix
        fun hasPrefix(text: String, code: String): Boolean =
            Regex("(^|[|\\s])${Regex.escape(code)}\\s*[:|\\-]").containsMatchIn(text)

        val id = target.epgChannelId.lowercase(Locale.US)
        val text = "${target.channelGroup} ${target.channelName}".lowercase(Locale.US)
        return when {
            // The checks run in this order, so a target matching several regions takes the first.
            // An id suffix such as "_uk2" or ".us" counts, as do group or name words and prefixes
            // such as "US: " or "|UK|".
            Regex("[._-]ph\\d*$").containsMatchIn(id) ||
                "philippines" in text || "philippine" in text || "filipino" in text ||
                "tagalog" in text || "pinoy" in text ||
                hasPrefix(text, "ph") -> EpgRegion.PHILIPPINES
            Regex("[._-]in\\d*$").containsMatchIn(id) ||
                "india" in text || "indian" in text ||
                hasPrefix(text, "in") || hasPrefix(text, "ind") -> EpgRegion.INDIA
            Regex("[._-](uk|gb)\\d*$").containsMatchIn(id) ||
                "united kingdom" in text || "british" in text ||
                hasPrefix(text, "uk") || hasPrefix(text, "gb") -> EpgRegion.UNITED_KINGDOM
            Regex("[._-]us\\d*$").containsMatchIn(id) ||
                "united states" in text ||
                hasPrefix(text, "us") || hasPrefix(text, "usa") -> EpgRegion.UNITED_STATES
            Regex("[._-]ca\\d*$").containsMatchIn(id) ||
                "canada" in text || "canadian" in text ||
                hasPrefix(text, "ca") -> EpgRegion.CANADA
            else -> EpgRegion.UNKNOWN
        }
    }

    /**
     * Word boundaries apply, so "esports" does not count as sports.
     */
    private fun looksLikeSportsTarget(target: XmlTvTarget): Boolean {
        val text = "${target.channelGroup} ${target.channelName}".lowercase(Locale.US)
        return Regex("\\b(sport|sports|nfl|nba|nhl|mlb|mls|soccer|football|baseball|basketball|hockey|espn|fox sports|cbs sports)\\b")
            .containsMatchIn(text)
    }

    /**
     * Scores 70 for equal names and 45 when one contains the other; otherwise a third of
     * broadNameSimilarity capped at 30, so a similarity of 77 gives 25.
     */
    private fun rawNameClosenessScore(left: String, right: String): Int {
        val leftNorm = normalizeRawComparable(left)
        val rightNorm = normalizeRawComparable(right)
        if (leftNorm.isBlank() || rightNorm.isBlank()) return 0
        return when {
            leftNorm == rightNorm -> 70
            leftNorm.contains(rightNorm) || rightNorm.contains(leftNorm) -> 45
            else -> (broadNameSimilarity(leftNorm, rightNorm) / 3).coerceAtMost(30)
        }
    }

    /**
     * Scores 100 for equal names. Containment gives 88, but only when the shorter name has at
     * least five characters. Otherwise the result weights token Jaccard twice against coverage of
     * the smaller token set.
     */
    private fun broadNameSimilarity(left: String, right: String): Int {
        if (left.isBlank() || right.isBlank()) return 0
        if (left == right) return 100
        val minLen = minOf(left.length, right.length)
        if (minLen >= 5 && (left.contains(right) || right.contains(left))) return 88

        val leftTokens = meaningfulTokens(left)
        val rightTokens = meaningfulTokens(right)
        if (leftTokens.isEmpty() || rightTokens.isEmpty()) {
            return 0
        }

        val intersection = leftTokens.intersect(rightTokens)
        if (intersection.isEmpty()) {
            return 0
        }

        val union = leftTokens.union(rightTokens)
        // Integer division throughout. For {global, news, bc} against {global, bc}, jaccard is
        // 2*100/3 = 66 and coverage is 100, so the result is (132 + 100) / 3 = 77.
        val jaccard = intersection.size * 100 / union.size.coerceAtLeast(1)
        val coverage = intersection.size * 100 / minOf(leftTokens.size, rightTokens.size).coerceAtLeast(1)
        return ((jaccard * 2) + coverage) / 3
    }

    /**
     * Splits on single spaces, which works because the normalizers already collapse whitespace.
     * Tokens shorter than two characters and the words "the" and "and" are dropped.
     */
    private fun meaningfulTokens(value: String): Set<String> =
        value.split(' ')
            .map(String::trim)
            .filter { it.length >= 2 && it !in setOf("the", "and") }
            .toSet()

    /**
     * Example: "Global+ (BC)" becomes "global plus bc". Accents are removed, & and + are spelled
     * out, and every other non-alphanumeric run becomes one space.
     */
    private fun normalizeRawComparable(value: String): String =
        stripMarks(value)
            .lowercase(Locale.US)
            .replace("&", " and ")
            .replace("+", " plus ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * Example: "US: CNN HD" becomes "us: cnn" once quality and filler words are removed, and then
     * "cnn" once the region prefix and punctuation are removed. "CNN.us2" also becomes "cnn".
     */
    private fun normalizeRelaxed(value: String): String {
        val base = stripMarks(stripEpgShareSuffix(value.trim()))
            .lowercase(Locale.US)
            .replace("&", " and ")
            .replace("+", " plus ")
        val cleaned = base
            .replace(
                Regex("\\b(uhd|fhd|hd|sd|4k|8k|hevc|h265|h264|1080p|720p|50fps|60fps|channel|network|television|tv|feed)\\b"),
                " "
            )
            .replace(Regex("^(us|usa|ca|canada|uk|gb|in|ind|india|ph|philippines)\\s*[:|\\-]\\s*"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
        return cleaned.replace(Regex("\\s+"), " ")
    }

    /**
     * Example: "CTV News Toronto" names a locality, so it yields both "ctv news toronto" and "ctv
     * toronto". A name without a locality yields only its relaxed form, and a blank one yields
     * nothing.
     */
    private fun relaxedAliases(value: String): Set<String> {
        val base = normalizeRelaxed(value)
        if (base.isBlank()) return emptySet()
        val aliases = linkedSetOf(base)
        val hasLocality = localityTokens(listOf(value)).isNotEmpty()
        if (hasLocality) {
            val withoutNews = base.split(Regex("\\s+"))
                .filter { it.isNotBlank() && it != "news" }
                .joinToString(" ")
                .trim()
            if (withoutNews.isNotBlank() && withoutNews != base) {
                aliases += withoutNews
            }
        }
        return aliases
    }

    /**
     * A target without a locality accepts any feed channel. A target "CTV Toronto" needs a feed
     * channel that also names toronto, so "CTV Calgary" and a plain "CTV" are both rejected.
     */
    private fun hasCompatibleLocality(
        target: XmlTvTarget,
        channelInfo: ChannelInfo
    ): Boolean {
        val targetLocalities = localityTokens(
            listOf(target.channelName, target.epgChannelId, target.channelGroup)
        )
        if (targetLocalities.isEmpty()) return true

        val xmlLocalities = localityTokens(channelInfo.displayNames + channelInfo.id)
        if (xmlLocalities.isEmpty()) return false
        return targetLocalities.any(xmlLocalities::contains)
    }

    // Canonical names of the Canadian localities mentioned as whole words in the values
    private fun localityTokens(values: List<String>): Set<String> {
        val normalized = normalizeRawComparable(values.joinToString(" "))
        if (normalized.isBlank()) return emptySet()
        // Padding with spaces makes the check whole-word, so "london" matches " london " but not
        // "londonderry".
        val padded = " $normalized "
        return CANADIAN_LOCALITY_ALIASES.mapNotNull { (canonical, aliases) ->
            canonical.takeIf { aliases.any { alias -> padded.contains(" $alias ") } }
        }.toSet()
    }

    /**
     * Example: "CBC Canada Alt" becomes "cbc". The result is blank when the name consists only of
     * removed words.
     */
    private fun normalizeBroad(value: String): String {
        val base = normalizeRelaxed(value)
            .replace(
                Regex("\\b(canada|canadian|usa|united states|north america|united kingdom|british|india|indian|philippines|philippine|filipino|alternate|alt)\\b"),
                " "
            )
        return base.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Example: "ESPN.us_sports1" becomes "ESPN" and "BBC One.uk2" becomes "BBC One". Nothing is
     * removed unless digits end the value.
     */
    private fun stripEpgShareSuffix(value: String): String =
        value.replace(Regex("(?i)[._\\-\\s][a-z]{2}(?:_[a-z]+)?\\d+$"), "")

    /**
     * NFD decomposition splits accented letters into base letters and combining marks, and the
     * marks are then removed, so "Télé" becomes "Tele".
     */
    private fun stripMarks(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized.replace(Regex("\\p{M}+"), "")
    }

    /**
     * Only trims and lowercases; punctuation is kept, so exact ids must match character for
     * character.
     */
    private fun normalizeId(value: String): String = value.trim().lowercase(Locale.US)

    /**
     * Built once per refresh by buildTargetIndexes and read by buildChannelCandidates for every
     * feed channel.
     */
    internal data class TargetIndexes(
        val targetsByKey: Map<String, XmlTvTarget>,
        val exactIdTargets: Map<String, List<XmlTvTarget>>,
        val relaxedAliasTargets: Map<String, List<XmlTvTarget>>,
        val broadAliasTargets: Map<String, List<XmlTvTarget>>,
        val broadTokenTargets: Map<String, List<XmlTvTarget>>,
        val broadNameByTargetKey: Map<String, String>
    )

    internal fun getCachedSourceFile(context: Context, source: XmlTvSource, forceDownload: Boolean): File {
        val cacheDir = File(context.cacheDir, "external-xmltv").apply { mkdirs() }
        // The extension follows the URL path without its query, so a ".gz" URL caches as
        // ".xml.gz". openXmlInput applies the same test to decide on gzip.
        val extension = if (source.url.substringBefore("?").endsWith(".gz", ignoreCase = true)) ".xml.gz" else ".xml"
        // The file name is the SHA-256 of the full URL including its query, so each distinct URL
        // gets its own cache file.
        val file = File(cacheDir, "${sha256(source.url)}$extension")
        if (!forceDownload && file.exists() && file.length() > 0L && System.currentTimeMillis() - file.lastModified() < FILE_CACHE_MS) {
            return file
        }
        // Downloading to a separate path means a failed transfer never overwrites the last good
        // file.
        val tempFile = File(file.absolutePath + ".download")
        val downloaded = runCatching {
            download(source.url, tempFile)
        }.isSuccess && tempFile.exists() && tempFile.length() > 0L
        return if (downloaded) {
            if (file.exists()) file.delete()
            // If the rename fails, the bytes are copied over instead and the temporary file is
            // removed.
            if (!tempFile.renameTo(file)) {
                tempFile.copyTo(file, overwrite = true)
                tempFile.delete()
            }
            // Resetting the modification time makes the six-hour reuse window count from this
            // download.
            file.setLastModified(System.currentTimeMillis())
            file
        } else {
            tempFile.delete()
            // On failure, an existing non-empty file is returned whatever its age; only the lack
            // of any copy throws.
            if (file.exists() && file.length() > 0L) {
                file
            } else {
                throw IllegalStateException("Unable to download XMLTV source: ${source.name}")
            }
        }
    }

    /**
     * Fetches XMLTV source files concurrently, at most three at a time, returning each source with its
     * index and file. A failed download is logged and gives a null file rather than ending the batch.
     */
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
                        getCachedSourceFile(context, source, forceDownload)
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

    /**
     * Resets external XMLTV state by emptying the four in-memory program and match maps and marking
     * refresh incomplete, then deleting both disk caches.
     */
    internal fun clearExternalXmlTvCache(context: Context) {
        strongProgramsByTargetKey = emptyMap()
        broadProgramsByTargetKey = emptyMap()
        strongMatchInfoByTargetKey = emptyMap()
        broadMatchInfoByTargetKey = emptyMap()
        hasCompletedRefresh = false
        File(context.cacheDir, "external-xmltv").deleteRecursively()
        clearLegacyCache(context)
    }

    private fun download(url: String, destination: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", "brariRen/1.0")
            // Reading responseCode sends the request; any status outside 2xx aborts before the
            // file is opened.
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("XMLTV server returned HTTP $code.")
            destination.parentFile?.mkdirs()
            val startTime = SystemClock.elapsedRealtime()
            connection.inputStream.use { input ->
                BufferedOutputStream(FileOutputStream(destination)).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every read, so a slow stream that never trips the 30 s
                        // read timeout still stops about 60 s after the body starts.
                        if (SystemClock.elapsedRealtime() - startTime > MAX_SOURCE_DOWNLOAD_MS) {
                            throw SocketTimeoutException("XMLTV download exceeded ${MAX_SOURCE_DOWNLOAD_MS / 1000}s.")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Called on a channel start tag; consumes everything up to and including the matching end tag.
     * Nested tags other than display-name are passed over event by event.
     */
    private fun readChannel(parser: XmlPullParser): ChannelInfo {
        val id = parser.getAttributeValue(null, "id").orEmpty()
        val displayNames = mutableListOf<String>()
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name.equals("channel", ignoreCase = true))) {
            if (event == XmlPullParser.START_TAG && parser.name.equals("display-name", ignoreCase = true)) {
                // A display-name that cannot be read as text gives an empty string, which is then
                // dropped.
                val displayName = runCatching { parser.nextText().trim() }.getOrDefault("")
                if (displayName.isNotBlank()) displayNames += displayName
            }
            event = parser.next()
        }
        return ChannelInfo(id = id, displayNames = displayNames.distinct())
    }

    /**
     * Called on a programme start tag. Consumes up to its end tag, keeping the first non-blank
     * title and desc and skipping later repeats whole.
     */
    private fun readProgrammeBody(parser: XmlPullParser): ProgrammeBody {
        var title = ""
        var description = ""
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name.equals("programme", ignoreCase = true))) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name.lowercase(Locale.US)) {
                    "title" -> if (title.isBlank()) title = runCatching { parser.nextText().trim() }.getOrDefault("") else skipCurrentTag(parser)
                    "desc" -> if (description.isBlank()) description = runCatching { parser.nextText().trim() }.getOrDefault("") else skipCurrentTag(parser)
                }
            }
            event = parser.next()
        }
        return ProgrammeBody(title = title, description = description)
    }

    /**
     * Example: on a programme start tag, a nested title raises depth to 2 and its end tag lowers
     * it to 1, then the programme end tag reaches 0. The parser is left on that end tag. Does
     * nothing if not on a start tag.
     */
    private fun skipCurrentTag(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth += 1
                XmlPullParser.END_TAG -> depth -= 1
            }
        }
    }

    /**
     * Gzip is chosen from the URL, not the file contents. Closing the returned stream also closes
     * the file stream it wraps.
     */
    private fun openXmlInput(source: XmlTvSource, file: File): InputStream {
        val raw = file.inputStream()
        return if (source.url.substringBefore("?").endsWith(".gz", ignoreCase = true)) {
            GZIPInputStream(raw)
        } else {
            raw
        }
    }

    /**
     * Patterns are tried in order: 14 or 12 digits with an offset, then the same without one,
     * which parses in the device's default time zone. Returns 0 for blank or unparseable input,
     * and parseSource treats 0 as invalid.
     */
    private fun parseXmlTvTime(rawValue: String): Long {
        val value = rawValue.trim()
        if (value.isBlank()) return 0L
        val patterns = listOf(
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmm Z",
            "yyyyMMddHHmmss",
            "yyyyMMddHHmm"
        )
        patterns.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }.parse(value)
            }.getOrNull()
            // SimpleDateFormat.parse only needs a leading match, so text after a parsed pattern is
            // ignored.
            if (parsed != null) return parsed.time
        }
        return 0L
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, used as the cache file name.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Maps each canonical locality to the spellings that count for it. Spellings are compared
     * against normalizeRawComparable output, so they are lowercase with single spaces, and the
     * linked map keeps this iteration order.
     */
    private val CANADIAN_LOCALITY_ALIASES: Map<String, Set<String>> = linkedMapOf(
        "edmonton" to setOf("edmonton"),
        "calgary" to setOf("calgary"),
        "lethbridge" to setOf("lethbridge"),
        "red deer" to setOf("red deer"),
        "vancouver" to setOf("vancouver"),
        "victoria" to setOf("victoria"),
        "kelowna" to setOf("kelowna"),
        "toronto" to setOf("toronto"),
        "ottawa" to setOf("ottawa"),
        "montreal" to setOf("montreal"),
        "winnipeg" to setOf("winnipeg"),
        "regina" to setOf("regina"),
        "saskatoon" to setOf("saskatoon"),
        "halifax" to setOf("halifax"),
        "moncton" to setOf("moncton"),
        "saint john" to setOf("saint john", "st john"),
        "st johns" to setOf("st johns", "saint johns"),
        "fredericton" to setOf("fredericton"),
        "charlottetown" to setOf("charlottetown"),
        "barrie" to setOf("barrie"),
        "kitchener" to setOf("kitchener"),
        "london" to setOf("london"),
        "windsor" to setOf("windsor"),
        "sudbury" to setOf("sudbury"),
        "north bay" to setOf("north bay"),
        "timmins" to setOf("timmins"),
        "sault ste marie" to setOf("sault ste marie", "sault saint marie")
    )
}
