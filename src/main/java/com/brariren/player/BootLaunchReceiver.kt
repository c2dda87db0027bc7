/*
 * On a boot-completed broadcast, starts AgentLauncherActivity, but only when the flag in
 * BootStartupSettingsStore is on. If the system refuses the start, it logs a warning instead of
 * crashing the receiver.
 */
package com.brariren.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brariren.player.agent.AgentLauncherActivity

class BootLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!BootStartupSettingsStore.isEnabled(context)) return
        val appIntent = Intent(context, AgentLauncherActivity::class.java).apply {
            // NEW_TASK is required because a receiver's Context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        try {
            context.startActivity(appIntent)
        } catch (t: Throwable) {
            Log.w("brariRenBoot", "Fire OS did not allow boot launch", t)
        }
    }
}
