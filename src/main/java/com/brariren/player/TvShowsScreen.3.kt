/*
 * Renders a series hero panel in Compose: a cropped backdrop image is layered under two gradients
 * that blend it into the screen background, and a left-aligned text column sits on top. Both
 * inputs are optional. The series decides whether any text is drawn, while the preview info
 * supplies the backdrop, season count, genre, parental guidance, rating, cast, director and plot.
 * Blank fields are dropped instead of leaving empty lines or stray separators. Every font size is
 * multiplied by textScale, and contentWidth limits how wide the text column can grow.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

// Draws the hero preview for a series: the backdrop, the darkening gradients,
// the title and the metadata lines.
@Composable
private fun TvShowHeroPreview(
    series: XtreamSeries?,
    info: TvShowPreviewInfo?,
    textScale: Float,
    contentWidth: Dp,
    modifier: Modifier
) {
    // The base background is painted first, so the panel still has a solid fill when there is no
    // backdrop or the image has not loaded yet.
    Box(
        modifier = modifier.background(getShowsBackground()),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank URL is turned into null, just like missing info, so no image request is made for
        // an empty string.
        val backdrop = info?.backdropUrl?.ifBlank { null }
        if (backdrop != null) {
            AsyncImage(
                model = backdrop,
                contentDescription = series?.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Children of a Box draw in declaration order, so this gradient covers the image. It runs
        // from the opaque background at x 0 to transparent at x 1100 pixels. Because endX is a
        // fixed pixel value, on a panel wider than 1100 pixels everything past that point shows
        // the backdrop unshaded.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            getShowsBackground(),
                            getShowsBackground().copy(alpha = 0.95f),
                            getShowsBackground().copy(alpha = 0.45f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 1100f
                    )
                )
        )
        // For a 500 pixel tall panel, the backdrop stays clear down to 310 pixels, is darkened to
        // 68 percent by 440 pixels, and meets the solid background at the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Transparent,
                            0.62f to Color.Transparent,
                            0.88f to getShowsBackground().copy(alpha = 0.68f),
                            1f to getShowsBackground()
                        )
                    )
                )
        )

        // With a null series, only the backdrop and gradients are drawn, even when info is
        // present.
        if (series != null) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(contentWidth)
                    .padding(start = 20.dp, top = 18.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Sizes scale linearly with textScale. For example, a textScale of 1.25 turns this
                // 28 into 35 sp.
                Text(
                    text       = vodDisplayTitle(series.name),
                    color      = getShowsPrimaryText(),
                    fontSize   = (28 * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 2
                )
                Spacer(Modifier.height(8.dp))

                // A null, zero or negative count becomes an empty string, which the filter below
                // then removes. A count of 1 gives "1 Season" and a count of 3 gives "3 Seasons".
                val seasonCountText = info?.seasonCount?.takeIf { it > 0 }?.let {
                    if (it == 1) "1 Season" else "$it Seasons"
                }.orEmpty()
                val genre = browseDisplayGenre(info?.genre.orEmpty())
                val age = info?.parentalGuidance.orEmpty()
                val rating = browseFormatRating(info?.rating.orEmpty())
                // Only non-blank entries are kept, so the separator logic below never puts a
                // bullet next to an empty slot.
                val metaItems = listOfNotNull(
                    seasonCountText.takeIf { it.isNotBlank() },
                    genre.takeIf { it.isNotBlank() },
                    age.takeIf { it.isNotBlank() }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The rating badge is drawn whether or not any other metadata exists, so it
                    // always starts the row.
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFFFC107), RoundedCornerShape(3.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "Rating $rating",
                            color = Color(0xFF171A1D),
                            fontSize = (10 * textScale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    // The bullet between the badge and the first metadata item is added only when
                    // there is at least one item to separate.
                    if (metaItems.isNotEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "•",
                            color = getShowsSecondaryText(),
                            fontSize = (11 * textScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(6.dp))
                    }

                    metaItems.forEachIndexed { index, item ->
                        Text(
                            text = item,
                            color = getShowsPrimaryText(),
                            fontSize = (12 * textScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Bullets go between items, never after the last one. Three items produce
                        // two inner bullets, plus the leading bullet after the badge.
                        if (index < metaItems.lastIndex) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "•",
                                color = getShowsSecondaryText(),
                                fontSize = (11 * textScale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                }

                // Each optional line puts its spacer inside the let block, so a missing cast,
                // director or plot leaves no extra vertical gap.
                info?.cast?.ifBlank { null }?.let {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = "Cast:  $it",
                        color = getShowsPrimaryText(),
                        fontSize = (11 * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                info?.director?.ifBlank { null }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "Director:  $it",
                        color = getShowsPrimaryText(),
                        fontSize = (11 * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The plot is limited to five lines and ends with an ellipsis. Its line height
                // scales with textScale just like its font size, so the text keeps the same
                // proportions at any scale.
                info?.plot?.ifBlank { null }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        color = getShowsPrimaryText().copy(alpha = 0.94f),
                        fontSize = (12 * textScale).sp,
                        lineHeight = (15f * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5
                    )
                }
            }
        }
    }
}
