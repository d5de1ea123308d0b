package com.talsatro.perfectgym.config

/** Build settings: where the gym API lives, and whether this is the universal (all companies) app. */
data class Config(val apiBaseUrl: String, val isUniversal: Boolean)
