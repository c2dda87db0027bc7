/*
 * Key selector that returns null for every category.
 */
package com.brariren.player

private object CategoryNullKey : (TvBrowseCategory) -> Nothing? {
    override fun invoke(category: TvBrowseCategory): Nothing? = null
}
