/*
 * Returns the deviceSecret field of the identity returned by AgentIdentity.getOrCreate.
 */
package com.brariren.player.agent

import android.content.Context

/** Source of the device secret, taken from the agent identity. */
object AgentDeviceSecretStore {
    fun getOrCreate(context: Context): String = AgentIdentity.getOrCreate(context).deviceSecret
}
