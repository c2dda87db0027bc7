package com.brariren.player

/** Touch side control target — brightness or volume. */
private enum class TouchSideControlKind { BRIGHTNESS, VOLUME }
