/*
 * Transport actions: rewind, play, pause and fast forward.
 */
package com.brariren.player

internal enum class MoviePrimeTransportKind { REWIND, PLAY, PAUSE, FORWARD }
