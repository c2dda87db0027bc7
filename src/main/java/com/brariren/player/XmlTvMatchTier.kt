/*
 * Three tiers naming how an XMLTV channel match was made.
 */
package com.brariren.player

enum class XmlTvMatchTier {
    EXACT_ID,
    CLEANED_MATCH,
    BROAD_NAME
}
