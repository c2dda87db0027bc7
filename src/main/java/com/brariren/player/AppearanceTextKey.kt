/*
 * Declares a module-internal enum with exactly two constants, PREFIXES and SUFFIXES.
 */
package com.brariren.player

internal enum class AppearanceTextKey { PREFIXES, SUFFIXES }
