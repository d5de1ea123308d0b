package com.talsatro.perfectgym.util

/** A value that may be absent, so that streams, which carry no nulls, can carry "nothing". */
data class Optional<out T>(val value: T?) {
    fun isNull() = value == null
    fun isNotNull() = value != null
}

val <T> T?.optional: Optional<T> get() = Optional(this)
