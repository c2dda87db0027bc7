/*
 * Draws the QR code of a text as dark modules on a transparent canvas. ZXing encodes the text
 * once per text; the matrix is then scaled to the smaller side of the drawing area and centred.
 */
package com.brariren.player.agent

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.min

@Composable
fun AgentQrCode(text: String, modifier: Modifier) {
    // A 1x1 request gives the bare matrix, one cell per module, with a one-module quiet zone.
    val matrix = remember(text) {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1, 1, mapOf(EncodeHintType.MARGIN to 1))
    }
    Canvas(modifier = modifier) {
        val cell = min(size.width / matrix.width, size.height / matrix.height)
        val left = (size.width - cell * matrix.width) / 2f
        val top = (size.height - cell * matrix.height) / 2f
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    drawRect(Color.Black, Offset(left + x * cell, top + y * cell), Size(cell, cell))
                }
            }
        }
    }
}
