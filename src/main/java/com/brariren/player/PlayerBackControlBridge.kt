/*
 * Holds one optional back handler, made visible across threads through @Volatile.
 */
package com.brariren.player

object PlayerBackControlBridge {
    @Volatile
    var handler: (() -> Boolean)? = null
}
