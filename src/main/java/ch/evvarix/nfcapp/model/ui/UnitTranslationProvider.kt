/*
 * Maps every Unit constant to the string resource of the same name and builds translated strings
 * from it. The table is filled once at construction, which fails if any unit lacks a resource, so
 * the error branch in getTranslatedString cannot be reached. Each call creates a fresh
 * TranslatedString named after the unit.
 */
package ch.evvarix.nfcapp.model.ui

import android.content.Context
import ch.evvarix.nfcapp.evvarix_devices.R
import ch.evvarix.nfcapp.profile.Unit

/**
 * Provider for strings of built in units
 *
 * @param context is needed to retrieve resource strings
 */
class UnitTranslationProvider(private val context: Context) {
    private val unitResourceIds: Map<Unit, Int>

    private fun createTranslatedString(unit: Unit, resourceId: Int): TranslatedString
     = TranslatedString.fromResource(context, resourceId, unit.name)

    val allTranslatedStrings: List<TranslatedString>
        get() = unitResourceIds.map { createTranslatedString(it.key, it.value) }

    fun getTranslatedString(unit: Unit): TranslatedString
     = unitResourceIds[unit]
        ?.let { createTranslatedString(unit, it) }
        ?: throw IllegalStateException("Every unit is guaranteed to have a resource ID")

    fun getTranslation(unit: Unit): String
     = getTranslatedString(unit).getTranslation(context.resources)

    init {
        // The package is taken from a known unit resource, so getIdentifier searches where the
        // unit strings live.
        val packageName = context.resources.getResourcePackageName(R.string.M3_PER_HOUR)
        unitResourceIds = Unit.values().associateWith {
            val name = it.name
            val id = context.resources.getIdentifier(name, "string", packageName)
            require(id != 0) { "no resource id for name $name" }
            id
        }
    }
}
