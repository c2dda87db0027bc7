package com.brariren.player

/**
 * Serie TV del catálogo Xtream.
 *
 * @property seriesId    ID numérico de la serie.
 * @property name        Título de la serie.
 * @property categoryId  ID de categoría al que pertenece.
 * @property posterUrl   URL del poster/cover.
 * @property rating      Puntuación en formato libre.
 * @property year        Año de inicio como String.
 * @property isAdult     Si la serie está marcada como contenido adulto.
 */
data class XtreamSeries(
    val seriesId:   Int,
    val name:       String,
    val categoryId: String,
    val posterUrl:  String,
    val rating:     String,
    val year:       String,
    val isAdult:    Boolean = false
)
