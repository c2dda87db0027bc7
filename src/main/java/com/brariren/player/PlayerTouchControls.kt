/*
 * Provides the touch-only parts of the player overlay: a device check for a working touchscreen, a
 * tappable back title and a back button drawn on a Canvas, side sliders for window brightness and
 * music volume, and a display-only volume bar. PlayerTouchSideControls holds brightness and volume
 * as fractions from 0 to 1 in remembered state, seeds them from the Activity window and
 * AudioManager, and hands each one to VerticalPlayerTouchControl. The slider only reports new
 * fractions through onValueChanged, and the owner clamps them and writes them back to the window
 * or the audio stream. Icons are drawn from fractions of their canvas size, so they scale with
 * whatever size the modifier gives them.
 */
package com.brariren.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Both checks must pass: the package manager must declare a touchscreen, and the current
 * configuration must not report TOUCHSCREEN_NOTOUCH, so a device that has the feature but is
 * configured without touch returns false.
 */
internal fun isTouchPlaybackDevice(context: Context): Boolean {
    val packageManager = context.packageManager
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return false
    return context.resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH
}

@Composable
internal fun TouchBackTitle(
    title: String,
    color: Color,
    enabled: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When disabled, only the plain title is emitted, with no arrow, no spacer and no tap target.
    if (!enabled) {
        Text(
            text = title,
            color = color,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        return
    }
    // The whole row, arrow and title alike, is the tap target; keying pointerInput on onBack
    // restarts the detector when a new callback arrives, so taps reach the current one.
    Row(
        modifier = modifier
            .height(36.dp)
            .pointerInput(onBack) { detectTapGestures(onTap = { onBack() }) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three round-capped strokes meet at 20% of the width and half the height, with a
        // shaft to 82% and heads back to 46% at 24% and 76% height; on the 20dp canvas the tip
        // sits at 4dp and the shaft ends at 16.4dp.
        Canvas(Modifier.size(20.dp)) {
            val stroke = 2.2.dp.toPx()
            val leftX = size.width * 0.20f
            val rightX = size.width * 0.82f
            val centerY = size.height * 0.50f
            drawLine(color, Offset(rightX, centerY), Offset(leftX, centerY), stroke, StrokeCap.Round)
            drawLine(color, Offset(leftX, centerY), Offset(size.width * 0.46f, size.height * 0.24f), stroke, StrokeCap.Round)
            drawLine(color, Offset(leftX, centerY), Offset(size.width * 0.46f, size.height * 0.76f), stroke, StrokeCap.Round)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = color,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
internal fun TouchPlayerBackButton(
    visible: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any layout means a hidden button takes no space and catches no taps.
    if (!visible) return
    val overlayColor = BrarirenThemeState.palette.primaryText
    Box(
        modifier = modifier
            .size(48.dp)
            .pointerInput(onBack) { detectTapGestures(onTap = { onBack() }) },
        contentAlignment = Alignment.Center,
    ) {
        // The stroked path runs right along the bottom, curves back up on the right through a
        // cubic, then runs left along the top to 25% width, giving a U-turn outline.
        Canvas(Modifier.size(24.dp)) {
            val largePath = Path().apply {
                moveTo(size.width * 0.24f, size.height * 0.74f)
                lineTo(size.width * 0.62f, size.height * 0.74f)
                cubicTo(
                    size.width * 0.94f,
                    size.height * 0.74f,
                    size.width * 0.94f,
                    size.height * 0.26f,
                    size.width * 0.62f,
                    size.height * 0.26f,
                )
                lineTo(size.width * 0.25f, size.height * 0.26f)
            }
            drawPath(
                path = largePath,
                color = overlayColor,
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx()),
            )
            // The filled triangle has its tip at 8% width on the top line's height (26%), so it
            // caps the left end of the upper stroke as an arrowhead.
            val arrow = Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.26f)
                lineTo(size.width * 0.32f, size.height * 0.10f)
                lineTo(size.width * 0.32f, size.height * 0.42f)
                close()
            }
            drawPath(arrow, overlayColor)
        }
    }
}

@Composable
internal fun PlayerTouchSideControls(visible: Boolean) {
    if (!visible) return
    val context = LocalContext.current
    // Null when no Activity sits under the context; brightness changes then only move the slider
    // and are not applied to any window.
    val activity = remember(context) { context.findActivitySafe() }
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val maxVolume = remember(audioManager) {
        // The floor of 1 keeps the divisor below nonzero; with a current level of 7 and a maximum
        // of 15, the starting fraction is about 0.467.
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }
    var volumeValue by remember(audioManager, maxVolume) {
        mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume)
    }
    // Values outside 0 to 1, such as the negative value the platform uses when no override is set,
    // fall back to 0.55 for the slider's starting position.
    var brightnessValue by remember(activity) {
        mutableFloatStateOf(
            activity?.window?.attributes?.screenBrightness?.takeIf { it in 0f..1f } ?: 0.55f,
        )
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        VerticalPlayerTouchControl(
            kind = TouchSideControlKind.BRIGHTNESS,
            value = brightnessValue,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(y = (-48).dp)
                .padding(start = 36.dp),
            onValueChanged = { value ->
                brightnessValue = value.coerceIn(0.03f, 1f)
                activity?.window?.let { window ->
                    val attributes = window.attributes
                    // The attributes are copied out, changed and assigned back, because the window
                    // applies new attributes only on assignment; the 0.03 floor keeps the slider
                    // from blacking out the screen.
                    attributes.screenBrightness = brightnessValue
                    window.attributes = attributes
                }
            },
        )
        // A fraction becomes a stream level by truncation, so 0.5 with a maximum of 15 sets level
        // 7; flags 0 asks for no system volume panel, and volumeValue keeps the unrounded
        // fraction.
        VerticalPlayerTouchControl(
            kind = TouchSideControlKind.VOLUME,
            value = volumeValue,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(y = (-48).dp)
                .padding(end = 36.dp),
            onValueChanged = { value ->
                volumeValue = value.coerceIn(0f, 1f)
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    (volumeValue * maxVolume).toInt().coerceIn(0, maxVolume),
                    0,
                )
            },
        )
    }
}

