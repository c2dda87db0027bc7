package com.brariren.player

// ─── TMDB Cast Service ────────────────────────────────────────────────────────

// TMDB v3 API key.
private const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"

// TMDB v4 Bearer read-access token.
private const val TMDB_READ_ACCESS_TOKEN = "YOUR_TMDB_READ_ACCESS_TOKEN"
