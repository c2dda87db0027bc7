/*
 * Shares one replaceable Int-to-Boolean callback across threads; Volatile makes each new
 * assignment visible to every thread.
 */
package com.brariren.player

object PlayerRemoteControlBridge {
    @Volatile
    var handler: ((Int) -> Boolean)? = null
}
