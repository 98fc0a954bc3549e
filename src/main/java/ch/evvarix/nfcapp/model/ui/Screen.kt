/*
 * Describes one app screen: its layout, an optional fixed image name or a script to compute one,
 * and the sections it shows. Jackson creates it through Builder, calling set-prefixed methods and
 * then build, so any field missing from the JSON keeps the builder's default.
 */
package ch.evvarix.nfcapp.model.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ch.evvarix.nfcapp.evvarix_devices.R
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder
import javax.validation.Valid
import org.hibernate.validator.constraints.NotEmpty

/**
 * Defines a screen that can show sections
 *
 * @property layout The layout of the screen to render
 * @property image Name of the image to be displayed on the screen
 * @property getImageName Function to determine the image to be displayed
 * @property sections The sections of the screen
 *
 * @see Section
 */

@JsonDeserialize(builder = Screen.Builder::class)
data class Screen(
    val layout: ScreenLayout = ScreenLayout.MAIN,
    val image: String? = null,
    @field:Valid val getImageName: JavaScriptFunction? = null,
    @field:NotEmpty @field:Valid val sections: List<Section> = emptyList()
) {
    companion object {
        @JvmField
        val EMPTY_SCREEN = Screen.Builder().setLayout(ScreenLayout.CONFIGURATION).build()
    }

    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
    class Builder {
        private var layout: ScreenLayout = ScreenLayout.MAIN
        private var image: String? = null
        private var getImageName: JavaScriptFunction? = null
        private var sections: MutableList<Section> = ArrayList()

        fun setLayout(layout: ScreenLayout) = apply { this.layout = layout }
        fun setImage(image: String) = apply { this.image = image }
        fun setGetImageName(getImageName: JavaScriptFunction) = apply { this.getImageName = getImageName }
        /**
         * The incoming list is copied, so later addSection calls never change the caller's list.
         * build copies again, so a built Screen does not share the builder's mutable list.
         */
        fun setSections(sections: List<Section>) = apply { this.sections = sections.toMutableList() }
        fun addSection(section: Section) = apply { this.sections.add(section) }

        fun build() = Screen(layout, image, getImageName, sections.toList())
    }

    /**
     * Each layout carries the icon and title resources used to present it. The JsonProperty names
     * set the JSON spelling, and DEVICE_VALUES has none, so Jackson matches it by its constant
     * name.
     */
    enum class ScreenLayout(@DrawableRes val iconDrawableId: Int, @StringRes val titleStringId: Int) {
        @JsonProperty("Main")
        MAIN(R.drawable.ic_home, R.string.screen_title_overview),

        @JsonProperty("Configuration")
        CONFIGURATION(R.drawable.ic_configuration, R.string.screen_title_configuration),

        @JsonProperty("Diagnosis")
        DIAGNOSIS(R.drawable.ic_diagnosis, R.string.screen_title_diagnosis),

        @JsonProperty("AdvancedOperations")
        ADVANCED_OPERATIONS(R.drawable.ic_magic_wand, R.string.screen_title_advanced_operations),

        DEVICE_VALUES(R.drawable.ic_device_values, R.string.screen_title_device_values),
    }
}
