/*
 * Lays out a full-screen device activation screen in Compose: a cropped bitmap background with a
 * two-column group centred over it. AgentActivationScreen turns the available space into one scale
 * factor and a compact flag once. Every child receives these two values, so all paddings, fonts
 * and boxes grow or shrink together. The left column holds the logo, status title and message, and
 * the device ID card; the right column holds the QR tile and portal captions. Status text and
 * spinner come from the AgentActivationUiState passed in, and the only local state is the device
 * ID's shrinking font size.
 */
package com.brariren.player.agent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariren.player.R
import kotlin.math.min

/**
 * Shared palette for the title, body copy and error title, plus the accent used on the spinner,
 * card border, labels and portal address.
 */
private val AgentOrange = Color(0xFFFF8A00)
private val AgentWhite = Color(0xFFF5F5F5)
private val AgentBody = Color(0xDDF5F5F5)
private val AgentError = Color(0xFFFFB4AB)

/**
 * The layout is designed against a 960 by 540 dp reference, and the real size is divided by these
 * to get the scale factor.
 */
private const val REFERENCE_WIDTH_DP = 960f
private const val REFERENCE_HEIGHT_DP = 540f
/**
 * Width-to-height ratio of the logo bitmap, so the logo height can be derived from its column
 * width and the box matches the image's proportions.
 */
private const val LOGO_ASPECT_RATIO = 3300f / 540f

/**
 * Agent ID only. No API key on this screen.
 * Bitmap background + real Compose Text.
 */
