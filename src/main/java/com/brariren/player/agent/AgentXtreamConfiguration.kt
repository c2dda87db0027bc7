/*
 * The Xtream service configuration the agent server assigns to a device: a version, a profile
 * name, the server login and the four-digit restriction code that becomes the restriction PIN.
 */
package com.brariren.player.agent

data class AgentXtreamConfiguration(
    val version: Long,
    val profileName: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val restrictionCode: String
) {
    /**
     * Complete when the login is usable and the restriction code is the four digits that
     * AgentRestrictionPinStore accepts.
     */
    fun isComplete(): Boolean =
        serverUrl.isNotBlank() &&
            username.isNotBlank() &&
            password.isNotBlank() &&
            restrictionCode.trim().matches(Regex("^[0-9]{4}$"))
}
