/*
 * Test-style builders that turn inline text into profiles. They wire up the same reader classes
 * that loading from files uses.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.datatype.guava.GuavaModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.google.common.io.ByteSource
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Each openStream encodes the text again as UTF-8 (the Kotlin default for toByteArray) into a new
 * stream, so the source can be read any number of times.
 */
fun textToByteSource(text: String): ByteSource {
    return object : ByteSource() {

        override fun openStream(): InputStream {
            return ByteArrayInputStream(text.toByteArray())
        }

    }
}

@Throws(ProfileLoadException::class)
fun createDeviceProfile(xml: String): DeviceProfile {
    // Always reads under the fixed name "testProfile" and marks the result as a BUILT_IN profile.
    return DeviceProfileReader(
        DeviceProfileParser(
            ProfileLoader()
        )
    ).readProfile("testProfile", textToByteSource(xml), DeviceProfile.Source.BUILT_IN)
}

@Throws(ProfileLoadException::class)
fun createUiProfile(
    yaml: String,
    deviceProfile: DeviceProfile,
    fileLoader: ProfileFileLoader,
    uiProfileImportManager: ImportScanner,
    unitTranslationProvider: UnitTranslationProvider
): UiProfile {
    // registerModule returns an ObjectMapper, so the cast keeps the YAMLMapper type. The Kotlin
    // module is then registered as well.
    val mapper = (YAMLMapper().registerModule(GuavaModule()) as YAMLMapper).apply {
        registerKotlinModule()
    }
    // trimMargin strips each line up to its leading '|' margin, so the YAML can be written as an
    // indented raw string.
    return UiProfileReader(
        mapper,
        fileLoader,
        uiProfileImportManager,
        UiDataRegistry(unitTranslationProvider)
    )
        .loadFromString(yaml.trimMargin(), deviceProfile)
}
