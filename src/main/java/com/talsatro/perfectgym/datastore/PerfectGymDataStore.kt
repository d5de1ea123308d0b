/*
 * Every property is delegated to pref, so reading decodes the stored string on each access and
 * writing encodes and commits at once; nothing is cached in memory.
 */
package com.talsatro.perfectgym.datastore

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.Units
import com.talsatro.perfectgym.util.gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What survives a restart of the app, as JSON in SharedPreferences under the property's name; null removes it. */
class PerfectGymDataStore(context: Context) {
    private val prefs = context.getSharedPreferences("perfectgym", Context.MODE_PRIVATE)

    var token by pref<String>()
    var registrationId by pref<String>()
    var selectedClubsFilter by pref<ClubsFilterType>()
    var selectedClubIds by pref<List<Long>>()
    var selectedClubIdForProducts by pref<Long>()
    var selectedClubIdForTrainers by pref<Long>()
    var selectedActivityTypes by pref<List<String>>()
    var units by pref<Units>()
    var facebookDisabledDialogShown by pref<Boolean>()

    private inline fun <reified T> pref(): ReadWriteProperty<Any, T?> {
        // The TypeToken keeps the full generic type, so List<Long> comes back with Long elements
        // rather than Gson's default number type.
        val type = object : TypeToken<T>() {}.type
        return object : ReadWriteProperty<Any, T?> {
            /**
             * A missing key yields null without touching Gson.
             */
            override fun getValue(thisRef: Any, property: KProperty<*>): T? =
                    prefs.getString(property.name, null)?.let { gson.fromJson<T>(it, type) }

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
                // commit writes synchronously on the caller's thread; its success flag is ignored.
                prefs.edit().apply { if (value == null) remove(property.name) else putString(property.name, gson.toJson(value)) }.commit()
            }
        }
    }
}
