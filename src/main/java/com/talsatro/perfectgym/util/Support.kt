/*
 * Holds support code: lifecycle callback kinds, debug actions and how they become fake locations,
 * a translator for string resources, and the shared Gson with text adapters for Instant and
 * LocalDate. Debug actions are taken from the app event stream and shared as events, so a late
 * subscriber misses earlier actions.
 */
package com.talsatro.perfectgym.util

import android.location.Location
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.talsatro.perfectgym.data.AppEvent
import io.reactivex.Observable
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

enum class LifecycleCallbackType { CREATE, START, RESUME, PAUSE, STOP, DESTROY }

/** Debug menu actions; the FAKE_LOCATION ones stand the member at a fixed place. */
enum class DebugAction(val latitude: Double? = null, val longitude: Double? = null) {
    REFRESH_DATA, FAKE_LOCATION_WARSAW(52.2297, 21.0122), FAKE_LOCATION_LONDON(51.5072, -0.1276)
}

fun Observable<AppEvent>.toDebugActionS(): Observable<DebugAction> =
        ofType<AppEvent.System.Debug>().map { it.action }.shareEventsForever()

/**
 * REFRESH_DATA has no coordinates and is filtered out. The "debug" provider name marks these
 * locations.
 */
fun Observable<DebugAction>.toFakeUserLocationS(): Observable<Location> =
        filter { it.latitude != null && it.longitude != null }
                .map { action -> Location("debug").apply { latitude = action.latitude!!; longitude = action.longitude!! } }

/** Text of the app's string resources. */
fun interface Translator {
    operator fun invoke(id: Int): String
}

/**
 * Null is written as JSON null and read back as null, after its token is consumed. Any other value
 * goes through write and read as a JSON string, and a parse error from read propagates.
 */
private fun <T> adapter(write: (T) -> String, read: (String) -> T) = object : TypeAdapter<T>() {
    override fun write(out: JsonWriter, value: T?) {
        if (value == null) out.nullValue() else out.value(write(value))
    }

    override fun read(reader: JsonReader): T? =
            if (reader.peek() == JsonToken.NULL) null.also { reader.nextNull() } else read(reader.nextString())
}

/** The JSON form shared by the API and the database: instants and dates as ISO-8601 text. */
val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Instant::class.java, adapter<Instant>({ it.toString() }, Instant::parse))
        .registerTypeAdapter(LocalDate::class.java, adapter<LocalDate>({ it.toString() }, LocalDate::parse))
        .create()
