/*
 * LRU cache built on an access-ordered LinkedHashMap, where every get or put moves its key to the
 * end. put then evicts from the front until the size fits the capacity.
 */
package com.brariren.player

/** Small thread-safe LRU cache. */
class BoundedMemoryCache<K, V>(private val capacity: Int) {
    init {
        require(capacity > 0)
    }

    private val entries = LinkedHashMap<K, V>(capacity, 0.75f, true)

    @Synchronized
    fun get(key: K): V? = entries[key]

    @Synchronized
    fun put(key: K, value: V) {
        entries[key] = value
        // Example: with capacity 2, put a, put b, get a, then put c evicts b.
        while (entries.size > capacity) {
            val iterator = entries.entries.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
