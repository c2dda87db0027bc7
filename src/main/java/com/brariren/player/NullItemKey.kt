/*
 * Key selector that returns null for every item, whatever its value.
 */
package com.brariren.player

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
