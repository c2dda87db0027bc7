package com.brariren.player

/**
 * Ficha de detalle de una película VOD.
 *
 * @property streamId   ID numérico VOD (mismo que [XtreamMovie.streamId]).
 * @property name       Título de la película.
 * @property plot       Sinopsis/descripción.
 * @property genre      Géneros (p.ej. "Action, Thriller").
 * @property releaseDate Fecha de estreno en formato libre (p.ej. "2023-05-01").
 * @property rating     Puntuación (mismo que [XtreamMovie.rating]).
 * @property duration   Duración en formato libre (p.ej. "2h 15m").
 * @property posterUrl  URL del poster.
 * @property backdropUrl URL del backdrop/fanart.
 * @property streamUrl  URL de reproducción completa.
 */
data class XtreamMovieInfo(
    val streamId:    Int,
    val name:        String,
    val plot:        String,
    val genre:       String,
    val releaseDate: String,
    val rating:      String,
    val duration:    String,
    val posterUrl:   String,
    val backdropUrl: String,
    val streamUrl:   String
)
