/*
 * Returns the ids of categories open to search, skipping the all-category and any category whose
 * name is restricted.
 */
package com.brariren.player

internal fun searchableCategoryIds(
    categories: List<XtreamCategory>,
    restrictedCategoryNames: List<String>,
): Set<String> {
    val restrictedNames = restrictedCategoryNames
        .map { it.trim().lowercase() }
        .toSet()

    return categories
        .asSequence()
        .filterNot { category ->
            category.isAll || category.name.trim().lowercase() in restrictedNames
        }
        .map { it.id.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
}
