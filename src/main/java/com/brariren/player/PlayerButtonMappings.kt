/*
 * Holds a fixed table of readable action descriptions for remote-control keys, with separate
 * entries for the short and long presses of some keys. Each key is a constructor property with a
 * default value, so an instance built with no arguments yields the full default table.
 */
package com.brariren.player

/**
 * Internal, so the remote-control settings page can list it. Several keys share the same
 * text, such as pageUp and fastForward. copy can replace single entries and keep the rest.
 */
internal data class PlayerButtonMappings(
    val ok: String = "Show info panel and control panel",
    val longOk: String = "Show menu",
    val back: String = "Go back",
    val longBack: String = "Stop playback",
    val left: String = "Show channels list in overlay mode",
    val longLeft: String = "Show channels list in preview mode",
    val right: String = "Turn on most recent channel",
    val longRight: String = "Show program description",
    val down: String = "Turn on previous channel",
    val longDown: String = "Search",
    val pageUp: String = "Show info panel for next channel",
    val pageDown: String = "Show info panel for previous channel",
    val volumeUp: String = "Volume up",
    val volumeDown: String = "Volume down",
    val mute: String = "Volume mute",
    val menu: String = "Show menu",
    val longMenu: String = "Show TV guide in overlay mode",
    val playPause: String = "Play/Pause",
    val longPlayPause: String = "Go to live stream",
    val stop: String = "Stop playback",
    val rewind: String = "Show info panel for previous channel",
    val fastForward: String = "Show info panel for next channel",
    val record: String = "Start/Stop recording",
    val backspace: String = "Show TV guide groups in overlay mode",
    val info: String = "Show info panel",
    val guide: String = "Show TV guide in overlay mode",
    val red: String = "Show TV guide in overlay mode",
    val green: String = "Show TV guide groups in overlay mode",
    val yellow: String = "Show control panel",
    val blue: String = "Settings"
)
