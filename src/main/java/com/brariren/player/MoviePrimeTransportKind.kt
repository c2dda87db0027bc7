/*
 * Transport actions: rewind, play, pause and fast forward.
 */
package com.brariren.player

private enum class MoviePrimeTransportKind { REWIND, PLAY, PAUSE, FORWARD }
