/*
 * Wraps another comparator and breaks its ties by comparing the triples' second strings; the third
 * element never affects the order.
 */
package com.brariren.player

import kotlin.Triple
import kotlin.comparisons.compareValues

private class TripleSecondThenComparator<T>(
    private val primary: Comparator<Triple<String, String, T>>,
) : Comparator<Triple<String, String, T>> {
    override fun compare(a: Triple<String, String, T>, b: Triple<String, String, T>): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.second, b.second)
    }
}
