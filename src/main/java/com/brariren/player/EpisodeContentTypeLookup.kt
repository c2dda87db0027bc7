package com.brariren.player

/** Every item has a null content type; the index is still checked against the list. */
class EpisodeContentTypeLookup(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException.
        items[index]
        return null
    }
}
