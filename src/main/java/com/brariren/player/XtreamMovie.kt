package com.brariren.player

/**
 * Película VOD del catálogo Xtream.
 *
 * @property streamId    ID numérico interno del stream.
 * @property name        Título de la película.
 * @property categoryId  ID de categoría al que pertenece.
 * @property posterUrl   URL del poster/cover.
 * @property rating      Puntuación en formato libre (p.ej. "7.5").
 * @property year        Año de estreno como String.
 * @property extension   Extensión del fichero (p.ej. "mp4", "mkv", "avi").
 * @property streamUrl   URL completa de reproducción.
 * @property isAdult     Si la película está marcada como contenido adulto.
 */
data class XtreamMovie(
    val streamId:    Int,
    val name:        String,
    val categoryId:  String,
    val posterUrl:   String,
    val rating:      String,
    val year:        String,
    val extension:   String,
    val streamUrl:   String,
    val isAdult:     Boolean = false
)
