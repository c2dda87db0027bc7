/*
 * Describes, as plain text labels, what each remote key does in the TV guide, with separate
 * entries for long presses of OK, Back, Menu and Play/Pause.
 */
package com.brariren.player

/**
 * Internal, so the remote-control page lists it; several keys share one label, such as rewind and pageUp,
 * stop and red, or guide and left.
 */
internal data class TvGuideButtonMappings(
    val ok: String = "Watch channel",
    val longOk: String = "Show menu",
    val back: String = "Go back",
    val longBack: String = "Return to player",
    val left: String = "Show groups",
    val right: String = "Scroll to next programs",
    val pageUp: String = "Page scroll channels up",
    val pageDown: String = "Page scroll channels down",
    val menu: String = "Show menu",
    val longMenu: String = "Search",
    val playPause: String = "Show program description",
    val longPlayPause: String = "Open in external player",
    val stop: String = "Change favorite status",
    val rewind: String = "Page scroll channels up",
    val fastForward: String = "Page scroll channels down",
    val record: String = "Recordings",
    val backspace: String = "Return to player",
    val info: String = "Show program description",
    val guide: String = "Show groups",
    val red: String = "Change favorite status",
    val green: String = "Channel Options",
    val yellow: String = "Group options",
    val blue: String = "Settings",
)
