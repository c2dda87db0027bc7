/*
 * Pairs an HTTP response code with an IllegalStateException message.
 */
package com.brariren.player.agent

class AgentServiceHttpException(
    val responseCode: Int,
    message: String
) : IllegalStateException(message)
