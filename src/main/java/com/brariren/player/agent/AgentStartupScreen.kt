/*
 * Shows a full-screen loading screen: a cropped background image under a black scrim, with a
 * centered column holding the logo, an orange spinner, the caller's message and a fixed "Please
 * wait..." line. One scale factor, taken from the available size, multiplies every size in the
 * column, so the whole group grows and shrinks together.
 */
package com.brariren.player.agent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariren.player.R
import kotlin.math.min

/**
 * Logo width divided by height; the logo's box height is derived from its scaled width with this
 * ratio.
 */
private const val STARTUP_LOGO_ASPECT_RATIO = 6.111111f
private val StartupWhite = Color(0xFFF5F5F5)
/**
 * Alpha 0xDD makes the secondary line slightly translucent next to StartupWhite.
 */
private val StartupBody = Color(0xDDF5F5F5)
private val StartupOrange = Color(0xFFFF8A00)

@Composable
fun AgentStartupScreen(message: String) {
    // Example: a 1920x1080 dp area gives min(2.0, 2.0) = 2.0, which is clamped to 1.35; a 480x270
    // area gives 0.5, which is raised to 0.58.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        propagateMinConstraints = false
    ) {
        // Scale relative to a 960x540 reference layout
        val contentScale = min(
            maxWidth.value / 960f,
            maxHeight.value / 540f
        ).coerceIn(0.58f, 1.35f)

        // Box children are drawn in order, so the background goes first and the scrim and column
        // cover it.
        Image(
            painter = painterResource(id = R.drawable.brariren_agent_activation_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The 34% black layer darkens the background so the white text stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.34f))
        )

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // At the upper clamp of 1.35 the logo is 567 dp wide and about 92.8 dp high.
            val logoWidth = (420f * contentScale).dp
            Image(
                painter = painterResource(id = R.drawable.brariren_agent_logo),
                contentDescription = "brariRen Agent logo",
                modifier = Modifier
                    .width(logoWidth)
                    .height(logoWidth / STARTUP_LOGO_ASPECT_RATIO),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height((38f * contentScale).dp))

            CircularProgressIndicator(
                color = StartupOrange,
                strokeWidth = (4f * contentScale).dp,
                strokeCap = StrokeCap.Round
            )

            Spacer(modifier = Modifier.height((22f * contentScale).dp))

            Text(
                text = message,
                color = StartupWhite,
                fontSize = (22f * contentScale).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height((8f * contentScale).dp))

            Text(
                text = "Please wait...",
                color = StartupBody,
                fontSize = (14f * contentScale).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