/**
 * Follows baseContext through each ContextWrapper layer until an Activity is found, and yields
 * null for a context that is neither.
 */
private fun Context.findActivitySafe(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivitySafe()
    else -> null
}

@Composable
private fun VerticalPlayerTouchControl(
    kind: TouchSideControlKind,
    value: Float,
    onValueChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the value through
    // this state to see the latest one instead of the value captured when they started.
    val currentValue = rememberUpdatedState(value)
    // Taps and drags map over the full 184dp box, icons included, not just the 112dp track drawn
    // in the middle.
    Box(
        modifier = modifier
            .width(58.dp)
            .height(184.dp)
            .pointerInput(Unit) {
                // A tap sets the value from the tap height; the top is 1, the bottom is 0.
                detectTapGestures { offset ->
                    onValueChanged((1f - offset.y / size.height).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // The start value is read again on every drag start, so a drag continues from
                // whatever a tap or the owner last set; a drag of -92 px on a 184 px tall box adds
                // 0.5.
                var latest = currentValue.value
                // Dragging up raises the value relative to the control height.
                detectVerticalDragGestures(
                    onDragStart = { latest = currentValue.value },
                    onVerticalDrag = { _, dragAmount ->
                        latest = (latest - dragAmount / size.height).coerceIn(0f, 1f)
                        onValueChanged(latest)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        PlayerTouchSideIcon(
            kind = kind,
            high = true,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(28.dp),
        )
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(5.dp)
                .height(112.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.28f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(10f, 10f),
                )
                // The filled part grows up from the bottom: a value of 0.25 on the 112dp track
                // gives a 28dp bar whose top sits 84dp down.
                val fill = size.height * value.coerceIn(0f, 1f)
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.88f),
                    topLeft = Offset(0f, size.height - fill),
                    size = Size(size.width, fill),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(10f, 10f),
                )
            }
        }
        PlayerTouchSideIcon(
            kind = kind,
            high = false,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(26.dp),
        )
    }
}

/**
 * The indicator only draws what the caller passes in and never changes volume; hiding it removes
 * it from layout entirely.
 */
@Composable
internal fun PlayerHardwareVolumeIndicator(
    visible: Boolean,
    value: Float,
    muted: Boolean,
) {
    if (!visible) return
    // Muted forces an empty bar whatever the value is, and the label switches to match.
    val fraction = if (muted) 0f else value.coerceIn(0f, 1f)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(y = (-42).dp)
                .padding(end = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = if (muted) "Muted" else "Volume",
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .height(126.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.25f),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(10f, 10f),
                    )
                    val fillHeight = size.height * fraction
                    // When the fraction is zero, only the dim background track is drawn.
                    if (fillHeight > 0f) {
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.92f),
                            topLeft = Offset(0f, size.height - fillHeight),
                            size = Size(size.width, fillHeight),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(10f, 10f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PlayerTouchSideIcon(
    kind: TouchSideControlKind,
    high: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // The high icon is drawn more opaque and, for brightness, larger, so the two ends of a
        // slider differ.
        val color = Color.White.copy(alpha = if (high) 0.92f else 0.68f)
        when (kind) {
            TouchSideControlKind.BRIGHTNESS -> {
                val center = Offset(size.width / 2f, size.height / 2f)
                drawCircle(color, radius = size.minDimension * if (high) 0.22f else 0.18f, center = center)
                val inner = size.minDimension * 0.31f
                val outer = size.minDimension * if (high) 0.47f else 0.39f
                // Eight rays are placed every 45 degrees starting at -90, which points straight up
                // because screen y grows downward; each runs from 31% to 47% (high) or 39% (low)
                // of the smaller side.
                repeat(8) { index ->
                    val radians = Math.toRadians(index * 45.0 - 90.0)
                    val dx = cos(radians).toFloat()
                    val dy = sin(radians).toFloat()
                    drawLine(
                        color = color,
                        start = Offset(center.x + dx * inner, center.y + dy * inner),
                        end = Offset(center.x + dx * outer, center.y + dy * outer),
                        strokeWidth = size.minDimension * 0.075f,
                        cap = StrokeCap.Round,
                    )
                }
            }
            TouchSideControlKind.VOLUME -> {
                val path = Path().apply {
                    // The closed path traces the speaker as a box from 18% to 36% width that
                    // flares to a cone reaching 58%.
                    moveTo(size.width * 0.18f, size.height * 0.39f)
                    lineTo(size.width * 0.36f, size.height * 0.39f)
                    lineTo(size.width * 0.58f, size.height * 0.22f)
                    lineTo(size.width * 0.58f, size.height * 0.78f)
                    lineTo(size.width * 0.36f, size.height * 0.61f)
                    lineTo(size.width * 0.18f, size.height * 0.61f)
                    close()
                }
                drawPath(path, color)
                // The high icon gets two arcs and the low icon one; each later arc moves left and
                // down by 13% of the width, grows wider by twice that and shorter by twice that,
                // so on 28dp the second arc is 20.72dp wide and 7.28dp tall against 13.44dp and
                // 14.56dp.
                val waves = if (high) 2 else 1
                repeat(waves) { index ->
                    val offset = index * size.width * 0.13f
                    drawArc(
                        color = color,
                        startAngle = -43f,
                        sweepAngle = 86f,
                        useCenter = false,
                        topLeft = Offset(size.width * 0.45f - offset, size.height * 0.24f + offset),
                        size = Size(
                            width = size.width * 0.48f + offset * 2f,
                            height = size.height * 0.52f - offset * 2f,
                        ),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = size.minDimension * 0.07f,
                            cap = StrokeCap.Round,
                        ),
                    )
                }
            }
        }
    }
}
