/*
 * Orders triples by their first string only, so equal first strings compare as ties.
 */
package com.brariren.player

import kotlin.Triple
import kotlin.comparisons.compareValues

private class TripleFirstComparator<T> : Comparator<Triple<String, String, T>> {
    override fun compare(a: Triple<String, String, T>, b: Triple<String, String, T>): Int = compareValues(a.first, b.first)
}
