/*
 * Orders match candidates from highest to lowest score by comparing b's score against a's.
 */
package com.brariren.player

import java.util.Comparator

internal class MatchCandidateScoreDescending : Comparator<ExternalXmlTvApi.MatchCandidate> {
    override fun compare(a: ExternalXmlTvApi.MatchCandidate, b: ExternalXmlTvApi.MatchCandidate): Int {
        return compareValues(b.score, a.score)
    }
}
