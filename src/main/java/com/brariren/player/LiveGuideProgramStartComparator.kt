/*
 * Orders guide programs by ascending start time; equal start times compare as zero.
 */
package com.brariren.player

import java.util.Comparator

class LiveGuideProgramStartComparator : Comparator<LiveGuideProgram> {
    override fun compare(a: LiveGuideProgram, b: LiveGuideProgram): Int {
        return compareValues(a.startMillis, b.startMillis)
    }
}
