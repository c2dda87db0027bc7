package com.brariren.player

/** Touch side control target — brightness or volume. */
internal enum class TouchSideControlKind { BRIGHTNESS, VOLUME }
