/*
 * Holds one channel's listing data: number, names, guide text, stream location, and optional
 * provider id, logo and guide channel id.
 */
package com.brariren.player

data class Channel(
    val number: Int,
    val name: String,
    val group: String,
    val currentProgram: String,
    val nextProgram: String,
    val description: String,
    val programs: List<String>,
    val streamUrl: String = "https://demo.unified-streaming.com/k8s/features/stable/video/tears-of-steel/tears-of-steel.ism/.m3u8",
    val streamId: Int? = null,
    val logoUrl: String = "",
    val epgChannelId: String = ""
)
