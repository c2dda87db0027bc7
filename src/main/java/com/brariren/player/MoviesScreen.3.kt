/*
 * Renders a hero banner for one movie: a cropped backdrop image, two gradient layers that fade it
 * into the screen background, then a left-aligned column with the title, a rating badge,
 * dot-separated metadata and the plot. Values from the detailed info object win, and fields of the
 * movie fill in where one exists. Text sizes multiply base sizes by textScale, and contentWidth
 * bounds only the text column while the backdrop fills the whole box. Children of the Box draw in
 * order, so the image must stay before the gradients for them to cover it.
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

// Draws a movie's backdrop with gradient overlays, then its title, metadata row and plot.
@Composable private fun MovieHeroPreview(
    movie: XtreamMovie?,
    info: XtreamMovieInfo?,
    textScale: Float,
    contentWidth: Dp,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .background(
                getMoviesBackground()
            )
    ) {
        // A null info and a null url both become an empty string, so one blank check covers both.
        // When it is blank, only the background colour shows behind the gradients.
        val backdropUrl = info?.backdropUrl.orEmpty()
        if (backdropUrl.isNotBlank()) {
            AsyncImage(
                model = backdropUrl,
                contentDescription = movie?.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The horizontal fade goes from opaque background at the left edge through 0.95 and 0.45
        // alpha to transparent. This keeps the text column readable over the image. endX is 1100
        // pixels, not dp, so the fade's physical width shrinks on denser screens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            getMoviesBackground(),
                            getMoviesBackground().copy(alpha = 0.95f),
                            getMoviesBackground().copy(alpha = 0.45f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 1100f
                    )
                )
        )
        // The vertical fade leaves the top 62% untouched, reaches 0.68 alpha at 88% and full
        // background at the bottom edge, so the banner blends into what lies below it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Transparent,
                            0.62f to Color.Transparent,
                            0.88f to getMoviesBackground().copy(alpha = 0.68f),
                            1f to getMoviesBackground()
                        )
                    )
                )
        )

        // With no movie, only the backdrop layers draw and the whole text column is skipped.
        if (movie != null) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(contentWidth)
                    .padding(start = 20.dp, top = 18.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // info.name is used when it is non-blank, otherwise movie.name. The boolean tells
                // vodDisplayTitle which source was used. For example, an info name of "  " yields
                // movie.name and false.
                Text(
                    text = vodDisplayTitle(
                        info?.name?.takeIf { it.isNotBlank() }.orEmpty().ifBlank { movie.name },
                        !info?.name.isNullOrBlank()
                    ),
                    color = getMoviesPrimaryText(),
                    fontSize = (28f * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(8.dp))
                // A non-blank release date takes precedence; a blank or missing one falls back to
                // movie.year.
                val yearText = info?.releaseDate.orEmpty().ifBlank { movie.year }
                val durationText = info?.duration.orEmpty()
                val genreText = movieBrowseDisplayGenre(info?.genre.orEmpty())
                val imdbText = movieBrowseFormatRating(info?.rating.orEmpty())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge is drawn whenever a movie is present, even if info has no rating.
                    // Its text is whatever movieBrowseFormatRating returns for the raw string.
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFFFC107), RoundedCornerShape(3.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "Rating $imdbText",
                            color = Color(0xFF171A1D),
                            fontSize = (10f * textScale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    // Blank values are dropped here, so the separators below only ever sit between
                    // values that are actually shown.
                    val metaTokens = listOfNotNull(
                        yearText.takeIf { it.isNotBlank() },
                        durationText.takeIf { it.isNotBlank() },
                        genreText.takeIf { it.isNotBlank() }
                    )
                    // A leading dot separates the badge from the first token and appears only when
                    // at least one token exists.
                    if (metaTokens.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "•",
                            color = getMoviesSecondaryText(),
                            fontSize = (11f * textScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    metaTokens.forEachIndexed { index, token ->
                        Text(
                            text = token,
                            color = getMoviesPrimaryText(),
                            fontSize = (12f * textScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A dot follows every token except the last. With all three present, the
                        // row reads badge • year • duration • genre; with only a genre, it reads
                        // badge • genre.
                        if (index < metaTokens.lastIndex) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "•",
                                color = getMoviesSecondaryText(),
                                fontSize = (11f * textScale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                    }
                }
                // The plot and its spacer appear only for non-blank text. It is capped at five
                // lines with an ellipsis, and lineHeight scales with textScale so the spacing
                // stays proportional.
                val plotText = info?.plot?.takeIf { it.isNotBlank() }
                if (plotText != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = plotText,
                        color = getMoviesPrimaryText().copy(alpha = 0.94f),
                        fontSize = (12f * textScale).sp,
                        lineHeight = (15f * textScale).sp,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
