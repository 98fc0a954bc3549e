/*
 * Generates a single-screen UiProfile from a DeviceProfile. Every non-identification property
 * becomes a DisplayParameter, built once when the builder is constructed. toUiProfile adds these
 * parameters plus one screen whose single section lists them in the same order. Calling
 * buildScreen or toUiProfile repeatedly reuses the same parameter list, so names stay stable for
 * one builder instance.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.Screen
import ch.evvarix.nfcapp.model.ui.Section
import ch.evvarix.nfcapp.model.ui.TranslatedString
import ch.evvarix.nfcapp.model.ui.UiProfile
import java.util.UUID

class UiProfileBuilder(private val deviceProfile: DeviceProfile, readOnly: Boolean = false, useRandomParameterNames: Boolean = true) {
    val parameters = deviceProfile.properties
        .filter { property -> ProfileValidator.isNotIdentificationProperty(property.propertyName) }
        .map { property ->
            val parameterName = if (useRandomParameterNames) {
                // A random name is d_ followed by a UUID with its dashes turned into underscores,
                // giving each property a distinct name that does not depend on the property name.
                String.format("d_%s", UUID.randomUUID().toString().replace("-", "_"))
            } else {
                property.propertyName
            }
            val builder = DisplayParameter.Builder(deviceProfile)
                .setName(parameterName)
                .setDisplayTitle(TranslatedString.Builder().en(property.propertyName).build())
                .setInputDeviceProperties(setOf(property.propertyName))
                .setDisplayType(when(property.type) {
                    // INTEGER and REAL show as numbers; every other type is shown as a string.
                    PropertyType.INTEGER, PropertyType.REAL -> DisplayParameter.DisplayType.NUMBER
                    else -> DisplayParameter.DisplayType.STRING
                })
                .setDecimalDigits(property.decimalPlaces)

            // Only writable properties become editable and write back, and readOnly turns editing
            // off for all of them.
            if (!readOnly && property.isWritable) {
                builder
                    .setEditable(DisplayParameter.Editable.YES)
                    .setOutputDeviceProperties(setOf(property.propertyName))
            }

            builder.build()
        }

    fun toUiProfile(): UiProfile {
        // Without a file name, the description is built from the hex versions, e.g. header 16 and
        // data 255 give "dhv10_ddvff".
        val profileName = deviceProfile.name?.removeSuffix(".xml")
            ?: String.format("dhv%s_ddv%s", deviceProfile.headerVersion.toString(16), deviceProfile.dataVersion.toString(16))
        val builder = UiProfile.Builder(deviceProfile)
            .setFormatVersion("0.11")
            .setDeviceDescription(profileName)

        builder.addParameters(parameters)
        builder.addScreen(buildScreen())

        return builder.build()
    }

    fun buildScreen(): Screen {
        val builder = Section.Builder()
        parameters.forEach {
            builder.addParameter(it)
        }

        val screenBuilder = Screen.Builder()
            .setLayout(Screen.ScreenLayout.DEVICE_VALUES)

        val section = builder.build()
        screenBuilder.addSection(section)

        return screenBuilder.build()
    }
}
