package com.brariren.player

import android.content.Context
import com.brariren.player.agent.AgentRestrictionPinStore

/**
 * Restricted categories are protected by the agent restriction PIN.
 */
internal fun restrictedCategoryPin(context: Context): String =
    AgentRestrictionPinStore.getRequired(context)
