package ch.evvarix.nfcapp.profile

import android.content.SharedPreferences

/**
 * The unit chosen in the settings for each unit category; a category without a choice uses its first base unit.
 */
class PreferencesUnitResolver(private val preferences: SharedPreferences) : UnitResolver {

    override fun getDefaultUnit(unitCategory: Unit.Category): Unit =
        preferences.getString(key(unitCategory), null)?.let { name -> Unit.values().firstOrNull { it.name == name } }
            ?: unitCategory.baseUnits.first()

    private fun key(unitCategory: Unit.Category) = "unit.${unitCategory.name}"
}
