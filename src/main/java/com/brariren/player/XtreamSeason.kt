package com.brariren.player

/**
 * Temporada de una serie Xtream con sus episodios agrupados.
 *
 * @property seasonNumber  Número de temporada (1, 2, 3…).
 * @property name          Nombre descriptivo (p.ej. "Season 1").
 * @property episodes      Lista de episodios de esta temporada.
 */
data class XtreamSeason(
    val seasonNumber: Int,
    val name:         String,
    val episodes:     List<XtreamEpisode>
)