@Composable
fun AgentActivationScreen(
    agentId: String,
    uiState: AgentActivationUiState,
    @Suppress("UNUSED_PARAMETER") showDeveloperContinue: Boolean,
    @Suppress("UNUSED_PARAMETER") onDebugActivate: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val widthFactor = maxWidth.value / REFERENCE_WIDTH_DP
        val heightFactor = maxHeight.value / REFERENCE_HEIGHT_DP
        // The smaller factor wins so the content fits both ways, clamped to 0.54..1.08. At 960x540
        // the scale is 1; at 1920x1080 both factors are 2, so it is clamped to 1.08; at 640x360 it
        // is about 0.667.
        val scale = min(widthFactor, heightFactor).coerceIn(0.54f, 1.08f)
        // Below 410 dp of height, the tighter spacing, font and QR proportions are chosen
        // throughout; 640x360 is compact, 960x540 is not.
        val compactHeight = maxHeight < 410.dp
        val horizontalPadding = ((if (compactHeight) 34f else 56f) * scale).dp
        val verticalPadding = ((if (compactHeight) 18f else 28f) * scale).dp
        val columnHorizontalGap = ((if (compactHeight) 26f else 42f) * scale).dp
        val contentGap = ((if (compactHeight) 26f else 48f) * scale).dp
        // At 960x540 with scale 1, the row is 960 - 2*56 = 848 dp wide. Removing the 42 dp gap
        // leaves 806 dp, split 55/45 into about 443 and 363 dp.
        val rowWidth = maxWidth - horizontalPadding * 2
        val usableColumnWidth = rowWidth - columnHorizontalGap
        val logoColumnWidth = usableColumnWidth * 0.55f
        val qrColumnWidth = usableColumnWidth * 0.45f
        // A 443 dp column gives a logo 443 / (3300/540), about 72.5 dp tall.
        val logoHeight = logoColumnWidth / LOGO_ASPECT_RATIO
        // At the reference size the QR tile is about 363 * 0.70, roughly 254 dp square.
        val bitmapQrSize = qrColumnWidth * (if (compactHeight) 0.62f else 0.70f)
        // Room below the QR code for the caption and the portal address
        val rightFooterAllowance = ((if (compactHeight) 74f else 94f) * scale).dp
        // At the reference size this is 72.5 + 48 + 254 + 94, about 468 dp, which is under the 540
        // - 2*28 = 484 dp limit, so the group keeps its desired height.
        val desiredGroupHeight = logoHeight + contentGap + (bitmapQrSize + rightFooterAllowance)
        val maxAllowedGroupHeight = maxHeight - verticalPadding * 2
        // When capped, only the weighted content areas below the logo lose height, because the
        // logo image and spacers have fixed sizes.
        val groupHeight =
            if (desiredGroupHeight > maxAllowedGroupHeight) maxAllowedGroupHeight else desiredGroupHeight

        // Drawn before the row so it sits underneath; Crop fills the whole screen and trims
        // whatever falls outside its aspect ratio.
        Image(
            painter = painterResource(R.drawable.brariren_agent_activation_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The row is centred, so when the group is shorter than the screen the leftover height is
        // split evenly above and below.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .width(rowWidth)
                .height(groupHeight),
            horizontalArrangement = Arrangement.spacedBy(columnHorizontalGap),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(logoColumnWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Image(
                    painter = painterResource(R.drawable.brariren_agent_logo),
                    contentDescription = "brariRen Agent logo",
                    modifier = Modifier.width(logoColumnWidth).height(logoHeight),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(contentGap))
                // weight(1f) hands this content all height left after the logo and gap, which lets
                // its SpaceBetween push the device ID card to the bottom of the group.
                LeftActivationContent(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    agentId = agentId,
                    uiState = uiState,
                    uiScale = scale,
                    compactHeight = compactHeight,
                )
            }

            Column(
                modifier = Modifier.width(qrColumnWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A spacer equal to the logo plus the gap lines the top of the QR tile up with the
                // top of the status title on the left.
                Spacer(Modifier.height(logoHeight + contentGap))
                // Weighted like the left content, so the caption block ends at the same bottom
                // edge as the device ID card.
                RightQrContent(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    qrSize = bitmapQrSize,
                    uiScale = scale,
                    compactHeight = compactHeight,
                )
            }
        }
    }
}

@Composable
private fun LeftActivationContent(
    modifier: Modifier,
    agentId: String,
    uiState: AgentActivationUiState,
    uiScale: Float,
    compactHeight: Boolean,
) {
    // SpaceBetween keeps the title and message at the top and the device ID card at the bottom,
    // with any slack between them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and its trailing gap are added only while isLoading is set;
                // otherwise the title starts at the left edge.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(((if (compactHeight) 27f else 31f) * uiScale).dp),
                        color = AgentOrange,
                        strokeWidth = (3.2f * uiScale).dp,
                        trackColor = Color.White.copy(alpha = 0.16f),
                        strokeCap = StrokeCap.Round,
                    )
                    Spacer(Modifier.width((12f * uiScale).dp))
                }
                // weight(1f) lets the title take whatever row width the spinner leaves and wrap to
                // at most two lines. It is drawn in the error colour when isError is set.
                Text(
                    modifier = Modifier.weight(1f),
                    text = uiState.title,
                    color = if (uiState.isError) AgentError else AgentWhite,
                    fontSize = ((if (compactHeight) 24f else 30f) * uiScale).sp,
                    lineHeight = ((if (compactHeight) 28f else 35f) * uiScale).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    softWrap = true,
                )
            }

            Spacer(Modifier.height(((if (compactHeight) 10f else 16f) * uiScale).dp))

            // The message uses 96% of the column width and is capped at 3 lines when compact and 4
            // otherwise, so long text cannot push into the card.
            Text(
                modifier = Modifier.fillMaxWidth(0.96f),
                text = uiState.message,
                color = AgentBody,
                fontSize = ((if (compactHeight) 16f else 20f) * uiScale).sp,
                lineHeight = ((if (compactHeight) 22f else 30f) * uiScale).sp,
                maxLines = if (compactHeight) 3 else 4,
            )
        }

        if (uiState.showIdentity) {
            DeviceIdCard(
                agentId = agentId,
                uiScale = uiScale,
                compactHeight = compactHeight,
            )
        }
    }
}

