/*
 * Maps language codes to translations of one text and keeps its name in the same map under the
 * "name" key, so JSON is one flat object. Jackson fills it through the constructor for the name,
 * setEn for the required "en" key and the any-setter for any other key, and writes it back through
 * values; code builds it through Builder or the companion factories. Lookups fall back from the
 * requested language to English, then to an empty string.
 */
package ch.evvarix.nfcapp.model.ui

import android.content.Context
import android.content.res.Resources

import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.google.common.base.MoreObjects

import java.util.Collections
import java.util.Locale

import javax.validation.constraints.Pattern

import marker.Marker

import org.hibernate.validator.constraints.NotEmpty

/**
 * Dictionary of all supported languages per Name.
 */
@JsonDeserialize
class TranslatedString protected constructor(@JsonProperty(NAME) name: String?) {

    /**
     * Insertion order is kept, so serialized output and toString list the name first, then en,
     * then other languages.
     */
    private val valuesMap: MutableMap<String, String> = LinkedHashMap()

    val name: String? @Pattern(regexp = "[a-zA-Z][0-9a-zA-Z_]*", message = "Name must start with a letter and only contain letters, numbers and underscore characters. (\${validatedValue})") get() = valuesMap[NAME]

    init {
        set(NAME, name)
    }

    @JsonAnySetter
    private operator fun set(language: String, translation: String?) {
        if (translation != null) {
            valuesMap[language] = translation
        } else {
            // A null translation removes the key, so a null name leaves no "name" entry at all.
            valuesMap.remove(language)
        }
    }

    fun getTranslation(resources: Resources): String {
        // Only the locale's language is used, so a de-CH locale resolves through "de".
        val locale = resources.configuration.locale
        return getTranslation(locale)
    }

    fun getTranslation(languageIdentifier: String): String {
        // Example: with only en set to "Start", asking for "fr" returns "Start"; with no en entry
        // either, it returns an empty string.
        return valuesMap[languageIdentifier] ?: en ?: ""
    }

    private fun getTranslation(locale: Locale): String {
        return getTranslation(locale.language)
    }

    private fun set(values: Map<String, String>) {
        valuesMap.putAll(values)
    }

    @JsonProperty(value = EN, required = true)
    private fun setEn(value: String) = set(EN, value)

    @get:NotEmpty
    val en get() = valuesMap[EN]

    @get:JsonValue
    val values: Map<String, String> get() = Collections.unmodifiableMap(valuesMap)

    override fun toString(): String {
        return with(MoreObjects.toStringHelper(this)) {
            for ((key, value) in valuesMap) {
                add(key, value)
            }
            toString()
        }
    }

    @Marker
    class Builder {
        private var name: String? = null
        private var en: String? = null
        private val values = mutableMapOf<String, String>()

        fun name(name: String?) = apply { this.name = name }

        fun en(en: String) = apply { this.en = en }

        operator fun set(language: String, translation: String) = apply {
            values[language] = translation
        }

        fun build(): TranslatedString {
            val en = requireNotNull(en) { "field 'en' is mandatory for TranslatedString named '${name}'" }
            // Builder entries are copied after en, so an entry keyed "en" or "name" replaces the
            // value set before it.
            return TranslatedString(name).apply {
                setEn(en)
                set(this@Builder.values)
            }
        }
    }

    companion object {
        private const val EN = "en"
        private const val NAME = "name"

        /**
         * Has no name entry, since its name is null.
         */
        @JvmStatic
        val EMPTY_STRING = Builder().en("").build()

        /**
         * Creates a TranslatedString from a string resource; the resource text is the English text and,
         * unless a name is given, also the name.
         */
        fun fromResource(context: Context, resourceId: Int, name: String?): TranslatedString {
            val defaultValue = context.getString(resourceId)
            return Builder().name(name ?: defaultValue).en(defaultValue).build()
        }

        @JvmStatic
        fun getEnglishOnlyTranslatedString(englishText: String): TranslatedString {
            return Builder().name(englishText)
                .en(englishText)
                .build()
        }
    }
}