@Composable
private fun DeviceIdCard(
    agentId: String,
    uiScale: Float,
    compactHeight: Boolean,
) {
    // Border and background share the same rounded shape, and the padding comes last in the chain,
    // so the label and ID are inset inside both.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = (2f * uiScale).dp,
                brush = Brush.horizontalGradient(
                    listOf(
                        Color.White,
                        Color.White.copy(alpha = 0.92f),
                        AgentOrange,
                    ),
                ),
                shape = RoundedCornerShape((26f * uiScale).dp),
            )
            .background(Color.Black.copy(alpha = 0.34f), RoundedCornerShape((26f * uiScale).dp))
            .padding(
                horizontal = ((if (compactHeight) 20f else 32f) * uiScale).dp,
                vertical = ((if (compactHeight) 20f else 38f) * uiScale).dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "DEVICE ID",
            color = AgentOrange,
            fontSize = ((if (compactHeight) 18f else 23f) * uiScale).sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (2.5f * uiScale).sp,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(((if (compactHeight) 9f else 18f) * uiScale).dp))

        // The font starts at the maximum (54 sp, or 34 sp when compact, times the scale) and may
        // fall as low as the minimum (30 sp, or 22 sp).
        AutoFitDeviceIdText(
            text = agentId,
            maxFontSize = ((if (compactHeight) 34f else 54f) * uiScale).sp,
            minFontSize = ((if (compactHeight) 22f else 30f) * uiScale).sp,
            letterSpacing = (1.2f * uiScale).sp,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun AutoFitDeviceIdText(
    text: String,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    letterSpacing: TextUnit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val maxWidth = this.maxWidth
        // Keyed on text, width and both limits, so any change to them restarts from maxFontSize
        // instead of keeping an earlier shrunk size.
        var fontSize by remember(text, maxWidth, maxFontSize, minFontSize) {
            mutableStateOf(maxFontSize)
        }

        // With wrapping off, Clip set and a single line, the ID never breaks; if it still
        // overflows at minFontSize, the excess is clipped.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = AgentWhite,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            style = TextStyle(
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                letterSpacing = letterSpacing,
                textAlign = TextAlign.Center,
                lineHeight = (fontSize.value * 1.1f).sp,
            ),
            // Shrink one step at a time until the ID fits on a single line
            onTextLayout = { result ->
                if (result.didOverflowWidth && fontSize.value > minFontSize.value) {
                    // Each overflow sets a value 1 sp smaller, which recomposes and lays out
                    // again, never below the floor. For example, 54 sp overflowing becomes 53,
                    // then 52, until the ID fits or reaches 30. The minFontSize check then stops
                    // further changes.
                    fontSize = (fontSize.value - 1f).coerceAtLeast(minFontSize.value).sp
                }
            },
        )
    }
}

@Composable
private fun RightQrContent(
    modifier: Modifier,
    qrSize: Dp,
    uiScale: Float,
    compactHeight: Boolean,
) {
    // SpaceBetween puts the QR tile at the top and the caption block at the bottom of the weighted
    // area.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Size, clip, background and padding are chained in that order, giving a white rounded
        // tile with the QR code inset by the padding.
        Box(
            modifier = Modifier
                .size(qrSize)
                .clip(RoundedCornerShape(((if (compactHeight) 18f else 22f) * uiScale).dp))
                .background(Color.White)
                .padding(((if (compactHeight) 8f else 14f) * uiScale).dp),
            contentAlignment = Alignment.Center,
        ) {
            // AgentQrCode is given the portal URL and asked to fill the padded tile.
            AgentQrCode(
                "https://agent.activation.example",
                Modifier.fillMaxSize(),
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both captions are limited to the QR width so they line up under the tile; this one
            // may wrap to two lines.
            Text(
                text = "Scan QR code to open the activation portal",
                modifier = Modifier.width(qrSize),
                color = AgentWhite,
                fontSize = ((if (compactHeight) 14f else 18f) * uiScale).sp,
                lineHeight = ((if (compactHeight) 18f else 23f) * uiScale).sp,
                textAlign = TextAlign.Center,
                softWrap = true,
                maxLines = 2,
            )

            Spacer(Modifier.height((5f * uiScale).dp))

            // The portal address is held to one unwrapped line at the QR width.
            Text(
                text = "agent.activation.example",
                modifier = Modifier.width(qrSize),
                color = AgentOrange,
                fontSize = ((if (compactHeight) 18f else 25f) * uiScale).sp,
                lineHeight = ((if (compactHeight) 22f else 30f) * uiScale).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
